// Plain stand-in for the host's (JEI's) RecipeIngredientRole: what an ingredient slot is in a recipe.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT,
    OUTPUT,
    CATALYST,
    RENDER_ONLY
}
