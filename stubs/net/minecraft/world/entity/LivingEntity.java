// Plain stand-in for the host's (Minecraft's) LivingEntity: an entity with health, equipment, effects and attributes.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean dead;
    private InteractionHand swingingArm;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = m_21233_();
    }

    /** getAttribute: this entity's instance of the attribute (created at its default on first use). */
    public AttributeInstance m_21051_(Attribute attribute) {
        // Any attribute is created on first request at its default value; the host instead gives
        // null for an attribute the entity's type lacks.
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    /** getAttributeValue. */
    public double m_21133_(Attribute attribute) {
        return m_21051_(attribute).m_22135_();
    }

    /** getMaxHealth. */
    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    /** getHealth. */
    public float m_21223_() {
        return health;
    }

    /** setHealth: kept between 0 and the maximum. */
    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    /** isDeadOrDying. */
    public boolean m_21224_() {
        return health <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && !m_21224_();
    }

    /** hurt: Forge's LivingHurtEvent may cancel or change it; the damage comes off the health, dying at zero. */
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_213877_() || m_21224_() || amount <= 0.0F) {
            return false;
        }
        LivingHurtEvent event = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return false;
        }
        // There is no armour, absorption or hurt cooldown, so every hit lands in full, unlike the
        // host.
        m_21153_(health - Math.max(0.0F, event.getAmount()));
        if (m_21224_()) {
            m_6667_(source);
        }
        return true;
    }

    /** die: Forge's LivingDeathEvent may cancel it; otherwise dead, and non-players leave the level. */
    public void m_6667_(DamageSource source) {
        // A killed non-player leaves the level at once here; the host removes it after its death
        // animation.
        if (dead || MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            return;
        }
        dead = true;
        health = 0.0F;
        if (!(this instanceof net.minecraft.world.entity.player.Player)) {
            m_142687_(RemovalReason.KILLED);
        }
    }

    /** Host side: alive again at full health (a player's respawn). */
    public void revive() {
        dead = false;
        health = m_21233_();
    }

    /** kill. */
    public void m_6074_() {
        m_6469_(new DamageSource("genericKill", null), Float.MAX_VALUE);
    }

    /** addEffect: adds or replaces the effect; returns true. */
    public boolean m_7292_(MobEffectInstance effect) {
        // The effect replaces any existing one outright; the host merges it with the existing
        // effect and may refuse it.
        effects.put(effect.m_19544_(), effect);
        return true;
    }

    /** removeAllEffects: returns whether any were removed. */
    public boolean m_21219_() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    /** getItemBySlot. */
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    /** setItemSlot. */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    /** getItemInHand. */
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.OFF_HAND ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND);
    }

    /** getMainHandItem. */
    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    /** getOffhandItem. */
    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    /** swing: remembers the swinging arm (there is no animation). */
    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        this.swingingArm = hand;
    }

    /** host: one tick, counting effects down. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        effects.values().removeIf(effect -> !effect.tickDown());
    }
}
