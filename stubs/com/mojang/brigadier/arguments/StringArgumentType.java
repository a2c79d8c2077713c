// Plain stand-in for the host's (Brigadier's) StringArgumentType: a word, a (quoted) string, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    /** One word of letters, digits and _-.+ */
    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    /** Everything up to the end of the line. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (kind == Kind.GREEDY) {
            String rest = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return rest;
        }
        int start = reader.getCursor();
        String value = kind == Kind.WORD ? reader.readUnquotedString() : reader.readString();
        // An empty word throws here, while Brigadier's word() returns the empty string.
        if (kind == Kind.WORD && value.isEmpty()) {
            throw new CommandSyntaxException("Expected a word at position " + start);
        }
        return value;
    }
}
