// Plain stand-in for the host's (Minecraft's) Items: the vanilla items the mod names, registered as minecraft:<name>.
package net.minecraft.world.item;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /** AIR. */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    /** STONE. */
    public static final Item f_41905_ = register("stone", new Item(new Item.Properties()));
    /** GRASS_BLOCK. */
    public static final Item f_42276_ = register("grass_block", new Item(new Item.Properties()));
    /** NETHERRACK. */
    public static final Item f_42048_ = register("netherrack", new Item(new Item.Properties()));
    /** END_STONE. */
    public static final Item f_42102_ = register("end_stone", new Item(new Item.Properties()));
    /** SPAWNER. */
    public static final Item f_42007_ = register("spawner", new Item(new Item.Properties()));
    /** CHEST. */
    public static final Item f_42009_ = register("chest", new BlockItem(Blocks.f_50087_, new Item.Properties()));
    /** COMMAND_BLOCK. */
    public static final Item f_42116_ = register("command_block", new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    /** REPEATING_COMMAND_BLOCK. */
    public static final Item f_42256_ = register("repeating_command_block", new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    /** CHAIN_COMMAND_BLOCK. */
    public static final Item f_42257_ = register("chain_command_block", new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    /** STRUCTURE_VOID. */
    public static final Item f_42263_ = register("structure_void", new Item(new Item.Properties()));
    /** BARRIER. */
    public static final Item f_42127_ = register("barrier", new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    /** LIGHT. */
    public static final Item f_151033_ = register("light", new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    /** STRUCTURE_BLOCK. */
    public static final Item f_42352_ = register("structure_block", new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    /** JIGSAW. */
    public static final Item f_42353_ = register("jigsaw", new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    /** COMMAND_BLOCK_MINECART. */
    public static final Item f_42657_ = register("command_block_minecart", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    /** LEATHER_HELMET. */
    public static final Item f_42407_ = register("leather_helmet", new Item(new Item.Properties().m_41503_(55)));
    /** BOW. */
    public static final Item f_42411_ = register("bow", new Item(new Item.Properties().m_41503_(384)));
    /** STONE_SWORD. */
    public static final Item f_42425_ = register("stone_sword", new Item(new Item.Properties().m_41503_(131)));
    /** GOLDEN_SWORD. */
    public static final Item f_42430_ = register("golden_sword", new Item(new Item.Properties().m_41503_(32)));
    /** IRON_SWORD. */
    public static final Item f_42383_ = register("iron_sword", new Item(new Item.Properties().m_41503_(250)));
    /** IRON_AXE. */
    public static final Item f_42386_ = register("iron_axe", new Item(new Item.Properties().m_41503_(250)));
    /** PAINTING. */
    public static final Item f_42487_ = register("painting", new Item(new Item.Properties()));
    /** PAPER. */
    public static final Item f_42516_ = register("paper", new Item(new Item.Properties()));
    /** BOOK. */
    public static final Item f_42517_ = register("book", new Item(new Item.Properties()));
    /** COMPASS. */
    public static final Item f_42522_ = register("compass", new Item(new Item.Properties()));
    /** CLOCK. */
    public static final Item f_42524_ = register("clock", new Item(new Item.Properties()));
    /** POTION. */
    public static final Item f_42589_ = register("potion", new Item(new Item.Properties().m_41487_(1)));
    /** EMERALD. */
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    /** ENCHANTED_BOOK. */
    public static final Item f_42690_ = register("enchanted_book", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    /** CROSSBOW. */
    public static final Item f_42717_ = register("crossbow", new Item(new Item.Properties().m_41503_(465)));
    /** SUSPICIOUS_STEW. */
    public static final Item f_42718_ = register("suspicious_stew", new Item(new Item.Properties().m_41487_(1).m_41489_(new FoodProperties(6, 0.6F))));
    /** SPLASH_POTION. */
    public static final Item f_42736_ = register("splash_potion", new Item(new Item.Properties().m_41487_(1)));
    /** TIPPED_ARROW. */
    public static final Item f_42738_ = register("tipped_arrow", new Item(new Item.Properties()));
    /** LINGERING_POTION. */
    public static final Item f_42739_ = register("lingering_potion", new Item(new Item.Properties().m_41487_(1)));
    /** KNOWLEDGE_BOOK. */
    public static final Item f_42750_ = register("knowledge_book", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    /** DEBUG_STICK. */
    public static final Item f_42751_ = register("debug_stick", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));

    // Named by the mod only through ids (task presets and their icons).
    private static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties()));
    /**
     * A plain Item in this stub, while the game registers the ender pearl as its own throwable
     * pearl item class.
     */
    private static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().m_41487_(16)));
    /**
     * Only durability is set on a plain Item, while the game makes the diamond sword a sword item
     * that also carries attack damage and speed.
     */
    private static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().m_41503_(1561)));
    /**
     * A plain Item here, not the game's spyglass item class, so none of its zoom behaviour comes
     * with it.
     */
    private static final Item SPYGLASS = register("spyglass", new Item(new Item.Properties().m_41487_(1)));
    /**
     * No rarity is given here, while the game gives the beacon item rare rarity, so name colours
     * differ from the game.
     */
    private static final Item BEACON = register("beacon", new BlockItem(Blocks.f_50273_, new Item.Properties()));
    private static final Item LEVER = register("lever", new BlockItem(Blocks.f_50164_, new Item.Properties()));

    private static final SpawnEggItem ZOMBIE_SPAWN_EGG = register("zombie_spawn_egg",
            new SpawnEggItem(mobType(EntityType.f_20501_), 0x00AFAF, 0x799C65, new Item.Properties()));
    private static final SpawnEggItem SKELETON_SPAWN_EGG = register("skeleton_spawn_egg",
            new SpawnEggItem(mobType(EntityType.f_20524_), 0xC1C1C1, 0x494949, new Item.Properties()));
    private static final SpawnEggItem HUSK_SPAWN_EGG = register("husk_spawn_egg",
            new SpawnEggItem(mobType(EntityType.f_20458_), 0x797061, 0xE6CC94, new Item.Properties()));
    private static final SpawnEggItem PILLAGER_SPAWN_EGG = register("pillager_spawn_egg",
            new SpawnEggItem(mobType(EntityType.f_20513_), 0x532F36, 0x959B9B, new Item.Properties()));

    private Items() {
    }

    /** Host-side: loads this class so every vanilla item above is in the item registry. */
    public static void bootstrap() {
    }

    private static <T extends Item> T register(String name, T item) {
        ((MappedRegistry<Item>) BuiltInRegistries.f_257033_).register(new ResourceLocation("minecraft", name), item);
        return item;
    }

    @SuppressWarnings("unchecked")
    private static EntityType<? extends Mob> mobType(EntityType<?> type) {
        return (EntityType<? extends Mob>) type;
    }
}
