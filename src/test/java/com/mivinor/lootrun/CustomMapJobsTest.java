/*
 * Drives a running test server through TestHost to check custom map import, the map management
 * commands, the map editor with its tools and pickers, and the putting back of raid changes. The
 * maps most tests share are imported once in the setup and the server is restarted so that their
 * levels exist. Each test then sends chat commands, clicks, key presses and ticks as text lines
 * and checks the captured chat, overlay and screen lines together with the server state. The
 * server, the maps and the players are shared across tests, so many tests first send a player to
 * the hideout to start from a known place. The teardown deletes every map whose source folder
 * starts with "Cmj", removes those import folders and the datapack, and restarts once more.
 */
package com.mivinor.lootrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Custom maps: import, management, the editor and its tools, and the restoration after a raid. A map
 * imported while the server runs gets its level at the next start, so the maps these tests share are
 * imported once and the world is opened again.
 */
class CustomMapJobsTest {
    /** Where a quick import of a world with one region file (r.0.0) puts the arrival: that region's centre. */
    private static final BlockPos ARRIVAL = new BlockPos(256, 64, 256);

    @BeforeAll
    static void importSharedMaps() throws IOException {
        // The player joined with the ":op" suffix issues the operator commands below. The other
        // player is the one whose management and editor commands are refused or queued.
        TestHost.get().join("Cartographer:op");
        TestHost.get().join("Drifter");
        writeWorld("CmjHarbor");
        writeWorld("CmjQuarry");
        writeWorld("CmjYard");
        // A small datapack adds the loot table cmj:chests/harbor_crate, which the loot chest
        // picker lists as "Harbor Crate" in the editor tools test.
        Path crates = worldFolder().resolve("datapacks").resolve("cmj_crates");
        Files.createDirectories(crates.resolve("data/cmj/loot_tables/chests"));
        Files.writeString(crates.resolve("pack.mcmeta"), "{\"pack\": {\"pack_format\": 15, \"description\": \"crates\"}}");
        Files.writeString(crates.resolve("data/cmj/loot_tables/chests/harbor_crate.json"),
                "{\"pools\": [{\"rolls\": 1, \"entries\": [{\"type\": \"minecraft:item\", \"name\": \"minecraft:stone\"}]}]}");
        // The restart is needed because a map imported while the server runs only gets its level
        // at the next start.
        TestHost.run("Cartographer /lootrun map import CmjHarbor", "Cartographer /lootrun map import CmjQuarry",
                "Cartographer /lootrun map import CmjYard", "restart");
        // The yard map gets one extraction point directly, before any test raids or edits it.
        CustomMapManager.addExtractionPoint(server(), "cmjyard", new BlockPos(300, 64, 300));
    }

    /** The maps go again (deleting a map whose level is loaded finishes at the next start), with their source folders. */
    @AfterAll
    static void deleteTheMaps() throws IOException {
        for (CustomMapManager.SlotInfo map : CustomMapManager.maps(server())) {
            if (map.sourceFolder().startsWith("Cmj")) {
                // Every map imported from a "Cmj" folder is deleted, including the ones single
                // tests import under ids such as cmj_deep_cove_2.
                CustomMapManager.deleteMap(server(), map.id());
            }
        }
        try (Stream<Path> folders = Files.list(importsFolder())) {
            // The source folders are removed too, so a later run does not take them in again when
            // the server starts.
            for (Path folder : folders.filter(path -> path.getFileName().toString().startsWith("Cmj")).toList()) {
                deleteTree(folder);
            }
        }
        deleteTree(worldFolder().resolve("datapacks").resolve("cmj_crates"));
        // This restart completes the deletion of maps whose levels were loaded; the assertion
        // below then finds none of them left.
        TestHost.run("restart");
        assertTrue(CustomMapManager.maps(server()).stream().noneMatch(map -> map.sourceFolder().startsWith("Cmj")));
    }

