// Plain stand-in for the host's (Brigadier's) CommandDispatcher: the command tree, parsing typed text and running it.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds the built literal to the root; a literal already there gets the new children merged in. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs the parsed command, or throws why the text did not match one. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getError() != null) {
            throw parse.getError();
        }
        CommandContextBuilder<S> context = parse.getContext();
        // Runs the parsed command alone; Brigadier's execute also follows redirects and forks and
        // reports results to a result consumer, which this stub does not do.
        return context.getCommand().run(context.build(parse.getReader().getString()));
    }

    /** Matches the text against the tree (literals before arguments, only nodes the source may use). */
    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        Outcome<S> outcome = parseNodes(root, reader, new CommandContextBuilder<>(source));
        reader.setCursor(outcome.cursor);
        return new ParseResults<>(outcome.context, reader, outcome.error);
    }

    private Outcome<S> parseNodes(CommandNode<S> node, StringReader reader, CommandContextBuilder<S> context) {
        S source = context.getSource();
        int start = reader.getCursor();
        Outcome<S> failure = null;
        for (CommandNode<S> child : relevantChildren(node, reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            CommandContextBuilder<S> attempt = context.copy();
            reader.setCursor(start);
            Outcome<S> outcome;
            try {
                child.parse(reader, attempt);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data at position "
                            + reader.getCursor());
                }
                attempt.withCommand(child.getCommand());
                if (!reader.canRead()) {
                    if (child.getCommand() != null) {
                        return new Outcome<>(attempt, reader.getCursor(), null);
                    }
                    outcome = new Outcome<>(attempt, reader.getCursor(),
                            new CommandSyntaxException("Unknown or incomplete command at position " + reader.getCursor()));
                } else {
                    reader.skip();
                    outcome = parseNodes(child, reader, attempt);
                    if (outcome.error == null) {
                        return outcome;
                    }
                }
            } catch (CommandSyntaxException exception) {
                outcome = new Outcome<>(attempt, reader.getCursor(), exception);
            }
            // Keeps only the failure that read furthest, whereas Brigadier keeps each child's
            // exception in a map that ParseResults returns.
            if (failure == null || outcome.cursor > failure.cursor) {
                failure = outcome;
            }
        }
        if (failure == null) {
            failure = new Outcome<>(context, start, new CommandSyntaxException(
                    (node == root ? "Unknown command" : "Unknown or incomplete command") + " at position " + start));
        }
        return failure;
    }

    private List<CommandNode<S>> relevantChildren(CommandNode<S> node, StringReader reader) {
        int start = reader.getCursor();
        String word = reader.readWord();
        reader.setCursor(start);
        List<CommandNode<S>> result = new ArrayList<>();
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode<S>) {
            result.add(literal);
            return result;
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode<S>)) {
                result.add(child);
            }
        }
        return result;
    }

    private record Outcome<S>(CommandContextBuilder<S> context, int cursor, CommandSyntaxException error) {
    }
}
