// Plain stand-in for the host's (Minecraft's) Blocks: the vanilla blocks the mod names, registered under minecraft:<name>.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Every block here except air, chest and the carpets is a plain block. So magma, cactus and fire
 * hurt nothing, and powder snow never holds an entity up, unlike in Minecraft.
 */
public class Blocks {
    private static final Map<String, Block> PENDING = new LinkedHashMap<>();

    /** AIR. */
    public static final Block f_50016_ = register("air", AirBlock::new, props());
    /** STONE. */
    public static final Block f_50069_ = register("stone", props());
    /** BEDROCK. */
    public static final Block f_50752_ = register("bedrock", props());
    /** CHEST. */
    public static final Block f_50087_ = register("chest", ChestBlock::new, props().m_60955_());
    /** WHITE_CARPET. */
    public static final Block f_50336_ = register("white_carpet", CarpetBlock::new, props().m_60955_());
    /** YELLOW_CARPET. */
    public static final Block f_50340_ = register("yellow_carpet", CarpetBlock::new, props().m_60955_());
    /** RED_CARPET. */
    public static final Block f_50350_ = register("red_carpet", CarpetBlock::new, props().m_60955_());
    /** MAGMA_BLOCK. */
    public static final Block f_50450_ = register("magma_block", props());
    /** CACTUS. */
    public static final Block f_50128_ = register("cactus", props().m_60955_());
    /** POWDER_SNOW. */
    public static final Block f_152499_ = register("powder_snow", props().noCollision());
    /** FIRE. */
    public static final Block f_50083_ = register("fire", plant());
    /** SOUL_FIRE. */
    public static final Block f_50084_ = register("soul_fire", plant());
    /** SNOW (the thin snow layer). */
    public static final Block f_50125_ = register("snow", plant());
    /** GRASS (the short grass plant). */
    public static final Block f_50034_ = register("grass", plant());
    /** FERN. */
    public static final Block f_50035_ = register("fern", plant());
    /** TALL_GRASS. */
    public static final Block f_50359_ = register("tall_grass", plant());
    /** LARGE_FERN. */
    public static final Block f_50360_ = register("large_fern", plant());
    /** VINE. */
    public static final Block f_50191_ = register("vine", plant());
    /** DEAD_BUSH. */
    public static final Block f_50653_ = register("dead_bush", plant());
    /** WARPED_ROOTS. */
    public static final Block f_50702_ = register("warped_roots", plant());
    /** NETHER_SPROUTS. */
    public static final Block f_50703_ = register("nether_sprouts", plant());
    /** CRIMSON_ROOTS. */
    public static final Block f_50704_ = register("crimson_roots", plant());
    /** GLOW_LICHEN. */
    public static final Block f_152538_ = register("glow_lichen", plant());
    /** HANGING_ROOTS. */
    public static final Block f_152539_ = register("hanging_roots", plant());
    /** END_PORTAL. */
    public static final Block f_50257_ = register("end_portal", props().noCollision());
    /** POLISHED_DEEPSLATE (a floor block). */
    public static final Block f_152555_ = register("polished_deepslate", props());
    /** DEEPSLATE_TILES (a floor trim block). */
    public static final Block f_152589_ = register("deepslate_tiles", props());
    /** SEA_LANTERN (a light block set into a floor). */
    public static final Block f_50504_ = register("sea_lantern", props());
    /** STRUCTURE_VOID: the block a structure template skips. */
    public static final Block f_50454_ = register("structure_void", props().noCollision().replaceable());
    /** BEACON (named by the mod's task presets). */
    public static final Block f_50273_ = register("beacon", props().m_60955_());
    /** LEVER (named by the mod's task presets). */
    public static final Block f_50164_ = register("lever", props().noCollision());

    static {
        // Registered only once every field is set, so a registry bootstrap started from here sees no unset block.
        PENDING.forEach((name, block) -> BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", name), block));
        PENDING.clear();
    }

    private Blocks() {
    }

    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.m_284310_();
    }

    private static BlockBehaviour.Properties plant() {
        return props().noCollision().replaceable();
    }

    private static Block register(String name, BlockBehaviour.Properties properties) {
        return register(name, Block::new, properties);
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
        Block block = factory.apply(properties);
        PENDING.put(name, block);
        return block;
    }
}