    // Job: /lootrun map import <source> [op], and the imports folder taken in when the server starts.
    @Test
    void importedWorldFolderBecomesAMapLevelAtTheNextStart() throws IOException {
        writeWorld("CmjDocks");
        // The edit command right after the import must be refused with the restart message, since
        // the map has no level yet.
        String imported = TestHost.run("Cartographer /lootrun map import CmjDocks", "Cartographer /gamemode creative",
                "Cartographer /lootrun map edit cmjdocks");
        assertTrue(imported.contains("[chat Cartographer] Map imported: CmjDocks"), imported);
        assertTrue(imported.contains("[chat Cartographer] This map needs a server restart before it can be used."), imported);
        assertNull(server().m_129880_(mapLevel("cmjdocks")));

        // Written only after the import and before the restart, so this folder is taken in by the
        // start itself. The map it yields is still flagged restartRequired, because its level only
        // comes at the start after that.
        writeWorld("CmjCove");
        TestHost.run("restart");
        ServerLevel docks = server().m_129880_(mapLevel("cmjdocks"));
        assertNotNull(docks);
        // The new level's minimum build height is -64 and its height limit is 2032.
        assertEquals(-64, docks.m_141937_());
        assertEquals(2032, docks.m_151558_());
        assertTrue(CustomMapManager.maps(server()).stream().anyMatch(map -> map.id().equals("cmjcove") && map.restartRequired()));

        // After the restart the same edit command works, which shows that the map became usable.
        String edit = TestHost.run("Cartographer /lootrun map edit cmjdocks", "Cartographer /lootrun map edit exit");
        assertTrue(edit.contains("[chat Cartographer] Map editing started."), edit);
        assertTrue(edit.contains("[chat Cartographer] Map editing finished."), edit);
    }

    @Test
    void aWorldInAChildFolderIsImportedWithItsRegions() throws IOException {
        // The world sits one folder down, in CmjNest/Inner; importing CmjNest still finds it and
        // copies its region file under the map's dimension folder.
        writeWorld("CmjNest/Inner");
        String out = TestHost.run("Cartographer /lootrun map import CmjNest");
        assertTrue(out.contains("[chat Cartographer] Map imported: CmjNest"), out);
        assertTrue(Files.exists(worldFolder().resolve("dimensions/lootrun/map_cmjnest/region/r.0.0.mca")));
    }

    @Test
    void importRefusesMissingOrUnsafeFoldersAndPlayersWithoutPermission() throws IOException {
        // The empty folder has no level.dat, so it is reported as not found, just like a name with
        // no folder at all.
        Files.createDirectories(importsFolder().resolve("CmjEmpty"));
        // ".." would point outside the imports folder and is refused as not a valid map folder. A
        // player without operator rights cannot see the import command, so it fails as unknown.
        String out = TestHost.run("Cartographer /lootrun map import CmjNowhere", "Cartographer /lootrun map import ..",
                "Cartographer /lootrun map import CmjEmpty", "Drifter /lootrun map import CmjHarbor");
        assertTrue(out.contains("[chat Cartographer] No map folder found at CmjNowhere."), out);
        assertTrue(out.contains("[chat Cartographer] That is not a valid map folder."), out);
        assertTrue(out.contains("[chat Cartographer] No map folder found at CmjEmpty."), out);
        assertTrue(out.contains("[chat Drifter] Unknown or incomplete command"), out);
    }

    @Test
    void importIdComesFromTheFolderNameAndNeverReusesATakenId() throws IOException {
        // The map id comes from the folder name: "Cmj Deep-Cove!" turns into cmj_deep_cove,
        // according to the assertions. Importing the same folder a second time yields
        // cmj_deep_cove_2 rather than reusing the taken id.
        writeWorld("Cmj Deep-Cove!");
        CustomMapManager.Result first = CustomMapManager.importMap(server(), "Cmj Deep-Cove!");
        CustomMapManager.Result second = CustomMapManager.importMap(server(), "Cmj Deep-Cove!");
        assertTrue(first.success() && second.success());
        assertNotNull(CustomMapManager.dimension(server(), "cmj_deep_cove"));
        assertEquals("lootrun:map_cmj_deep_cove_2", CustomMapManager.dimension(server(), "cmj_deep_cove_2").m_135782_().toString());
        // Each imported map also gets a dimension JSON file in the lootrun_custom_maps datapack,
        // named map_<id>.json.
        assertTrue(Files.isRegularFile(worldFolder().resolve("datapacks/lootrun_custom_maps/data/lootrun/dimension/map_cmj_deep_cove.json")));
    }

