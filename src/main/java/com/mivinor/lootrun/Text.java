package com.mivinor.lootrun;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;

/**
 * Small helpers that build chat components from "lootrun."-prefixed translation keys and serialize
 * components into item lore tags.
 */
public final class Text {
    private Text() {
    }

    public static Component tr(String key, Object... args) {
        return Component.m_237110_(key, args);
    }

    public static String key(String suffix) {
        return "lootrun." + suffix;
    }

    /**
     * Values starting with "lootrun." become translations with args, while anything else,
     * including null as "", is literal and ignores args.
     */
    public static Component taskText(String value, Object... args) {
        String safe = value == null ? "" : value;
        if (safe.startsWith("lootrun.")) {
            return Component.m_237110_(safe, args);
        }
        return Component.m_237113_(safe);
    }

    /**
     * A null array yields an empty list. A null line becomes an m_237119_ component before JSON
     * serialization into a StringTag.
     */
    public static ListTag lore(Component... lines) {
        ListTag lore = new ListTag();
        if (lines == null) {
            return lore;
        }
        for (Component line : lines) {
            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(line == null ? Component.m_237119_() : line)));
        }
        return lore;
    }
}
