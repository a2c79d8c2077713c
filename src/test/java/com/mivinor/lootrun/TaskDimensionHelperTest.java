/*
 * Checks the static rules of TaskDimensionHelper on dimension strings: normalizing a list,
 * matching a current dimension id against a rule, matching a rule against a filter selection, and
 * which ids get an exact option. No host or player is involved.
 */
package com.mivinor.lootrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TaskDimensionHelperTest {
    @Test
    void normalizeKeepsBlankEntriesAsAny() {
        // Blank entries become any and the other entries are lower-cased, so End gives end; a null
        // list gives a single any.
        assertEquals(List.of("any", "end"), TaskDimensionHelper.normalize(Arrays.asList(" ", "End")));
        assertEquals(List.of("any"), TaskDimensionHelper.normalize(null));
    }

    @Test
    void currentDimensionMatchesBucketsWildcardsAndBarePaths() {
        assertTrue(TaskDimensionHelper.matchesCurrentDimension("any", "minecraft:the_nether", false));
        assertTrue(TaskDimensionHelper.matchesCurrentDimension("overworld", "minecraft:overworld", false));
        // A namespace wildcard matches ids in that namespace, but passing true as the third
        // argument makes the same match fail.
        assertTrue(TaskDimensionHelper.matchesCurrentDimension("lootrun:*", "lootrun:map_7", false));
        assertFalse(TaskDimensionHelper.matchesCurrentDimension("lootrun:*", "lootrun:map_7", true));
        // CUSTOM_DIMENSION matches a lootrun map id, while COMPAT_DIMENSION rejects that id and
        // matches an id from another namespace.
        assertTrue(TaskDimensionHelper.matchesCurrentDimension(TaskDimensionHelper.CUSTOM_DIMENSION, "lootrun:map_2", false));
        assertFalse(TaskDimensionHelper.matchesCurrentDimension(TaskDimensionHelper.COMPAT_DIMENSION, "lootrun:map_2", false));
        assertTrue(TaskDimensionHelper.matchesCurrentDimension(TaskDimensionHelper.COMPAT_DIMENSION, "other:cave", false));
        assertFalse(TaskDimensionHelper.matchesCurrentDimension("minecraft:the_end", "minecraft:overworld", false));
    }

    @Test
    void filterSelectionSeparatesAnyFromSpecificRules() {
        assertTrue(TaskDimensionHelper.matchesFilterSelection("any", "any", false));
        // any as a filter selection matches only the rule any, and the rule any matches no
        // specific selection.
        assertFalse(TaskDimensionHelper.matchesFilterSelection("minecraft:overworld", "any", false));
        assertFalse(TaskDimensionHelper.matchesFilterSelection("any", "minecraft:overworld", false));
        // The wildcard rule for the lootrun namespace falls under the CUSTOM_DIMENSION selection.
        assertTrue(TaskDimensionHelper.matchesFilterSelection("lootrun:*", TaskDimensionHelper.CUSTOM_DIMENSION, false));
        // lootrun map ids get no exact option of their own, while a vanilla dimension id does.
        assertFalse(TaskDimensionHelper.shouldExposeExactOption("lootrun:map_3"));
        assertTrue(TaskDimensionHelper.shouldExposeExactOption("minecraft:the_nether"));
    }
}