    // Job: /lootrun map delete|reset|admin_reset|rename [op] and map player_reset <id>.
    @Test
    void mapsAreRenamedResetAndDeleted() {
        // The commands run in this order: rename, reset, a player reset by the non-operator, a
        // full reset from source, then delete. The quarry map is not used by any other test, so
        // deleting it here is harmless.
        String out = TestHost.run("Cartographer /lootrun map rename cmjquarry Stone Quarry",
                "Cartographer /lootrun map reset cmjquarry", "Drifter /lootrun map player_reset cmjquarry",
                "Cartographer /lootrun map admin_reset cmjquarry", "Cartographer /lootrun map delete cmjquarry");
        assertTrue(out.contains("[chat Cartographer] Map renamed to Stone Quarry."), out);
        assertTrue(out.contains("[chat Cartographer] Map reset."), out);
        assertTrue(out.contains("[chat Drifter] Map reset."), out);
        assertTrue(out.contains("[chat Cartographer] Map fully reset from its source."), out);
        // The quarry's level is loaded, so the delete is only scheduled; until the next start the
        // map is just no longer enabled.
        assertTrue(out.contains("[chat Cartographer] The map will be deleted once its world is unloaded."), out);
        assertTrue(CustomMapManager.maps(server()).stream().noneMatch(map -> map.id().equals("cmjquarry") && map.enabled()));
    }

    @Test
    void manageCommandsCheckNamesMapsAndPermission() {
        // Each line must fail in its own way: a name too long, an unknown map for rename and
        // reset, and a delete by the non-operator, which that player cannot see.
        String out = TestHost.run("Cartographer /lootrun map rename cmjharbor A name much longer than thirty two letters",
                "Cartographer /lootrun map rename cmjnowhere Somewhere", "Cartographer /lootrun map reset cmjnowhere",
                "Drifter /lootrun map player_reset cmjnowhere", "Drifter /lootrun map delete cmjharbor");
        assertTrue(out.contains("[chat Cartographer] That map name is not valid."), out);
        assertTrue(out.contains("[chat Cartographer] Map not found."), out);
        assertTrue(out.contains("[chat Drifter] You don't have permission to manage maps."), out);
        assertTrue(out.contains("[chat Drifter] Unknown or incomplete command"), out);
        // The refused delete left the harbor map in place for the tests that follow.
        assertNotNull(CustomMapManager.dimension(server(), "cmjharbor"));
    }

    @Test
    void deletingAMapWithoutALevelRemovesItsFilesAtOnce() throws IOException {
        writeWorld("CmjShoal");
        // No restart follows this import, so the map has no loaded level and its files can be
        // removed at once.
        TestHost.run("Cartographer /lootrun map import CmjShoal");
        String out = TestHost.run("Cartographer /lootrun map delete cmjshoal");
        assertTrue(out.contains("[chat Cartographer] Map deleted."), out);
        assertNull(CustomMapManager.dimension(server(), "cmjshoal"));
        assertFalse(Files.exists(worldFolder().resolve("dimensions/lootrun/map_cmjshoal")));
    }

    @Test
    void resetWaitsWhileSomeoneIsInTheMapAndAdminResetClearsThePoints() throws IOException {
        writeWorld("CmjReef");
        TestHost.run("Cartographer /lootrun map import CmjReef");
        // The point is added straight through the manager so that the admin reset has something to
        // clear.
        CustomMapManager.addExtractionPoint(server(), "cmjreef", new BlockPos(1, 64, 1));
        TestHost.run("Cartographer /lootrun map admin_reset cmjreef");
        assertTrue(CustomMapManager.extractionPoints(server(), mapLevel("cmjreef")).isEmpty());

        ServerPlayer cartographer = TestHost.get().player("Cartographer");
        // The operator is moved into the harbor level, so the map is not empty and the player
        // reset has to be queued.
        cartographer.m_8999_(server().m_129880_(mapLevel("cmjharbor")), 256.5D, 64.0D, 256.5D, 0.0F, 0.0F);
        String queued = TestHost.run("Drifter /lootrun map player_reset cmjharbor");
        assertTrue(queued.contains("[chat Drifter] Map reset queued; it runs when the map is empty."), queued);
        // This sends the operator back to the hideout, which lets the queued reset run and gives
        // the next tests a known start.
        TestHost.run("Cartographer /lootrun hideout");
    }

