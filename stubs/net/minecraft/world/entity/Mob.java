// Plain stand-in for the host's (Minecraft's) Mob: a living entity that can be spawned and equipped (no AI).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private final PathNavigation navigation;
    private LivingEntity target;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
    }

    /** setDropChance. */
    public void m_21409_(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    /** setPersistenceRequired. */
    public void m_21530_() {
        this.persistenceRequired = true;
    }

    /** getNavigation. */
    public PathNavigation m_21573_() {
        return navigation;
    }

    /** setTarget. */
    public void m_6710_(LivingEntity target) {
        this.target = target;
    }
}
