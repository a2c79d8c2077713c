// Plain stand-in for the host's (Brigadier's) ParseResults: a typed command matched against the tree.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final StringReader reader;
    /**
     * Brigadier keeps a map of errors, one per failed node, rather than this single error.
     */
    private final CommandSyntaxException error;

    public ParseResults(CommandContextBuilder<S> context, StringReader reader, CommandSyntaxException error) {
        this.context = context;
        this.reader = reader;
        this.error = error;
    }

    public CommandContextBuilder<S> getContext() {
        return context;
    }

    /** The reader over the command text; the cursor stops where matching stopped. */
    public StringReader getReader() {
        return reader;
    }

    /** Why the text did not match, or null when it matched a command that can run. */
    public CommandSyntaxException getError() {
        return error;
    }
}
