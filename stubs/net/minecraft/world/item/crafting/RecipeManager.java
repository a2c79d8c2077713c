// Plain stand-in for the host's (Minecraft's) RecipeManager: the loaded recipes by id, read from data/<namespace>/recipes/*.json in the data packs.
package net.minecraft.world.item.crafting;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> recipes = new LinkedHashMap<>();
    private final Supplier<ResourceManager> packs;
    private boolean packsRead;

    /** Host side: the recipes of the data packs that the supplier gives (read on first use). */
    public RecipeManager(Supplier<ResourceManager> packs) {
        this.packs = packs;
    }

    /** Host-side: adds (or replaces) a recipe under its id. */
    public void add(Recipe<?> recipe) {
        readPacks();
        recipes.put(recipe.m_6423_(), recipe);
    }

    /** getRecipes. */
    public Collection<Recipe<?>> m_44051_() {
        readPacks();
        return new ArrayList<>(recipes.values());
    }

    private void readPacks() {
        if (packsRead) {
            return;
        }
        packsRead = true;
        // The recipe's type field is never read, so any file with a pattern or ingredients list
        // becomes a plain recipe, while the game picks a serializer by type.
        packs.get().m_214159_("recipes", id -> id.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            ResourceLocation id = new ResourceLocation(file.m_135827_(),
                    file.m_135815_().substring("recipes/".length(), file.m_135815_().length() - ".json".length()));
            try (InputStream in = resource.m_215507_(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Recipe<?> recipe = parse(id, JsonParser.parseReader(reader).getAsJsonObject());
                if (recipe != null) {
                    recipes.putIfAbsent(id, recipe);
                }
            } catch (Exception ignored) {
                // A recipe that cannot be read is left out, as the game leaves it out.
            }
        });
    }

    /** Shaped (pattern and key) and shapeless (ingredients) crafting recipes of items; others, and tag ingredients, are left out. */
    private static Recipe<?> parse(ResourceLocation id, JsonObject json) {
        NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
        // Pattern rows are flattened into one list with no width or height kept, unlike the game's
        // shaped recipe, which records the grid size.
        if (json.has("pattern")) {
            JsonObject key = json.getAsJsonObject("key");
            for (JsonElement row : json.getAsJsonArray("pattern")) {
                for (char symbol : row.getAsString().toCharArray()) {
                    ingredients.add(symbol == ' ' ? Ingredient.f_43901_ : ingredient(key.get(String.valueOf(symbol))));
                }
            }
        } else if (json.has("ingredients")) {
            for (JsonElement element : json.getAsJsonArray("ingredients")) {
                ingredients.add(ingredient(element));
            }
        } else {
            return null;
        }
        JsonObject result = json.getAsJsonObject("result");
        ItemStack output = new ItemStack(item(result), result.has("count") ? result.get("count").getAsInt() : 1);
        return new Recipe<Container>() {
            @Override
            public boolean m_5818_(Container container, Level level) {
                // Always false here, while the game's crafting recipes test the grid against their
                // ingredients.
                return false;
            }

            @Override
            public ItemStack m_8043_(RegistryAccess registryAccess) {
                return output.m_41777_();
            }

            @Override
            public ResourceLocation m_6423_() {
                return id;
            }

            @Override
            public NonNullList<Ingredient> m_7527_() {
                return ingredients;
            }
        };
    }

    private static Ingredient ingredient(JsonElement json) {
        List<ItemStack> stacks = new ArrayList<>();
        for (JsonElement choice : json.isJsonArray() ? json.getAsJsonArray() : List.of(json)) {
            stacks.add(new ItemStack(item(choice.getAsJsonObject())));
        }
        return Ingredient.m_43927_(stacks.toArray(ItemStack[]::new));
    }

    private static Item item(JsonObject json) {
        ResourceLocation id = new ResourceLocation(json.get("item").getAsString());
        if (!BuiltInRegistries.f_257033_.m_7804_(id)) {
            throw new IllegalArgumentException("Unknown item " + id);
        }
        return BuiltInRegistries.f_257033_.m_7745_(id);
    }
}
