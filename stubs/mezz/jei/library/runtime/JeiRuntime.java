// Plain stand-in for the host's (JEI's) JeiRuntime: a recipe manager's recipes as one recipe type, each laid out as its ingredients and its result; also starts it for the plugins.
package mezz.jei.library.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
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
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;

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

    /**
     * Host side: JEI on the client. Makes each @JeiPlugin class (one per plugin id) and, at each client tick
     * where the client level's recipes are not the ones its runtime was made over (joining a world, quitting
     * it, opening another), ends the old runtime (onRuntimeUnavailable) and hands a new one to the plugins.
     */
    public static void loadPlugins(List<Class<?>> pluginClasses) {
        Map<ResourceLocation, IModPlugin> plugins = new LinkedHashMap<>();
        for (Class<?> type : pluginClasses) {
            try {
                IModPlugin plugin = (IModPlugin) type.getDeclaredConstructor().newInstance();
                plugins.putIfAbsent(plugin.getPluginUid(), plugin);
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("Cannot load JEI plugin " + type.getName(), e);
            }
        }
        RecipeManager[] started = {null};
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, event -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            RecipeManager current = level == null ? null : level.m_7465_();
            if (event.phase != TickEvent.Phase.START || current == started[0]) {
                return;
            }
            if (started[0] != null) {
                plugins.values().forEach(IModPlugin::onRuntimeUnavailable);
            }
            started[0] = current;
            if (current != null) {
                JeiRuntime runtime = new JeiRuntime(current, level.m_9598_());
                plugins.values().forEach(plugin -> plugin.onRuntimeAvailable(runtime));
            }
        });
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
                // Only the crafting type is listed here, whereas JEI lists every recipe type
                // registered with it.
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
                // Here any type other than crafting gives an empty stream, and crafting gives the
                // recipe manager's recipes, whereas JEI gives the recipes registered under the
                // type asked for.
                return () -> recipeType == CRAFTING ? (Stream<R>) recipes.m_44051_().stream() : Stream.empty();
            }

            @Override
            public <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> recipeCategory, T recipe,
                                                                                     IFocusGroup focusGroup) {
                // This stub ignores the category and focus group, takes slots straight from the
                // recipe, and gives catalyst and render-only roles no slots, whereas JEI builds
                // the slots through the category's layout.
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
