// Plain stand-in for the host's (Minecraft's) BlockState: a block with one value for each of its properties.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    /** Made by the block's StateDefinition, one object per combination of values. */
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    /** getBlock. */
    public Block m_60734_() {
        return owner;
    }

    /** is(block). */
    public boolean m_60713_(Block block) {
        return owner == block;
    }

    /** isAir. */
    public boolean m_60795_() {
        return owner.properties().isAir();
    }

    /** canBeReplaced: other blocks may be placed into this one. */
    public boolean m_247087_() {
        return owner.properties().isReplaceable();
    }

    /** canBeReplaced(context). */
    public boolean m_60629_(BlockPlaceContext context) {
        return m_247087_() && !context.m_43722_().m_41720_().equals(owner.m_5456_());
    }

    /** getValues. */
    public Map<Property<?>, Comparable<?>> m_61148_() {
        return values;
    }

    /** hasProperty. */
    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    /** getValue: the property's value (throws where the block has no such property). */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.m_61709_().cast(value);
    }

    /** setValue: the state with that property changed (throws where the block has no such property). */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.m_6908_().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        if (values.get(property).equals(value)) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return owner.m_49965_().state(changed);
    }

    /** getFluidState: the fluid in this block (none for the blocks of this stand-in). */
    public FluidState m_60819_() {
        // Always the empty fluid here; in the host, waterlogged and fluid blocks return their
        // fluid.
        return Fluids.f_76191_.m_76145_();
    }

    /** getCollisionShape. */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return owner.collisionShape(this);
    }

    /** isSolidRender: a full, opaque cube. */
    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        return owner.isSolidCube(this);
    }

    /** isFaceSturdy: whether that face can hold up other blocks. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        // The face, level and position are ignored here: only a full cube counts, while the host
        // tests the given face, so a bottom slab's underside counts.
        return owner.collisionShape(this) == Shapes.m_83144_();
    }

    /** canSurvive. */
    public boolean m_60710_(LevelReader level, BlockPos pos) {
        return owner.m_7898_(this, level, pos);
    }

    /** getSoundType (Forge). */
    public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) {
        return owner.getSoundType(this, level, pos, entity);
    }

    @Override
    public String toString() {
        String text = owner.toString();
        if (values.isEmpty()) {
            return text;
        }
        return text + values.entrySet().stream()
                .map(entry -> entry.getKey().m_61708_() + "=" + name(entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }
}
