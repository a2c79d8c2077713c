package com.mivinor.lootrun;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.ChunkPos;

/**
 * What every participant of one raid (session, map and difficulty) shares: where they arrive,
 * the zone, the extraction points and the progress of preparing them. RaidSharedStateSavedData
 * keeps one per key; callers read and write the fields directly and mark that data dirty.
 *
 * <p>Only the results and the extraction preparation are saved. The arrival candidates and the
 * chunk queues are work lists that are rebuilt from their keys on the next call, and the chunk
 * tickets they track do not survive a restart anyway. The extraction points are not saved either:
 * the server stop clears every raider's points and carpets, so after a restart they are built
 * again (generated maps after entry, custom maps at login) and shared once more.
 */
final class SharedRaidState {
    /**
     * These names are the saved format: renaming one makes existing saves lose that value on load.
     */
    private static final String ARRIVAL_ANCHOR_TAG = "ArrivalAnchor";
    private static final String ARRIVAL_TAG = "Arrival";
    private static final String ZONE_CENTER_TAG = "ZoneCenter";
    private static final String ZONE_SPAWN_TAG = "ZoneSpawn";
    private static final String ZONE_DIFFICULTY_TAG = "ZoneDifficulty";
    private static final String DIFFICULTY_TAG = "Difficulty";
    private static final String MAP_CENTER_X_TAG = "MapCenterX";
    private static final String MAP_CENTER_Z_TAG = "MapCenterZ";
    private static final String LOOT_CHESTS_READY_TAG = "LootChestsReady";
    private static final String GUARD_ROLLS_TAG = "ExtractionGuardRolls";
    private static final String PREP_STARTED_TAG = "ExtractionPrepStarted";
    private static final String PREP_KEY_TAG = "ExtractionPrepKey";
    private static final String PREP_PHASE_TAG = "ExtractionPrepPhase";
    private static final String PREP_CURSOR_TAG = "ExtractionPrepCursor";
    private static final String PREP_ANGLE_TAG = "ExtractionPrepStartAngle";

    BlockPos arrivalAnchor;
    BlockPos arrival;
    RaidZone zone;
    // Until the zone or the extraction stage sets it, arrival search uses the same default
    // difficulty that ArrivalResolver assumes without shared state.
    int difficulty = RaidDifficultyMath.DEFAULT_DIFFICULTY;
    int mapCenterX;
    int mapCenterZ;
    boolean lootChestsReady;

    List<GameData.ExtractionPoint> extractionPoints = new ArrayList<>();
    boolean extractionPointsReady;
    // Keys of extraction points whose guard chance was already rolled, so a point rolls once for
    // the whole raid.
    final Set<String> extractionGuardRolls = new LinkedHashSet<>();

    final List<BlockPos> arrivalCandidates = new ArrayList<>();
    int arrivalCandidateCursor;
    boolean arrivalCandidatesPrepared;

    final List<ChunkPos> arrivalChunkQueue = new ArrayList<>();
    int arrivalChunkCursor;
    String arrivalChunkQueueKey = "";

    final List<ChunkPos> extractionChunkQueue = new ArrayList<>();
    int extractionChunkCursor;
    String extractionChunkQueueKey = "";

    boolean extractionPrepStarted;
    String extractionPrepKey = "";
    int extractionPrepPhase;
    int extractionPrepCursor;
    double extractionPrepStartAngle;

    SharedRaidState() {
    }

    /**
     * The zone also fixes the difficulty and map centre, so extraction points built later are
     * measured against the same centre the zone uses.
     */
    void setZone(RaidZone zone) {
        // Passing null clears the zone but keeps the difficulty and centre it had set.
        this.zone = zone;
        if (zone != null) {
            difficulty = zone.difficulty();
            mapCenterX = zone.centerX();
            mapCenterZ = zone.centerZ();
        }
    }

    void resetArrivalCandidates() {
        arrivalCandidates.clear();
        arrivalCandidateCursor = 0;
        arrivalCandidatesPrepared = false;
    }

    /**
     * Emptied here, the queue is rebuilt from its key on the next call that needs it.
     */
    void resetArrivalChunkQueue() {
        arrivalChunkQueue.clear();
        arrivalChunkCursor = 0;
        arrivalChunkQueueKey = "";
    }

    void resetExtractionChunkQueue() {
        extractionChunkQueue.clear();
        extractionChunkCursor = 0;
        extractionChunkQueueKey = "";
    }

    /**
     * Starts over at phase 0 under the given key; the start angle turns the ring of first
     * candidates so that raids do not all place their points in the same directions.
     */
    void startExtractionPreparation(String key, double startAngle) {
        extractionPrepStarted = true;
        // A null key is stored as an empty one, so the field is never null.
        extractionPrepKey = key == null ? "" : key;
        extractionPrepPhase = 0;
        extractionPrepCursor = 0;
        extractionPrepStartAngle = startAngle;
    }