    // Job: /lootrun map edit <id> and map edit exit [op, creative].
    @Test
    void editorTakesTheAuthorIntoTheMapWithItsToolsAndBack() {
        ServerPlayer cartographer = TestHost.get().player("Cartographer");
        TestHost.run("Cartographer /lootrun hideout", "Cartographer /gamemode creative");
        // Three of an item go into slot 5 before editing; after the exit that stack must be back,
        // which shows the inventory was swapped out and then restored.
        cartographer.m_150109_().m_6836_(5, new ItemStack(Items.f_42009_, 3));

        String start = TestHost.run("Cartographer /lootrun map edit cmjharbor");
        assertTrue(start.contains("[chat Cartographer] Map editing started."), start);
        assertEquals(mapLevel("cmjharbor"), cartographer.m_9236_().m_46472_());
        // The author arrives at the map's arrival anchor, or beside it when a marker stands there.
        BlockPos at = cartographer.m_20183_();
        // The author may stand up to one block away on either horizontal axis, but always at the
        // anchor's height.
        assertTrue(Math.abs(at.m_123341_() - ARRIVAL.m_123341_()) <= 1 && Math.abs(at.m_123343_() - ARRIVAL.m_123343_()) <= 1
                && at.m_123342_() == ARRIVAL.m_123342_(), at.toString());
        // The editor hands out its tools in fixed hotbar slots: the extraction marker tool in slot
        // 0 and the exit tool in slot 8.
        assertEquals(LootRunItems.CUSTOM_MAP_EXTRACTION_MARKER_TOOL.get(), cartographer.m_150109_().m_8020_(0).m_41720_());
        assertEquals(LootRunItems.CUSTOM_MAP_EXIT_TOOL.get(), cartographer.m_150109_().m_8020_(8).m_41720_());

        String exit = TestHost.run("Cartographer /lootrun map edit exit");
        assertTrue(exit.contains("[chat Cartographer] Map editing finished."), exit);
        assertEquals(ExtractionDimensions.HIDEOUT, cartographer.m_9236_().m_46472_());
        assertEquals(3, cartographer.m_150109_().m_8020_(5).m_41613_());
        // Leaving the editor keeps creative mode, which the operator had set before starting.
        assertEquals(GameType.CREATIVE, cartographer.f_8941_.m_9290_());
    }

    @Test
    void editorNeedsCreativeAnOperatorAKnownMapAndOneEditAtATime() {
        String out = TestHost.run("Cartographer /lootrun hideout", "Cartographer /gamemode survival",
                "Cartographer /lootrun map edit cmjharbor", "Cartographer /gamemode creative",
                "Cartographer /lootrun map edit cmjnowhere", "Drifter /lootrun map edit cmjharbor",
                "Cartographer /lootrun map edit exit");
        // Split with limit -1 keeps trailing empty pieces, so a message that occurs twice yields
        // three pieces, and three minus one is two. The two refused edits among these lines are
        // each expected to report that restart message.
        assertEquals(2, out.split("This map needs a server restart before it can be used.", -1).length - 1, out);
        assertTrue(out.contains("[chat Drifter] Unknown or incomplete command"), out);
        // Since none of the edit attempts started, the exit command must not report that editing
        // finished.
        assertFalse(out.contains("Map editing finished."), out);

        // Starting a second edit while one is still open is refused, and the single exit then ends
        // the first edit.
        String twice = TestHost.run("Cartographer /lootrun map edit cmjharbor", "Cartographer /lootrun map edit cmjyard",
                "Cartographer /lootrun map edit exit");
        assertTrue(twice.contains("[chat Cartographer] This map needs a server restart before it can be used."), twice);
        assertTrue(twice.contains("[chat Cartographer] Map editing finished."), twice);
    }

