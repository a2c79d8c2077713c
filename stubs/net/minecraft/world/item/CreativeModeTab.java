// Plain stand-in for the host's (Minecraft's) CreativeModeTab: a titled, iconed list of items for the creative screen.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private static ContentsHook contentsHook = (tab, parameters, output) -> {
    };

    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final Type type;
    private ItemStack iconItemStack;
    private List<ItemStack> displayItems = new ArrayList<>();
    private List<ItemStack> displayItemsSearchTab = new ArrayList<>();

    CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
        this.type = builder.type;
    }

    /** Forge's builder(): a new tab builder. */
    public static Builder builder() {
        return new Builder();
    }

    /** Host-side: what else fills a tab when it is built (Forge posts its tab-contents event here). */
    public static void setContentsHook(ContentsHook hook) {
        contentsHook = hook == null ? (tab, parameters, output) -> {
        } : hook;
    }

    /** getDisplayName. */
    public Component m_40786_() {
        return displayName;
    }

    /** getIconItem: built on first use. */
    public ItemStack m_40787_() {
        if (iconItemStack == null) {
            ItemStack icon = iconGenerator.get();
            iconItemStack = icon == null ? ItemStack.f_41583_ : icon;
        }
        return iconItemStack;
    }

    /** getType. */
    public Type m_257962_() {
        return type;
    }

    /** shouldDisplay: category tabs only when they have items. */
    public boolean m_257497_() {
        return type != Type.CATEGORY || !displayItems.isEmpty();
    }

    /** getDisplayItems. */
    public Collection<ItemStack> m_260957_() {
        return displayItems;
    }

    /** getSearchTabDisplayItems. */
    public Collection<ItemStack> m_261235_() {
        return displayItemsSearchTab;
    }

    /** buildContents: runs the tab's generator (and the contents hook) to fill its item lists. */
    public void m_269498_(ItemDisplayParameters parameters) {
        Collector collector = new Collector();
        displayItemsGenerator.m_257865_(parameters, collector);
        // Only a hook set through setContentsHook adds more here; Forge posts its tab-contents
        // event on every build.
        contentsHook.build(this, parameters, collector);
        displayItems = new ArrayList<>(collector.tabContents);
        displayItemsSearchTab = new ArrayList<>(collector.searchTabContents);
    }

    /** Host-side: the search tab shows every item of the category tabs. */
    void fillSearch(List<ItemStack> everything) {
        displayItems = new ArrayList<>(everything);
        displayItemsSearchTab = new ArrayList<>(everything);
    }

    @Override
    public String toString() {
        return "CreativeModeTab[" + displayName.getString() + "]";
    }

    public enum Type {
        CATEGORY,
        SEARCH
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS,
        PARENT_TAB_ONLY,
        SEARCH_TAB_ONLY
    }

    /** ItemDisplayParameters: what a tab is being built for. */
    public record ItemDisplayParameters(FeatureFlagSet f_268709_, boolean f_268429_, HolderLookup.Provider f_268485_) {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        /** accept. */
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    @FunctionalInterface
    public interface ContentsHook {
        /** Adds more entries to a tab being built. */
        void build(CreativeModeTab tab, ItemDisplayParameters parameters, Output output);
    }

    public interface Output {
        /** accept(stack, visibility). */
        void m_246267_(ItemStack stack, TabVisibility visibility);

        /** accept(stack). */
        default void m_246342_(ItemStack stack) {
            m_246267_(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        /** accept(item). */
        default void m_246326_(ItemLike item) {
            m_246267_(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    private static final class Collector implements Output {
        /**
         * Duplicates collapse only when the same stack object is added twice, since this stub's
         * ItemStack has no equals; Minecraft throws when a stack of the same item and tag reaches
         * the tab twice.
         */
        private final Set<ItemStack> tabContents = new LinkedHashSet<>();
        private final Set<ItemStack> searchTabContents = new LinkedHashSet<>();

        @Override
        public void m_246267_(ItemStack stack, TabVisibility visibility) {
            // An empty stack is dropped silently here, while Minecraft throws for any stack whose
            // count is not exactly one; this stub also adds items whatever their feature flags,
            // where Minecraft skips disabled ones.
            if (stack == null || stack.m_41619_()) {
                return;
            }
            if (visibility != TabVisibility.SEARCH_TAB_ONLY) {
                tabContents.add(stack);
            }
            if (visibility != TabVisibility.PARENT_TAB_ONLY) {
                searchTabContents.add(stack);
            }
        }
    }

    public static class Builder {
        private Component displayName = Component.m_237119_();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {
        };
        private Type type = Type.CATEGORY;

        /** title. */
        public Builder m_257941_(Component title) {
            displayName = title;
            return this;
        }

        /** icon. */
        public Builder m_257737_(Supplier<ItemStack> icon) {
            iconGenerator = icon;
            return this;
        }

        /** displayItems. */
        public Builder m_257501_(DisplayItemsGenerator generator) {
            displayItemsGenerator = generator;
            return this;
        }

        /** type. */
        protected Builder m_257623_(Type tabType) {
            type = tabType;
            return this;
        }

        /** build. */
        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(this);
        }
    }
}
