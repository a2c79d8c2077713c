// Plain stand-in for the host's (Minecraft's) CreativeModeTabs: the vanilla creative tabs and their keys.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
    /** BUILDING_BLOCKS. */
    public static final ResourceKey<CreativeModeTab> f_256788_ = key("building_blocks");
    /** NATURAL_BLOCKS. */
    public static final ResourceKey<CreativeModeTab> f_256776_ = key("natural_blocks");
    /** FUNCTIONAL_BLOCKS. */
    public static final ResourceKey<CreativeModeTab> f_256791_ = key("functional_blocks");
    /** SEARCH. */
    public static final ResourceKey<CreativeModeTab> f_256731_ = key("search");
    /** TOOLS_AND_UTILITIES. */
    public static final ResourceKey<CreativeModeTab> f_256869_ = key("tools_and_utilities");
    /** COMBAT. */
    public static final ResourceKey<CreativeModeTab> f_256797_ = key("combat");
    /** FOOD_AND_DRINKS. */
    public static final ResourceKey<CreativeModeTab> f_256839_ = key("food_and_drinks");
    /** INGREDIENTS. */
    public static final ResourceKey<CreativeModeTab> f_256968_ = key("ingredients");
    /** SPAWN_EGGS. */
    public static final ResourceKey<CreativeModeTab> f_256917_ = key("spawn_eggs");
    /** OP_BLOCKS. */
    public static final ResourceKey<CreativeModeTab> f_257039_ = key("op_blocks");

    static {
        // Registers ten tabs with a few items each, while Minecraft registers fourteen, among them
        // colored blocks, redstone, hotbar and inventory tabs, and fills each with its full item
        // list.
        Items.bootstrap();
        register(f_256788_, "buildingBlocks", () -> new ItemStack(Items.f_41905_), (parameters, output) ->
                output.m_246326_(Items.f_41905_));
        register(f_256776_, "natural", () -> new ItemStack(Items.f_42276_), (parameters, output) -> {
            output.m_246326_(Items.f_42276_);
            output.m_246326_(Items.f_42048_);
            output.m_246326_(Items.f_42102_);
        });
        register(f_256791_, "functional", () -> new ItemStack(Items.f_42009_), (parameters, output) -> {
            output.m_246326_(Items.f_42009_);
            output.m_246326_(Items.f_42487_);
        });
        register(f_256731_, "search", CreativeModeTab.Type.SEARCH, () -> new ItemStack(Items.f_42522_),
                (parameters, output) -> {
                });
        register(f_256869_, "tools", () -> new ItemStack(Items.f_42386_), (parameters, output) -> {
            output.m_246326_(Items.f_42386_);
            output.m_246326_(Items.f_42522_);
            output.m_246326_(Items.f_42524_);
        });
        register(f_256797_, "combat", () -> new ItemStack(Items.f_42383_), (parameters, output) -> {
            output.m_246326_(Items.f_42425_);
            output.m_246326_(Items.f_42430_);
            output.m_246326_(Items.f_42383_);
            output.m_246326_(Items.f_42386_);
            output.m_246326_(Items.f_42407_);
            output.m_246326_(Items.f_42411_);
            output.m_246326_(Items.f_42717_);
            output.m_246326_(Items.f_42738_);
        });
        register(f_256839_, "foodAndDrink", () -> new ItemStack(Items.f_42718_), (parameters, output) -> {
            output.m_246326_(Items.f_42718_);
            output.m_246326_(Items.f_42589_);
            output.m_246326_(Items.f_42736_);
            output.m_246326_(Items.f_42739_);
        });
        register(f_256968_, "ingredients", () -> new ItemStack(Items.f_42616_), (parameters, output) -> {
            output.m_246326_(Items.f_42616_);
            output.m_246326_(Items.f_42516_);
            output.m_246326_(Items.f_42517_);
            output.m_246326_(Items.f_42690_);
        });
        register(f_256917_, "spawnEggs", () -> new ItemStack(Items.f_42007_), (parameters, output) -> {
            output.m_246326_(Items.f_42007_);
            for (SpawnEggItem egg : SpawnEggItem.m_43233_()) {
                output.m_246326_(egg);
            }
        });
        register(f_257039_, "op", () -> new ItemStack(Items.f_42116_), (parameters, output) -> {
            if (parameters.f_268429_()) {
                output.m_246326_(Items.f_42116_);
                output.m_246326_(Items.f_42256_);
                output.m_246326_(Items.f_42257_);
                output.m_246326_(Items.f_42657_);
                output.m_246326_(Items.f_42352_);
                output.m_246326_(Items.f_42353_);
                output.m_246326_(Items.f_42263_);
                output.m_246326_(Items.f_42127_);
                output.m_246326_(Items.f_151033_);
                output.m_246326_(Items.f_42750_);
                output.m_246326_(Items.f_42751_);
            }
        });
    }

    private CreativeModeTabs() {
    }

    /** allTabs: every registered tab, vanilla and modded, in registration order. */
    public static List<CreativeModeTab> m_257388_() {
        List<CreativeModeTab> tabs = new ArrayList<>();
        for (CreativeModeTab tab : BuiltInRegistries.f_279662_) {
            tabs.add(tab);
        }
        return tabs;
    }

    /** tryRebuildTabContents: rebuilds every tab's items for the given flags and permissions. */
    public static boolean m_269226_(FeatureFlagSet flags, boolean hasPermissions, HolderLookup.Provider holders) {
        // Rebuilds on every call and always returns true, whereas Minecraft returns false and
        // builds nothing when flags, permissions and lookup match the last rebuild.
        CreativeModeTab.ItemDisplayParameters parameters =
                new CreativeModeTab.ItemDisplayParameters(flags, hasPermissions, holders);
        List<ItemStack> everything = new ArrayList<>();
        CreativeModeTab search = null;
        for (CreativeModeTab tab : m_257388_()) {
            if (tab.m_257962_() == CreativeModeTab.Type.CATEGORY) {
                tab.m_269498_(parameters);
                everything.addAll(tab.m_261235_());
            } else if (tab.m_257962_() == CreativeModeTab.Type.SEARCH) {
                search = tab;
            }
        }
        if (search != null) {
            // The search tab gets every category's search entries as a plain list, so an item
            // offered by two tabs appears twice; Minecraft's search tab keeps one entry per item
            // and tag.
            search.fillSearch(everything);
        }
        return true;
    }

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation("minecraft", name));
    }

    private static void register(ResourceKey<CreativeModeTab> key, String title, Supplier<ItemStack> icon,
            CreativeModeTab.DisplayItemsGenerator items) {
        register(key, title, CreativeModeTab.Type.CATEGORY, icon, items);
    }

    private static void register(ResourceKey<CreativeModeTab> key, String title, CreativeModeTab.Type type,
            Supplier<ItemStack> icon, CreativeModeTab.DisplayItemsGenerator items) {
        CreativeModeTab tab = CreativeModeTab.builder()
                .m_257941_(Component.m_237115_("itemGroup." + title))
                .m_257737_(icon)
                .m_257501_(items)
                .m_257623_(type)
                .m_257652_();
        ((MappedRegistry<CreativeModeTab>) BuiltInRegistries.f_279662_).register(key.m_135782_(), tab);
    }
}
