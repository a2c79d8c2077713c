// Plain stand-in for the host's (JEI's) IRecipeCategory: how JEI lays out one type of recipe.
package mezz.jei.api.recipe.category;

public interface IRecipeCategory<T> {
}