    @Test
    void mapSelectScreenEditButtonStartsTheEditor() {
        ServerPlayer alice = TestHost.get().player("Alice");
        TestHost.run("Alice /lootrun hideout", "Alice /gamemode creative");
        // Renaming first gives the map a known label, "A Harbor", for the screen click that
        // follows.
        String screen = TestHost.run("Alice /lootrun map rename cmjharbor A Harbor", "click Library", "click Edit Mode",
                "click A Harbor", "click Edit Map");
        assertTrue(screen.contains("[chat Alice] Map editing started."), screen);
        assertEquals(mapLevel("cmjharbor"), alice.m_9236_().m_46472_());

        TestHost.run("Alice /lootrun map edit exit", "Alice /gamemode survival");
        // The loading screen the editor opened closes once the client world has stayed ready for a moment.
        String after = TestHost.until(out -> out.contains("[screen none]"), "tick 1", "screen");
        assertTrue(after.contains("[screen none]"), after);
        assertEquals(ExtractionDimensions.HIDEOUT, alice.m_9236_().m_46472_());
        // The screen remembers edit mode; it is switched back for whoever opens the terminal next.
        String normal = TestHost.run("Alice /lootrun map rename cmjharbor A Harbor", "click Normal Mode", "key escape");
        assertTrue(normal.contains("[screen none]"), normal);
    }

    // Job: the editor tools: extraction and spawn markers, loot chest (+ table picker), task point (+ type picker), exit.
    @Test
    void editorToolsMarkTheMapAndThePickersChooseTableAndType() throws IOException {
        ServerPlayer alice = TestHost.get().player("Alice");
        TestHost.run("Alice /lootrun hideout", "Alice /gamemode creative", "Alice /lootrun map edit cmjharbor");
        ServerLevel harbor = server().m_129880_(mapLevel("cmjharbor"));

        // A click on the block at y 63 places the point on top of it, at y 64. There the
        // extraction marker block is checked below.
        String markers = TestHost.run("Alice hotbar 0", "Alice click-block 258 63 256", "Alice hotbar 1",
                "Alice click-block 254 63 256");
        assertTrue(markers.contains("[overlay Alice] Extraction point added (1 total)."), markers);
        assertTrue(markers.contains("[overlay Alice] Spawn point added (1 total)."), markers);
        assertTrue(harbor.m_8055_(new BlockPos(258, 64, 256)).m_60713_(LootRunBlocks.EXTRACTION_MARKER.get()));

        // With the loot chest tool in slot 2, the first click adds the chest. The sneaking click
        // on the chest's own block then opens the table picker, where "Harbor Crate" from the test
        // datapack is chosen.
        String chest = TestHost.run("Alice hotbar 2", "Alice click-block 256 63 258", "Alice sneak",
                "Alice click-block 256 64 258", "Alice sneak off", "click Harbor Crate");
        assertTrue(chest.contains("[overlay Alice] Loot chest added (1 total)."), chest);
        // The tool's preset is the default one, written to the presets file for the admin to edit.
        assertTrue(Files.readString(LootRunConfigPaths.mapLootChestsPath()).contains("minecraft:chests/simple_dungeon"));
        assertTrue(chest.contains("[overlay Alice] Loot table selected: cmj:chests/harbor_crate"), chest);
        assertEquals("cmj:chests/harbor_crate", CustomMapManager.lootTableAt(server(), "cmjharbor", new BlockPos(256, 64, 258)));

        // The task point tool sits in slot 7; its click opens the type picker, and picking Hunt
        // stores the type as "type_hunt".
        String task = TestHost.run("Alice hotbar 7", "Alice click-block 255 63 255", "screen", "click Hunt");
        assertTrue(task.contains("[screen TaskPointTypePickerScreen] Task Point Type | Squad | Hunt"), task);
        assertEquals("type_hunt", CustomMapManager.taskPointTypeAt(server(), "cmjharbor", new BlockPos(255, 64, 255)));

        // Using the exit tool from slot 8 leaves the editor just like the exit command.
        String exit = TestHost.run("Alice hotbar 8", "Alice use", "Alice /gamemode survival", "screen");
        assertTrue(exit.contains("[chat Alice] Map editing finished."), exit);
        assertTrue(exit.contains("[screen none]"), exit);
        assertEquals(ExtractionDimensions.HIDEOUT, alice.m_9236_().m_46472_());
        // Markers are taken out of the map when editing ends; the points stay in the map's data.
        assertTrue(harbor.m_8055_(new BlockPos(258, 64, 256)).m_60795_());
        // The marker block has gone, while the one extraction point stays stored for the map.
        assertEquals(1, CustomMapManager.extractionPoints(server(), mapLevel("cmjharbor")).size());
    }

