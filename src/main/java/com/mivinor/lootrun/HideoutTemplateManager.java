/*
 * Captures a selected box of the hideout dimension as a structure template, saves it to a file
 * under the config directory, and builds it around the hideout respawn point. saveSelection checks
 * the box, writes the file, then calls placeCurrentTemplate. That method reads the file back and
 * builds it unless the saved-data record already holds the same signature. The record keeps the
 * signature, origin and size of the last build, so later builds and resetToDefault clear exactly
 * that box before anything else is written. resetToDefault drops the record and the file and
 * rebuilds the default hideout.
 */
package com.mivinor.lootrun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.fml.loading.FMLPaths;

final class HideoutTemplateManager {
    private static final String TEMPLATE_FILE = "hideout_template.nbt";
    private static final String TEMPLATE_TAG = "Template";
    private static final String SPAWN_OFFSET_TAG = "SpawnOffset";
    /**
     * 256 * 1024 = 262144 blocks, so a 64x64x64 box fits exactly and 65x64x64 is refused.
     */
    private static final int MAX_TEMPLATE_BLOCKS = 256 * 1024;
    /**
     * Half-width in x and z of the box cleared around the default platform, measured from the
     * block under the respawn point.
     */
    private static final int DEFAULT_PLATFORM_RADIUS = 32;

    private HideoutTemplateManager() {
    }

