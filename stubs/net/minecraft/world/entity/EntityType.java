// Plain stand-in for the host's (Minecraft's) EntityType: a kind of entity with its category and factory.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

public class EntityType<T extends Entity> {
    /** HUSK. */
    public static final EntityType<Mob> f_20458_ = register("husk", MobCategory.MONSTER, EntityType::plainMob);
    /** ITEM. */
    public static final EntityType<ItemEntity> f_20461_ = register("item", MobCategory.MISC, ItemEntity::new);
    /** WITHER. */
    public static final EntityType<Mob> f_20496_ = register("wither", MobCategory.MONSTER, EntityType::plainMob);
    /** ZOMBIE. */
    public static final EntityType<Mob> f_20501_ = register("zombie", MobCategory.MONSTER, EntityType::plainMob);
    /** PILLAGER. */
    public static final EntityType<Mob> f_20513_ = register("pillager", MobCategory.MONSTER, EntityType::plainMob);
    /** SKELETON. */
    public static final EntityType<Mob> f_20524_ = register("skeleton", MobCategory.MONSTER, EntityType::plainMob);
    /** PLAYER: players are made by the server, never by the type. */
    public static final EntityType<Player> f_20532_ = register("player", MobCategory.MISC, null);
    /** ENDER_DRAGON. */
    public static final EntityType<Mob> f_20565_ = register("ender_dragon", MobCategory.MONSTER, EntityType::plainMob);

    static {
        // The registry's default entry: the host's entity registry gives the pig for an unknown id.
        EntityType.<Mob>register("pig", MobCategory.CREATURE, EntityType::plainMob);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category) {
        this.factory = factory;
        this.category = category;
    }

    private static <T extends Entity> EntityType<T> register(String name, MobCategory category, EntityFactory<T> factory) {
        EntityType<T> type = new EntityType<>(factory, category);
        BuiltInRegistries.f_256780_.register(new ResourceLocation("minecraft", name), type);
        return type;
    }

    private static Mob plainMob(EntityType<Mob> type, Level level) {
        return new Mob(type, level) {
        };
    }

    /** getCategory. */
    public MobCategory m_20674_() {
        return category;
    }

    /** getDescriptionId: "entity.<namespace>.<path>" from the registry id. */
    public String m_20675_() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
            descriptionId = id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_();
        }
        return descriptionId;
    }

    /** getDescription: the translated name of this kind. */
    public Component m_20676_() {
        return Component.m_237115_(m_20675_());
    }

    /** create: a new entity of this type in the level, or null if the type cannot be made. */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.m_20721_(this, level);
    }

    /** spawn: creates the entity centred on the block, adds it to the level and returns it. */
    public T m_262496_(ServerLevel level, BlockPos pos, MobSpawnType spawnType) {
        T entity = m_20615_(level);
        if (entity == null) {
            return null;
        }
        // The yaw is a whole number of degrees, 0 to 359, taken from the entity's random; the host
        // draws a float angle in [0, 360).
        float yaw = entity.m_217043_().m_188503_(360);
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yaw, 0.0F);
        if (entity instanceof Mob mob) {
            // Only Forge's event is posted here. The host also runs the mob's own finalizeSpawn at
            // this point, which this stub has no counterpart for.
            MinecraftForge.EVENT_BUS.post(new MobSpawnEvent.FinalizeSpawn(mob, level, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), spawnType));
        }
        level.m_7967_(entity);
        return entity;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return id == null ? "unregistered" : id.toString();
    }

    /** Makes an entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        /** create. */
        T m_20721_(EntityType<T> type, Level level);
    }
}