    @Test
    void markerToolsToggleTheirPointAndRefuseSidesAndOutsideTheEditor() {
        ServerPlayer cartographer = TestHost.get().player("Cartographer");
        TestHost.run("Cartographer /lootrun hideout", "Cartographer /gamemode creative", "Cartographer /lootrun map edit cmjyard");
        // The second click hits the marker that the first click placed at y 64, so the same spawn
        // point is removed again.
        String toggled = TestHost.run("Cartographer hotbar 1", "Cartographer click-block 260 63 260",
                "Cartographer click-block 260 64 260");
        assertTrue(toggled.contains("[overlay Cartographer] Spawn point added (1 total)."), toggled);
        assertTrue(toggled.contains("[overlay Cartographer] Spawn point removed (0 left)."), toggled);

        ItemStack spawnTool = cartographer.m_150109_().m_8020_(1).m_41777_();
        TestHost.run("Cartographer /lootrun map edit exit");
        // A copy of the spawn tool is put back into the selected hotbar slot after leaving, to
        // show the tool does nothing outside the editor.
        cartographer.m_150109_().m_6836_(cartographer.m_150109_().f_35977_, spawnTool);
        String outside = TestHost.run("Cartographer click-block 2 63 2");
        assertFalse(outside.contains("Spawn point added"), outside);
        // Clearing the inventory keeps the stray tool from reaching later tests.
        cartographer.m_150109_().m_6211_();
    }

    // Job: a raid's changes to a custom map are recorded and put back once the map is empty.
    @Test
    void raidChangesToTheMapAreRestoredOnceEveryoneLeft() {
        ServerPlayer drifter = TestHost.get().player("Drifter");
        // The 200 ticks give the raid time to bring the raider into the yard map before the
        // assertions run.
        TestHost.run("Drifter /lootrun hideout", "tick 40", "Drifter /lootrun raid lootrun:map_cmjyard 0 day", "tick 200");
        assertEquals(mapLevel("cmjyard"), drifter.m_9236_().m_46472_());
        ServerLevel yard = drifter.m_284548_();
        // One block of floor beside the raider is broken, and a chest is placed one block to the
        // other side.
        BlockPos floor = drifter.m_20183_().m_7918_(1, -1, 0);
        BlockPos placed = drifter.m_20183_().m_7918_(-1, 0, 0);

        drifter.m_150109_().m_6836_(drifter.m_150109_().f_35977_, new ItemStack(Items.f_42009_));
        TestHost.run("Drifter break " + floor.m_123341_() + " " + floor.m_123342_() + " " + floor.m_123343_(),
                "Drifter click-block " + placed.m_123341_() + " 63 " + placed.m_123343_());
        assertTrue(yard.m_8055_(floor).m_60795_());
        assertTrue(yard.m_8055_(placed).m_60713_(Blocks.f_50087_));

        TestHost.run("Drifter /lootrun hideout", "tick 5");
        assertTrue(yard.m_8055_(floor).m_60795_(), "nothing is restored while the raider is still in the map");
        // Each tick restores what fits in a few milliseconds.
        TestHost.run("Drifter /lootrun hideout", "tick 20");
        // The broken floor block comes back as stone and the placed chest is gone.
        assertTrue(yard.m_8055_(floor).m_60713_(Blocks.f_50069_));
        assertTrue(yard.m_8055_(placed).m_60795_());
    }

