// Plain stand-in for the host's (Minecraft's) Component: chat text, literal or translated through the lang files.
package net.minecraft.network.chat;

import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public interface Component {
    /** The text as a player reads it. */
    String getString();

    List<Component> siblings();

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
            if (!component.siblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.siblings()) {
                    extra.add(toJsonTree(sibling));
                }
                json.add("extra", extra);
            }
            return json;
        }

        private static MutableComponent fromJsonTree(JsonElement element) {
            if (element.isJsonPrimitive()) {
                return m_237113_(element.getAsString());
            }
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
                component = m_237113_(json.has("text") ? json.get("text").getAsString() : "");
            }
            if (json.has("extra")) {
                for (JsonElement sibling : json.getAsJsonArray("extra")) {
                    component.m_7220_(fromJsonTree(sibling));
                }
            }
            return component;
        }
    }
}
