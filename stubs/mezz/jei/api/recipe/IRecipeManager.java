// Plain stand-in for the host's (JEI's) IRecipeManager: JEI's recipes and categories.
package mezz.jei.api.recipe;

import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.category.IRecipeCategory;

public interface IRecipeManager {
    <T> IRecipeCategory<T> getRecipeCategory(RecipeType<T> recipeType);

    <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> recipeType);

    <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> recipeCategory, T recipe,
                                                                      IFocusGroup focusGroup);
}
