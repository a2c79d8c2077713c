// Plain stand-in for the host's (JEI's) IJeiHelpers: JEI's helper objects.
package mezz.jei.api.helpers;

import java.util.stream.Stream;

import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeType;

public interface IJeiHelpers {
    IFocusFactory getFocusFactory();

    Stream<RecipeType<?>> getAllRecipeTypes();
}
