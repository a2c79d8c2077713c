// Plain stand-in for the host's (JEI's) JeiRuntime: a recipe manager's recipes as one recipe type, each laid out as its ingredients and its result.
package mezz.jei.library.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;

public final class JeiRuntime implements IJeiRuntime {
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final RecipeType<Recipe<?>> CRAFTING = new RecipeType<>(new ResourceLocation("minecraft", "crafting"), (Class) Recipe.class);
    private static final IFocusGroup EMPTY_FOCUS = new IFocusGroup() {
    };

    private final RecipeManager recipes;
    private final RegistryAccess registryAccess;

    public JeiRuntime(RecipeManager recipes, RegistryAccess registryAccess) {
        this.recipes = recipes;
        this.registryAccess = registryAccess;
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return new IJeiHelpers() {
            @Override
            public IFocusFactory getFocusFactory() {
                return () -> EMPTY_FOCUS;
            }

            @Override
            public Stream<RecipeType<?>> getAllRecipeTypes() {
                return Stream.of(CRAFTING);
            }
        };
    }

    @Override
    public IRecipeManager getRecipeManager() {
        return new IRecipeManager() {
            @Override
            public <T> IRecipeCategory<T> getRecipeCategory(RecipeType<T> recipeType) {
                return new IRecipeCategory<>() {
                };
            }

            @Override
            @SuppressWarnings("unchecked")
            public <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> recipeType) {
                return () -> recipeType == CRAFTING ? (Stream<R>) recipes.m_44051_().stream() : Stream.empty();
            }

            @Override
            public <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> recipeCategory, T recipe,
                                                                                     IFocusGroup focusGroup) {
                if (!(recipe instanceof Recipe<?> laidOut)) {
                    return Optional.empty();
                }
                IRecipeLayoutDrawable<T> layout = () -> role -> slots(laidOut, role);
                return Optional.of(layout);
            }
        };
    }

    private List<IRecipeSlotView> slots(Recipe<?> recipe, RecipeIngredientRole role) {
        List<IRecipeSlotView> slots = new ArrayList<>();
        if (role == RecipeIngredientRole.INPUT) {
            for (Ingredient ingredient : recipe.m_7527_()) {
                slots.add(() -> Arrays.stream(ingredient.m_43908_()));
            }
        } else if (role == RecipeIngredientRole.OUTPUT) {
            slots.add(() -> Stream.of(recipe.m_8043_(registryAccess)));
        }
        return slots;
    }
}
