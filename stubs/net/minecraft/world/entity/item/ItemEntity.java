// Plain stand-in for the host's (Minecraft's) ItemEntity: a dropped item stack lying in a level.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_32045_(item);
    }

    /** getItem. */
    public ItemStack m_32055_() {
        return item;
    }

    /** setItem. */
    public void m_32045_(ItemStack item) {
        this.item = item == null ? ItemStack.f_41583_ : item;
    }

    /** setPickUpDelay: ticks before a player can pick it up. */
    public void m_32010_(int ticks) {
        this.pickupDelay = ticks;
    }

    /** playerTouch: once the delay is over, Forge's EntityItemPickupEvent may cancel it; what fits goes into the inventory. */
    public void m_6123_(Player player) {
        if (pickupDelay > 0 || item.m_41619_() || !player.m_6084_() || MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(player))) {
            return;
        }
        player.m_150109_().m_36054_(item);
        if (item.m_41619_()) {
            m_146870_();
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (pickupDelay > 0) {
            // No age is kept, so unlike the host's items these never despawn.
            pickupDelay--;
        }
    }
}
