// Plain stand-in for the host's (Minecraft's) TagParser: reads the text form of tags (SNBT).
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class TagParser {
    private final String text;
    private int cursor;

    private TagParser(String text) {
        this.text = text;
    }

    /** parseTag: the text must hold one compound tag. */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text == null ? "" : text);
        Tag tag = parser.readValue();
        parser.skipWhitespace();
        if (!(tag instanceof CompoundTag compound) || parser.cursor != parser.text.length()) {
            throw new CommandSyntaxException("Expected a compound tag at position " + parser.cursor);
        }
        return compound;
    }

    private Tag readValue() throws CommandSyntaxException {
        skipWhitespace();
        if (cursor >= text.length()) {
            throw error("Expected value");
        }
        char c = text.charAt(cursor);
        if (c == '{') {
            return readCompound();
        }
        if (c == '[') {
            return readList();
        }
        if (c == '"' || c == '\'') {
            return StringTag.m_129297_(readQuoted());
        }
        return readPlain(readUnquoted());
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        CompoundTag tag = new CompoundTag();
        cursor++;
        skipWhitespace();
        // Commas between entries are optional here, so {a:1 b:2} parses; the game's parser stops
        // at an entry with no comma after it and then fails expecting '}'.
        while (cursor < text.length() && text.charAt(cursor) != '}') {
            skipWhitespace();
            char c = text.charAt(cursor);
            String key = c == '"' || c == '\'' ? readQuoted() : readUnquoted();
            skipWhitespace();
            expect(':');
            tag.m_128365_(key, readValue());
            skipWhitespace();
            if (cursor < text.length() && text.charAt(cursor) == ',') {
                cursor++;
                skipWhitespace();
            }
        }
        expect('}');
        return tag;
    }

    private Tag readList() throws CommandSyntaxException {
        cursor++;
        skipWhitespace();
        if (cursor + 1 < text.length() && text.charAt(cursor + 1) == ';' && "BIL".indexOf(text.charAt(cursor)) >= 0) {
            return readArray();
        }
        ListTag list = new ListTag();
        // Elements of different types may be mixed, as in [1,"a"]; the game's parser rejects an
        // element whose type differs from the list's first.
        while (cursor < text.length() && text.charAt(cursor) != ']') {
            list.add(readValue());
            skipWhitespace();
            if (cursor < text.length() && text.charAt(cursor) == ',') {
                cursor++;
                skipWhitespace();
            }
        }
        expect(']');
        return list;
    }

    private NumberArrayTag readArray() throws CommandSyntaxException {
        char kind = text.charAt(cursor);
        cursor += 2;
        java.util.List<Long> values = new java.util.ArrayList<>();
        skipWhitespace();
        while (cursor < text.length() && text.charAt(cursor) != ']') {
            String value = readUnquoted();
            char last = Character.toLowerCase(value.charAt(value.length() - 1));
            try {
                // A b or l suffix is dropped and the rest read as a long, so the element's type
                // and range go unchecked; the game's parser rejects an element of another type,
                // such as an unsuffixed 1 in [L;...].
                values.add(Long.parseLong(last == 'b' || last == 'l' ? value.substring(0, value.length() - 1) : value));
            } catch (NumberFormatException exception) {
                throw error("Bad array element '" + value + "'");
            }
            skipWhitespace();
            if (cursor < text.length() && text.charAt(cursor) == ',') {
                cursor++;
                skipWhitespace();
            }
        }
        expect(']');
        long[] array = values.stream().mapToLong(Long::longValue).toArray();
        return new NumberArrayTag(kind == 'B' ? Tag.TAG_BYTE_ARRAY : kind == 'I' ? Tag.TAG_INT_ARRAY : Tag.TAG_LONG_ARRAY, array);
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = text.charAt(cursor++);
        StringBuilder builder = new StringBuilder();
        while (cursor < text.length()) {
            char c = text.charAt(cursor++);
            if (c == '\\' && cursor < text.length()) {
                builder.append(text.charAt(cursor++));
            } else if (c == quote) {
                return builder.toString();
            } else {
                builder.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() throws CommandSyntaxException {
        int start = cursor;
        while (cursor < text.length() && String.valueOf(text.charAt(cursor)).matches("[A-Za-z0-9._+-]")) {
            cursor++;
        }
        if (start == cursor) {
            throw error("Expected key or value");
        }
        return text.substring(start, cursor);
    }

    private static Tag readPlain(String value) {
        try {
            char suffix = Character.toLowerCase(value.charAt(value.length() - 1));
            String number = value.substring(0, value.length() - 1);
            switch (suffix) {
                case 'b':
                    return NumericTag.of(Byte.parseByte(number));
                case 'l':
                    return NumericTag.of(Long.parseLong(number));
                case 'd':
                    return NumericTag.of(Double.parseDouble(number));
                case 'f':
                    return NumericTag.of(Float.parseFloat(number));
                case 's':
                    return NumericTag.of(Short.parseShort(number));
                default:
                    break;
            }
            if (value.equals("true") || value.equals("false")) {
                return NumericTag.of((byte) (value.equals("true") ? 1 : 0));
            }
            return value.contains(".") ? NumericTag.of(Double.parseDouble(value)) : NumericTag.of(Integer.parseInt(value));
        } catch (NumberFormatException exception) {
            return StringTag.m_129297_(value);
        }
    }

    private void expect(char c) throws CommandSyntaxException {
        skipWhitespace();
        if (cursor >= text.length() || text.charAt(cursor) != c) {
            throw error("Expected '" + c + "'");
        }
        cursor++;
    }

    private void skipWhitespace() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) {
            cursor++;
        }
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + cursor);
    }
}