    void resetExtractionPreparation() {
        extractionPrepStarted = false;
        extractionPrepKey = "";
        extractionPrepPhase = 0;
        extractionPrepCursor = 0;
        extractionPrepStartAngle = 0.0;
    }

    /**
     * The returned state has empty work lists and nothing prepared, so those are rebuilt on first
     * use.
     */
    static SharedRaidState load(CompoundTag tag) {
        SharedRaidState state = new SharedRaidState();
        state.arrivalAnchor = readPos(tag, ARRIVAL_ANCHOR_TAG);
        state.arrival = readPos(tag, ARRIVAL_TAG);
        // Without the key, the default difficulty the field starts with stays.
        if (tag.m_128441_(DIFFICULTY_TAG)) {
            state.difficulty = tag.m_128451_(DIFFICULTY_TAG);
        }
        state.mapCenterX = tag.m_128451_(MAP_CENTER_X_TAG);
        state.mapCenterZ = tag.m_128451_(MAP_CENTER_Z_TAG);
        BlockPos zoneCenter = readPos(tag, ZONE_CENTER_TAG);
        // Only a saved centre restores a zone; a spawn that was not saved comes back null.
        if (zoneCenter != null) {
            // The profile is fixed per difficulty, so the difficulty is all that is stored of it.
            // The field is set directly so the saved centre and difficulty stay as they were.
            state.zone = new RaidZone(zoneCenter, readPos(tag, ZONE_SPAWN_TAG),
                    RaidProfile.forDifficulty(tag.m_128451_(ZONE_DIFFICULTY_TAG)));
        }
        state.lootChestsReady = tag.m_128471_(LOOT_CHESTS_READY_TAG);
        // Type 8 is the string tag id.
        ListTag rolls = tag.m_128437_(GUARD_ROLLS_TAG, 8);
        for (int i = 0; i < rolls.size(); i++) {
            // A key listed twice in the tag is held once.
            state.extractionGuardRolls.add(rolls.m_128778_(i));
        }
        state.extractionPrepStarted = tag.m_128471_(PREP_STARTED_TAG);
        state.extractionPrepKey = tag.m_128461_(PREP_KEY_TAG);
        state.extractionPrepPhase = tag.m_128451_(PREP_PHASE_TAG);
        state.extractionPrepCursor = tag.m_128451_(PREP_CURSOR_TAG);
        state.extractionPrepStartAngle = Double.longBitsToDouble(tag.m_128454_(PREP_ANGLE_TAG));
        return state;
    }

    /**
     * extractionPointsReady is not written either, so a loaded state starts with it false and the
     * points are built again.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        writePos(tag, ARRIVAL_ANCHOR_TAG, arrivalAnchor);
        writePos(tag, ARRIVAL_TAG, arrival);
        tag.m_128405_(DIFFICULTY_TAG, difficulty);
        tag.m_128405_(MAP_CENTER_X_TAG, mapCenterX);
        tag.m_128405_(MAP_CENTER_Z_TAG, mapCenterZ);
        // Without a zone none of the three zone keys is written, so load leaves the zone null.
        if (zone != null) {
            writePos(tag, ZONE_CENTER_TAG, zone.center());
            writePos(tag, ZONE_SPAWN_TAG, zone.spawn());
            tag.m_128405_(ZONE_DIFFICULTY_TAG, zone.difficulty());
        }
        tag.m_128379_(LOOT_CHESTS_READY_TAG, lootChestsReady);
        ListTag rolls = new ListTag();
        for (String roll : extractionGuardRolls) {
            rolls.add(StringTag.m_129297_(roll));
        }
        tag.m_128365_(GUARD_ROLLS_TAG, rolls);
        tag.m_128379_(PREP_STARTED_TAG, extractionPrepStarted);
        tag.m_128359_(PREP_KEY_TAG, extractionPrepKey == null ? "" : extractionPrepKey);
        tag.m_128405_(PREP_PHASE_TAG, extractionPrepPhase);
        tag.m_128405_(PREP_CURSOR_TAG, extractionPrepCursor);
        // Stored as its bits so the angle comes back exactly and the ring resumes where it was.
        tag.m_128356_(PREP_ANGLE_TAG, Double.doubleToLongBits(extractionPrepStartAngle));
        return tag;
    }

    private static BlockPos readPos(CompoundTag tag, String key) {
        // Type 4 is the long tag id; a missing position stays null.
        return tag.m_128425_(key, 4) ? BlockPos.m_122022_(tag.m_128454_(key)) : null;
    }

    /**
     * A null position writes no key, and readPos turns the missing key back into null.
     */
    private static void writePos(CompoundTag tag, String key, BlockPos pos) {
        if (pos != null) {
            tag.m_128356_(key, pos.m_121878_());
        }
    }
}
