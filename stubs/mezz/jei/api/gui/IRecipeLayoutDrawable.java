// Plain stand-in for the host's (JEI's) IRecipeLayoutDrawable: one recipe laid out in its category.
package mezz.jei.api.gui;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;

public interface IRecipeLayoutDrawable<R> {
    IRecipeSlotsView getRecipeSlotsView();
}
