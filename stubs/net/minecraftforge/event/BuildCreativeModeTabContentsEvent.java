// Plain stand-in for the host's (Forge's) BuildCreativeModeTabContentsEvent: a creative tab's items are being collected (mod bus).
package net.minecraftforge.event;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event implements CreativeModeTab.Output {
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final CreativeModeTab.ItemDisplayParameters parameters;
    private final CreativeModeTab.Output output;

    /** The stacks accepted by listeners go to the output that is filling the tab. */
    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey,
                                             CreativeModeTab.ItemDisplayParameters parameters, CreativeModeTab.Output output) {
        this.tab = tab;
        this.tabKey = tabKey;
        this.parameters = parameters;
        this.output = output;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    /** accept(stack, visibility): adds the stack to the tab. */
    @Override
    public void m_246267_(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        // This forwards straight to the output, whereas Forge's event keeps its own ordered entry
        // list.
        output.m_246267_(stack, visibility);
    }
}
