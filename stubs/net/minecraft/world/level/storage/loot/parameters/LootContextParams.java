// Plain stand-in for the host's (Minecraft's) LootContextParams: the vanilla loot parameters.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class LootContextParams {
    /** THIS_ENTITY: the entity the loot is for (e.g. the player opening a chest). */
    public static final LootContextParam<Entity> f_81455_ = create("this_entity");
    /** ORIGIN: where the loot is rolled. */
    public static final LootContextParam<Vec3> f_81460_ = create("origin");
    /** BLOCK_STATE. */
    public static final LootContextParam<BlockState> f_81461_ = create("block_state");
    /** BLOCK_ENTITY. */
    public static final LootContextParam<BlockEntity> f_81462_ = create("block_entity");

    private static <T> LootContextParam<T> create(String name) {
        return new LootContextParam<>(new ResourceLocation("minecraft", name));
    }
}
