// Plain stand-in for the host's (Minecraft's) TooltipComponent: extra picture data shown in a tooltip.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