    /**
     * Corners may be given in any order; min and max normalise them, so size on each axis is max -
     * min + 1 (corners 5 and 2 give size 4).
     */
    static boolean saveSelection(ServerLevel level, ServerPlayer player, BlockPos first, BlockPos second) {
        BlockPos min = min(first, second);
        BlockPos max = max(first, second);
        Vec3i size = new Vec3i(max.m_123341_() - min.m_123341_() + 1,
                max.m_123342_() - min.m_123342_() + 1,
                max.m_123343_() - min.m_123343_() + 1);
        // Multiplied as long so that very large boxes cannot wrap around int: 3000 x 384 x 3000 is
        // about 3.4 billion, which is above the int range.
        long volume = (long) size.m_123341_() * size.m_123342_() * size.m_123343_();
        if (volume > MAX_TEMPLATE_BLOCKS) {
            tell(player, "message.hideout_template.too_large", ChatFormatting.RED, volume, MAX_TEMPLATE_BLOCKS);
            return false;
        }

        // The first marker found in the box sets the spawn point; the save is refused when there
        // is none.
        BlockPos marker = findSpawnMarker(level, min, max);
        if (marker == null) {
            tell(player, "message.hideout_template.no_spawn_marker", ChatFormatting.RED);
            return false;
        }

        StructureTemplate template = new StructureTemplate();
        try {
            // The marker block is overwritten in the world before capture, so the template does
            // not contain it and only its offset is kept.
            level.m_7731_(marker, Blocks.f_50016_.m_49966_(), 2);
            template.m_163802_(level, min, size, false, Blocks.f_50454_);
            CompoundTag root = new CompoundTag();
            root.m_128365_(TEMPLATE_TAG, template.m_74618_(new CompoundTag()));
            // Offset of the marker from the box corner: min (10,64,20) and marker (13,65,22) store
            // (3,1,2).
            root.m_128365_(SPAWN_OFFSET_TAG, writePos(marker.m_121996_(min)));

            Path file = templateFile();
            Files.createDirectories(file.getParent());
            NbtIo.m_128944_(root, file.toFile());

            // Builds straight from the file just written; the new file size and modification time
            // give a new signature, so the build is not skipped as already placed.
            if (!placeCurrentTemplate(level)) {
                tell(player, "message.hideout_template.apply_failed", ChatFormatting.RED);
                return false;
            }
            // Runs only after a successful build, so other code does not keep using a hideout
            // prepared from the old layout.
            HideoutService.invalidatePreparedHideout();
            BlockPos spawn = ExtractionDimensions.hideoutRespawnPos();
            // Adding 0.5 to x and z puts the player in the centre of the spawn block rather than
            // on its corner.
            player.m_6021_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D);
            tell(player, "message.hideout_template.saved", ChatFormatting.GREEN,
                    size.m_123341_(), size.m_123342_(), size.m_123343_());
            return true;
        } catch (IOException exception) {
            LootRunMod.logError("Failed to save custom hideout template", exception);
            tell(player, "message.hideout_template.save_failed", ChatFormatting.RED, safeMessage(exception));
            return false;
        }
    }

    /**
     * Returns false when no file exists. When the file matches what is already built,
     * placeCurrentTemplate returns true without building again.
     */
    static boolean ensureCustomTemplate(ServerLevel level) {
        if (!Files.exists(templateFile())) {
            return false;
        }
        return placeCurrentTemplate(level);
    }

    /**
     * Returns 1 on success, and 0 when there is no server, no hideout level, or the file cannot be
     * deleted.
     */
    static int resetToDefault(MinecraftServer server) {
        if (server == null) {
            return 0;
        }
        ServerLevel hideout = server.m_129880_(ExtractionDimensions.HIDEOUT);
        if (hideout == null) {
            return 0;
        }

        HideoutTemplateSavedData data = HideoutTemplateSavedData.get(hideout);
        // The recorded box must be cleared before the record is reset, because afterwards its
        // origin and size are gone.
        clearRecordedTemplate(hideout, data);
        data.clearTemplate();
        try {
            Files.deleteIfExists(templateFile());
        } catch (IOException exception) {
            LootRunMod.logError("Failed to remove custom hideout template", exception);
            return 0;
        }

        // Clears the platform box before the default hideout is rebuilt, so no blocks from the
        // template are left standing there.
        clearDefaultPlatformArea(hideout);
        ExtractionDimensions.ensureHideout(hideout);
        HideoutService.invalidatePreparedHideout();
        return 1;
    }

    private static boolean placeCurrentTemplate(ServerLevel level) {
        TemplateData data = readTemplate();
        if (data == null) {
            return false;
        }

        HideoutTemplateSavedData saved = HideoutTemplateSavedData.get(level);
        // Same signature and a recorded box mean this file is already built, so the world is not
        // touched again.
        if (saved.matches(data.signature())) {
            return true;
        }

        try {
            StructureTemplate template = new StructureTemplate();
            template.m_246595_(level.m_9598_().m_255025_(Registries.f_256747_),
                    data.root().m_128469_(TEMPLATE_TAG));
            BlockPos size = new BlockPos(template.m_163801_());
            // A template with a zero or negative size on any axis is treated as a failed build.
            if (size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0) {
                return false;
            }

            BlockPos spawnOffset = readPos(data.root().m_128469_(SPAWN_OFFSET_TAG));
            // The respawn position minus the stored offset gives the origin. This puts the
            // marker's old spot at the spawn, so the player stands on the block below it.
            BlockPos origin = ExtractionDimensions.hideoutRespawnPos().m_121996_(spawnOffset);
            // Loads every chunk column under the target box before blocks are cleared or written
            // there.
            loadChunks(level, origin, size);
            // Three boxes are cleared: the box of the previous build, the default platform, and
            // the new target box. This removes whichever layout stood there before.
            clearRecordedTemplate(level, saved);
            clearDefaultPlatformArea(level);
            clearArea(level, origin, size);

            StructurePlaceSettings settings = new StructurePlaceSettings().m_74392_(true);
            template.m_230328_(level, origin, origin, settings, RandomSource.m_216327_(), 3);
            level.m_8733_(ExtractionDimensions.hideoutRespawnPos(), 0.0F);
            // Stores the signature and box so that the next call can skip the build and a later
            // reset can clear exactly this box.
            saved.markPlaced(data.signature(), origin, size);
            return true;
        } catch (Exception exception) {
            LootRunMod.logError("Failed to place custom hideout template", exception);
            return false;
        }
    }

    private static TemplateData readTemplate() {
        Path file = templateFile();
        try {
            CompoundTag root = NbtIo.m_128937_(file.toFile());
            if (!root.m_128441_(TEMPLATE_TAG) || !root.m_128441_(SPAWN_OFFSET_TAG)) {
                return null;
            }
            // Size and modification time stand in for the content, for example a 2048-byte file
            // changed at 1000 ms gives "2048:1000".
            String signature = Files.size(file) + ":" + Files.getLastModifiedTime(file).toMillis();
            return new TemplateData(root, signature);
        } catch (IOException exception) {
            LootRunMod.logError("Failed to read custom hideout template", exception);
            return null;
        }
    }

    private static void loadChunks(ServerLevel level, BlockPos origin, BlockPos size) {
        ChunkPos min = new ChunkPos(origin);
        // Only x and z matter for chunks: origin x -3 with size 20 covers blocks -3 to 16, which
        // is chunks -1 to 1.
        ChunkPos max = new ChunkPos(origin.m_7918_(size.m_123341_() - 1, 0, size.m_123343_() - 1));
        for (int chunkX = min.f_45578_; chunkX <= max.f_45578_; chunkX++) {
            for (int chunkZ = min.f_45579_; chunkZ <= max.f_45579_; chunkZ++) {
                level.m_6325_(chunkX, chunkZ);
            }
        }
    }

    private static void clearRecordedTemplate(ServerLevel level, HideoutTemplateSavedData data) {
        if (data.hasPlacedTemplate()) {
            clearArea(level, data.origin(), data.size());
        }
    }

    private static void clearDefaultPlatformArea(ServerLevel level) {
        // The box runs from the floor block up 3 layers, 65 x 4 x 65 = 16900 blocks.
        BlockPos spawnFloor = ExtractionDimensions.hideoutRespawnPos().m_7495_();
        BlockPos min = spawnFloor.m_7918_(-DEFAULT_PLATFORM_RADIUS, 0, -DEFAULT_PLATFORM_RADIUS);
        BlockPos max = spawnFloor.m_7918_(DEFAULT_PLATFORM_RADIUS, 3, DEFAULT_PLATFORM_RADIUS);
        clearArea(level, min, new BlockPos(
                max.m_123341_() - min.m_123341_() + 1,
                max.m_123342_() - min.m_123342_() + 1,
                max.m_123343_() - min.m_123343_() + 1));
    }

    private static void clearArea(ServerLevel level, BlockPos origin, BlockPos size) {
        // Max is inclusive, so a size of 1 on each axis clears only the origin block.
        BlockPos max = origin.m_7918_(size.m_123341_() - 1, size.m_123342_() - 1, size.m_123343_() - 1);
        for (BlockPos pos : BlockPos.m_121940_(origin, max)) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        }
    }

    private static BlockPos findSpawnMarker(ServerLevel level, BlockPos min, BlockPos max) {
        for (BlockPos pos : BlockPos.m_121940_(min, max)) {
            if (level.m_8055_(pos).m_60713_(LootRunBlocks.HIDEOUT_SPAWN_MARKER.get())) {
                return pos.m_7949_();
            }
        }
        return null;
    }

    private static Path templateFile() {
        return FMLPaths.CONFIGDIR.get().resolve("lootrun").resolve(TEMPLATE_FILE);
    }

    private static BlockPos min(BlockPos first, BlockPos second) {
        return new BlockPos(Math.min(first.m_123341_(), second.m_123341_()),
                Math.min(first.m_123342_(), second.m_123342_()),
                Math.min(first.m_123343_(), second.m_123343_()));
    }

    private static BlockPos max(BlockPos first, BlockPos second) {
        return new BlockPos(Math.max(first.m_123341_(), second.m_123341_()),
                Math.max(first.m_123342_(), second.m_123342_()),
                Math.max(first.m_123343_(), second.m_123343_()));
    }

    private static CompoundTag writePos(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("X", pos.m_123341_());
        tag.m_128405_("Y", pos.m_123342_());
        tag.m_128405_("Z", pos.m_123343_());
        return tag;
    }

    private static BlockPos readPos(CompoundTag tag) {
        return new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
    }

    private static void tell(ServerPlayer player, String key, ChatFormatting color, Object... args) {
        player.m_5661_(Text.tr(Text.key(key), args).m_6881_().m_130940_(color), false);
    }

    private static String safeMessage(Exception exception) {
        // Falls back to the exception's class name when it has no message, so the chat text is
        // never empty.
        return exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
    }

    /**
     * Holds the parsed file root together with the signature taken from the file's size and
     * modification time.
     */
    private record TemplateData(CompoundTag root, String signature) {
    }
}
