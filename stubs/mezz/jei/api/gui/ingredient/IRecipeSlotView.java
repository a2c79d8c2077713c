// Plain stand-in for the host's (JEI's) IRecipeSlotView: one ingredient slot and what it can hold.
package mezz.jei.api.gui.ingredient;

import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    Stream<ItemStack> getItemStacks();
}
