// Plain stand-in for the host's (Minecraft's) Player: a living entity with an inventory, abilities and menus.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    /** inventoryMenu: the player's own inventory screen menu. */
    public final InventoryMenu f_36095_;
    /** containerMenu: the menu open now (the inventory menu when none is). */
    public AbstractContainerMenu f_36096_;
    /** experienceLevel. */
    public int f_36078_;
    /** totalExperience. */
    public int f_36079_;
    /** experienceProgress: 0..1 within the level. */
    public float f_36080_;
    private Pose forcedPose;

    protected Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = gameProfile;
        if (gameProfile != null && gameProfile.getId() != null) {
            m_20084_(gameProfile.getId());
        }
        m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yRot, 0.0F);
        this.f_36095_ = new InventoryMenu(inventory, true, this);
        this.f_36096_ = f_36095_;
    }

    /** getGameProfile. */
    public GameProfile m_36316_() {
        return gameProfile;
    }

    /** getInventory. */
    public Inventory m_150109_() {
        return inventory;
    }

    /** getAbilities. */
    public Abilities m_150110_() {
        return abilities;
    }

    /** onUpdateAbilities: abilities live on this object, nothing to resend. */
    public void m_6885_() {
    }

    /** getFoodData. */
    public FoodData m_36324_() {
        return foodData;
    }

    /** isCreative. */
    public abstract boolean m_7500_();

    /** canUseGameMasterBlocks: creative with permission level 2 or more. */
    public boolean m_36337_() {
        return abilities.f_35937_ && m_8088_() >= 2;
    }

    /** setForcedPose (Forge). */
    public void setForcedPose(Pose pose) {
        this.forcedPose = pose;
    }

    /** displayClientMessage: a server player shows it in chat (or above the hotbar); other players have nobody to tell. */
    public void m_5661_(Component message, boolean overlay) {
    }

    /** playNotifySound: sounds are not played by this stand-in. */
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** openMenu: a plain player opens nothing; the server player does. */
    public OptionalInt m_5893_(MenuProvider provider) {
        return OptionalInt.empty();
    }

    /** closeContainer: back to the inventory menu. */
    public void m_6915_() {
        if (f_36096_ != f_36095_) {
            AbstractContainerMenu closing = f_36096_;
            closing.m_6877_(this);
            f_36096_ = f_36095_;
            MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, closing));
        }
    }

    /** attack: Forge's AttackEntityEvent may cancel it; a living target takes the player's attack damage. */
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) {
            return;
        }
        if (target instanceof LivingEntity living) {
            // Only the attack damage is applied, with no cooldown, critical hit, enchantment or
            // knockback as in the host.
            living.m_6469_(new DamageSource("player", this), (float) m_21133_(Attributes.f_22281_));
        }
    }

    /** drop: throws the stack into the level in front of the player (picked up after 40 ticks); returns the item entity or null. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        // includeThrowerName is ignored and the item gets no motion; the host records the thrower
        // and tosses the item forward from near the eyes.
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_() + 1.3D, m_20189_(), stack);
        item.m_32010_(40);
        if (m_9236_() != null) {
            m_9236_().m_7967_(item);
        }
        return item;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            case FEET -> inventory.f_35975_.get(0);
            case LEGS -> inventory.f_35975_.get(1);
            case CHEST -> inventory.f_35975_.get(2);
            case HEAD -> inventory.f_35975_.get(3);
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.f_41583_ : stack;
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, value);
            case OFFHAND -> inventory.f_35976_.set(0, value);
            case FEET -> inventory.f_35975_.set(0, value);
            case LEGS -> inventory.f_35975_.set(1, value);
            case CHEST -> inventory.f_35975_.set(2, value);
            case HEAD -> inventory.f_35975_.set(3, value);
        }
    }
}
