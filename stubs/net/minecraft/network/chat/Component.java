// Plain stand-in for the host's (Minecraft's) Component: chat text, literal or translated through the lang files.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.ChatFormatting;

public interface Component extends FormattedText {
    /** The text as a player reads it. */
    @Override
    String getString();

    List<Component> siblings();

    /** getStyle. */
    Style m_7383_();

    /** copy: a mutable copy with the same text, style and siblings. */
    MutableComponent m_6881_();

    /** translatable(key, args). */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args == null ? new Object[0] : args);
    }

    /** translatable(key). */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    /** literal. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text == null ? "" : text, null, null);
    }

    /** empty. */
    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    final class Serializer {
        private static final Map<ChatFormatting, String> FORMAT_NAMES = Map.of(ChatFormatting.BOLD, "bold",
                ChatFormatting.ITALIC, "italic", ChatFormatting.UNDERLINE, "underlined",
                ChatFormatting.STRIKETHROUGH, "strikethrough", ChatFormatting.OBFUSCATED, "obfuscated");

        private Serializer() {
        }

        /** toJson. */
        public static String m_130703_(Component component) {
            return toJsonTree(component).toString();
        }

        /** fromJson. */
        public static MutableComponent m_130701_(String json) {
            try {
                return fromJsonTree(JsonParser.parseString(json));
            } catch (RuntimeException exception) {
                // Malformed JSON, or JSON this stub cannot read, gives null here, where the game's
                // serializer throws a parse exception.
                return null;
            }
        }

        private static JsonElement toJsonTree(Component component) {
            JsonObject json = new JsonObject();
            if (component instanceof MutableComponent mutable && mutable.key() != null) {
                json.addProperty("translate", mutable.key());
                if (mutable.args().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : mutable.args()) {
                        if (arg instanceof Component inner) {
                            with.add(toJsonTree(inner));
                        } else {
                            with.add(String.valueOf(arg));
                        }
                    }
                    json.add("with", with);
                }
            } else {
                json.addProperty("text", component instanceof MutableComponent mutable ? mutable.text() : component.getString());
            }
            writeStyle(component.m_7383_(), json);
            if (!component.siblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.siblings()) {
                    extra.add(toJsonTree(sibling));
                }
                json.add("extra", extra);
            }
            return json;
        }

        private static void writeStyle(Style style, JsonObject json) {
            for (ChatFormatting format : style.formats()) {
                if (format.m_126665_() != null) {
                    json.addProperty("color", format.name().toLowerCase(Locale.ROOT));
                } else {
                    json.addProperty(FORMAT_NAMES.getOrDefault(format, format.name().toLowerCase(Locale.ROOT)), true);
                }
            }
            if (style.m_131182_() != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", style.m_131182_().m_130622_().m_130649_());
                click.addProperty("value", style.m_131182_().m_130623_());
                json.add("clickEvent", click);
            }
            Component hoverText = style.m_131186_() == null ? null : style.m_131186_().m_130823_(HoverEvent.Action.f_130831_);
            if (hoverText != null) {
                JsonObject hover = new JsonObject();
                hover.addProperty("action", HoverEvent.Action.f_130831_.m_130861_());
                hover.add("contents", toJsonTree(hoverText));
                json.add("hoverEvent", hover);
            }
        }

        private static Style readStyle(JsonObject json) {
            Style style = Style.f_131099_;
            if (json.has("color")) {
                for (ChatFormatting format : ChatFormatting.values()) {
                    // Only named colours are matched; a hex colour such as "#FF0000" is skipped
                    // and leaves no colour, where the game reads it as an RGB colour.
                    if (format.m_126665_() != null && format.name().equalsIgnoreCase(json.get("color").getAsString())) {
                        style = style.m_131140_(format);
                    }
                }
            }
            for (Map.Entry<ChatFormatting, String> entry : FORMAT_NAMES.entrySet()) {
                if (json.has(entry.getValue()) && json.get(entry.getValue()).getAsBoolean()) {
                    style = style.m_131140_(entry.getKey());
                }
            }
            if (json.has("clickEvent")) {
                JsonObject click = json.getAsJsonObject("clickEvent");
                for (ClickEvent.Action action : ClickEvent.Action.values()) {
                    if (action.m_130649_().equals(click.get("action").getAsString())) {
                        style = style.m_131142_(new ClickEvent(action, click.get("value").getAsString()));
                    }
                }
            }
            if (json.has("hoverEvent")) {
                JsonObject hover = json.getAsJsonObject("hoverEvent");
                // Only show_text is read; show_item and show_entity hover events, which the game
                // reads, are dropped here.
                if (HoverEvent.Action.f_130831_.m_130861_().equals(hover.get("action").getAsString()) && hover.has("contents")) {
                    style = style.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, fromJsonTree(hover.get("contents"))));
                }
            }
            return style;
        }

        private static MutableComponent fromJsonTree(JsonElement element) {
            if (element.isJsonPrimitive()) {
                return m_237113_(element.getAsString());
            }
            // A JSON array throws here and the whole parse gives null, where the game reads the
            // first element and appends the rest as siblings.
            JsonObject json = element.getAsJsonObject();
            MutableComponent component;
            if (json.has("translate")) {
                Object[] args = new Object[0];
                if (json.has("with")) {
                    JsonArray with = json.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = fromJsonTree(with.get(i));
                    }
                }
                component = m_237110_(json.get("translate").getAsString(), args);
            } else {
                // An object with neither key becomes empty text here; the game builds keybind,
                // score, selector and nbt components from such objects and throws on unknown ones.
                component = m_237113_(json.has("text") ? json.get("text").getAsString() : "");
            }
            component.m_6270_(readStyle(json));
            if (json.has("extra")) {
                for (JsonElement sibling : json.getAsJsonArray("extra")) {
                    component.m_7220_(fromJsonTree(sibling));
                }
            }
            return component;
        }
    }
}