    @Test
    void journalKeepsTheFirstStateOfABlockAndRecordsOnlyCustomMapsBeingRaided() {
        ServerLevel harbor = server().m_129880_(mapLevel("cmjharbor"));
        ServerLevel overworld = server().m_129783_();
        BlockPos pos = new BlockPos(40, 64, 40);
        assertFalse(CustomMapRuntime.isRecording(harbor));
        assertFalse(CustomMapRuntime.isRecording(overworld));

        CustomMapRuntime.begin(harbor);
        // The overworld is not a custom map, so begin leaves it unrecorded while the harbor starts
        // recording.
        CustomMapRuntime.begin(overworld);
        assertTrue(CustomMapRuntime.isRecording(harbor));
        assertFalse(CustomMapRuntime.isRecording(overworld));
        CustomMapRuntime.record(harbor, pos);
        harbor.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
        // The second record of the same position must not overwrite the first saved state, which
        // is air, so the restore has to go back to air rather than stone.
        CustomMapRuntime.record(harbor, pos);
        harbor.m_7731_(pos, Blocks.f_50087_.m_49966_(), 3);

        CustomMapRuntime.tick(server());
        assertTrue(harbor.m_8055_(pos).m_60713_(Blocks.f_50087_), "without a reset request nothing is restored");
        CustomMapRuntime.requestReset(server(), mapLevel("cmjharbor"));
        // Up to 20 ticks are allowed; the loop stops as soon as the harbor is no longer recording,
        // which marks the restore as done.
        for (int tick = 0; tick < 20 && CustomMapRuntime.isRecording(harbor); tick++) {
            CustomMapRuntime.tick(server());
        }
        assertTrue(harbor.m_8055_(pos).m_60795_());
        assertFalse(CustomMapRuntime.isRecording(harbor));
    }

    private static void deleteTree(Path root) throws IOException {
        try (Stream<Path> paths = Files.walk(root)) {
            // The reverse path order visits children before their parent folders, so each
            // directory is already empty when it is deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }

    private static MinecraftServer server() {
        return TestHost.get().server();
    }

    private static ResourceKey<Level> mapLevel(String id) {
        // Custom map levels are keyed "lootrun:map_<id>", the same form the dimension JSON files
        // take.
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("lootrun", "map_" + id));
    }

    private static Path worldFolder() {
        // The root of the current world's save folder, which holds the datapacks and dimensions
        // folders the tests check.
        return server().m_129843_(LevelResource.f_78182_);
    }

    private static Path importsFolder() {
        // Import sources are read from lootrun/maps/imports under the game folder, not from the
        // world folder.
        return FMLPaths.GAMEDIR.get().resolve("lootrun").resolve("maps").resolve("imports");
    }

    /** A saved world as a player would copy it into the imports folder: level.dat and one region file holding a chunk. */
    private static void writeWorld(String name) throws IOException {
        Path world = importsFolder().resolve(name);
        Files.createDirectories(world.resolve("region"));
        CompoundTag data = new CompoundTag();
        // The spawn stored in level.dat is at (8, 64, 8), yet the tests expect arrival at the
        // region centre, ARRIVAL, not at this spawn.
        data.m_128405_("DataVersion", 3465);
        data.m_128405_("SpawnX", 8);
        data.m_128405_("SpawnY", 64);
        data.m_128405_("SpawnZ", 8);
        CompoundTag root = new CompoundTag();
        root.m_128365_("Data", data);
        NbtIo.m_128944_(root, world.resolve("level.dat").toFile());
        // The region header's first entry points at sector 2, where a one-byte chunk record starts.
        byte[] region = new byte[2 * 4096 + 5];
        region[2] = 2;
        region[3] = 1;
        region[2 * 4096 + 3] = 1;
        region[2 * 4096 + 4] = 2;
        // Every world written here has only the region file r.0.0, which ARRIVAL assumes.
        Files.write(world.resolve("region").resolve("r.0.0.mca"), region);
    }
}
