// Plain stand-in for the host's (Minecraft's) SharedSuggestionProvider: offers the candidates that match the typed text as completions.
package net.minecraft.commands;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {
    /** suggest(String[], builder): offers each candidate that matches the text typed so far. */
    static CompletableFuture<Suggestions> m_82967_(String[] candidates, SuggestionsBuilder builder) {
        return m_82981_(Arrays.stream(candidates), builder);
    }

    /** suggest(Stream, builder): offers each candidate that matches the text typed so far. */
    static CompletableFuture<Suggestions> m_82981_(Stream<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        candidates.filter(candidate -> matches(typed, candidate.toLowerCase(Locale.ROOT))).forEach(builder::suggest);
        return builder.buildFuture();
    }

    private static boolean matches(String typed, String candidate) {
        if (candidate.startsWith(typed)) {
            return true;
        }
        for (int i = 0; i < candidate.length(); i++) {
            char c = candidate.charAt(i);
            // Here : _ / and . each start a match; Minecraft's plain suggest starts one only after
            // _.
            if ((c == ':' || c == '_' || c == '/' || c == '.') && candidate.startsWith(typed, i + 1)) {
                return true;
            }
        }
        return false;
    }
}
