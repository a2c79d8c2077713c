// Plain stand-in for the host's (Minecraft's) BlockBehaviour: what every block does by default, and its build properties.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    /** properties. */
    protected final Properties f_60439_;

    protected BlockBehaviour(Properties properties) {
        this.f_60439_ = properties;
    }

    /** Host side: the properties the block was built with. */
    public Properties properties() {
        return f_60439_;
    }

    /** use: a player right-clicked the block; PASS unless a block does something. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** onRemove: the block at pos is being replaced by newState; drops the block entity when the block changes. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (this instanceof EntityBlock && !newState.m_60713_(state.m_60734_())) {
            level.m_46747_(pos);
        }
    }

    /** updateShape: the state this block takes after its neighbour in that direction changed. */
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    /** canSurvive: whether the block can stay at that position. */
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** getRenderShape. */
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** isPathfindable: whether mobs may path through the block. */
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return type == PathComputationType.LAND ? collisionShape(state).m_83281_() : false;
    }

    /** Host side: the block's collision shape (empty for air and blocks without collision, else the full cube). */
    public VoxelShape collisionShape(BlockState state) {
        // Only empty or the full cube here; the host's blocks can have any collision shape, such
        // as slabs or stairs.
        return f_60439_.isAir() || !f_60439_.hasCollision() ? Shapes.m_83040_() : Shapes.m_83144_();
    }

    /** Host side: whether the block fills its whole cube and lets no light through. */
    public boolean isSolidCube(BlockState state) {
        return !f_60439_.isAir() && f_60439_.canOcclude() && collisionShape(state) == Shapes.m_83144_();
    }

    public static class Properties {
        private MapColor mapColor;
        private float destroyTime;
        private float explosionResistance;
        private SoundType soundType = SoundType.f_56742_;
        private ToIntFunction<BlockState> lightEmission = state -> 0;
        private boolean canOcclude = true;
        private boolean hasCollision = true;
        private boolean air;
        private boolean replaceable;

        /** of: fresh properties. */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** mapColor. */
        public Properties m_284180_(MapColor mapColor) {
            this.mapColor = mapColor;
            return this;
        }

        /** strength(destroyTime, explosionResistance). */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        /** strength(value): destroy time and explosion resistance alike. */
        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        /** sound. */
        public Properties m_60918_(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        /** lightLevel: the light each state gives off. */
        public Properties m_60953_(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        /** noOcclusion: the block lets light and sight through. */
        public Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        /** Host side: the block has no collision (and does not occlude). */
        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        /** Host side: the block is an air block (no collision, replaceable). */
        public Properties air() {
            // Also marks the block replaceable and without collision here; the host's air() only
            // sets the air flag.
            this.air = true;
            this.replaceable = true;
            return noCollision();
        }

        /** Host side: other blocks may be placed into this one (air, grass, snow layers ...). */
        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public SoundType soundType() {
            return soundType;
        }

        public boolean canOcclude() {
            return canOcclude;
        }

        public boolean hasCollision() {
            return hasCollision;
        }

        public boolean isAir() {
            return air;
        }

        public boolean isReplaceable() {
            return replaceable;
        }
    }
}
