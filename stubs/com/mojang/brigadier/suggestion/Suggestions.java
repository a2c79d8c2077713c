// Plain stand-in for the host's (Brigadier's) Suggestions: the completions offered for an input.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = List.copyOf(list);
    }
}
