// Plain stand-in for the host's (Minecraft's) Ingredient: the stacks that may fill one recipe slot.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    /** EMPTY. */
    public static final Ingredient f_43901_ = new Ingredient(new ItemStack[0]);

    private final ItemStack[] items;

    protected Ingredient(ItemStack[] items) {
        this.items = items;
    }

    /** of(items). */
    public static Ingredient m_43929_(ItemLike... items) {
        return m_43927_(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new));
    }

    /** of(stacks). */
    public static Ingredient m_43927_(ItemStack... stacks) {
        ItemStack[] kept = Arrays.stream(stacks).filter(stack -> !stack.m_41619_()).toArray(ItemStack[]::new);
        return kept.length == 0 ? f_43901_ : new Ingredient(kept);
    }

    /** getItems. */
    public ItemStack[] m_43908_() {
        // A copy here, whereas Minecraft hands out its own cached array.
        return items.clone();
    }

    /** isEmpty. */
    public boolean m_43947_() {
        return items.length == 0;
    }

    /** test: the stack's item is one of the allowed ones. */
    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (items.length == 0) {
            return stack.m_41619_();
        }
        for (ItemStack allowed : items) {
            if (allowed.m_150930_(stack.m_41720_())) {
                return true;
            }
        }
        return false;
    }
}
