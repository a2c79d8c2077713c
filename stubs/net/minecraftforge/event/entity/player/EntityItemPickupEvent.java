// Plain stand-in for the host's (Forge's) EntityItemPickupEvent: a player is about to pick up an item entity (cancelable).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.HasResult;

@Cancelable
@HasResult
public class EntityItemPickupEvent extends PlayerEvent {
    /**
     * This takes no item entity.
     */
    public EntityItemPickupEvent(Player player) {
        super(player);
    }
}
