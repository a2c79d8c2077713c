/*
 * Drives the hideout's map terminal as the shared player Alice. It covers the terminal screen's
 * lists, edit mode for dimension info and icons, and raid proposals to a party. It also checks the
 * MapDescriptionManager and CustomMapManager rules underneath, called directly. Before each test a
 * terminal base is placed only if the hideout lacks one, and after each test screens are closed
 * and Alice leaves any party. Maps the tests import get stub world folders under the game
 * directory's imports path. Those folders and their map entries are removed once every test has
 * run.
 */
package com.mivinor.lootrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mivinor.lootrun.client.ClientGameData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.FMLPaths;

/** The map terminal as Alice (operator, at the local client) uses it in the hideout. */
class MapTerminalJobsTest {
    /**
     * FLOOR is the block clicked to place the terminal; OPEN_TERMINAL clicks two blocks higher, at
     * y 82, to open it.
     */
    private static final BlockPos FLOOR = new BlockPos(-7, 80, 9);
    private static final String OPEN_TERMINAL = "Alice click-block -7 82 9";

    private static ServerPlayer alice() {
        return TestHost.get().player("Alice");
    }

    private static void hold(ServerPlayer player, ItemStack stack) {
        // Replaces the stack in the inventory slot named by the inventory's f_35977_ field.
        player.m_150109_().m_6836_(player.m_150109_().f_35977_, stack);
    }

    /** Alice in the hideout with a map terminal standing on the floor there (placed from the item once). */
    @BeforeEach
    void terminalInTheHideout() {
        TestHost.run("Alice /lootrun hideout", "tick 40");
        // Placing the terminal only when the base is missing stops repeated tests from stacking a
        // second terminal on the first.
        if (!alice().m_9236_().m_8055_(FLOOR.m_7494_()).m_60713_(LootRunBlocks.MAP_TERMINAL_BASE.get())) {
            hold(alice(), new ItemStack(LootRunBlocks.MAP_TERMINAL_ITEM.get()));
            TestHost.run("Alice click-block -7 80 9");
        }
    }

    @AfterEach
    void closeScreen() {
        // Escape closes any screen a test left open, and leaving the party lets the next test's
        // invite start fresh.
        TestHost.run("key escape", "Alice /lootrun party leave");
        hold(alice(), ItemStack.f_41583_);
    }

    /** The terminal goes, and so do the maps imported here, with their folders. */
    @AfterAll
    static void removeTerminalAndMaps() throws IOException {
        MinecraftServer server = TestHost.get().server();
        ServerLevel hideout = server.m_129880_(ExtractionDimensions.HIDEOUT);
        // The positions two blocks and one block above FLOOR are cleared, the same ones the tests
        // open and check.
        hideout.m_7471_(FLOOR.m_6630_(2), false);
        hideout.m_7471_(FLOOR.m_7494_(), false);
        for (String name : List.of("terminal_vale", "info_moor")) {
            // Every map imported from this folder name is deleted, however many times the import
            // ran.
            CustomMapManager.maps(server).stream().filter(map -> name.equals(map.sourceFolder()))
                    .forEach(map -> CustomMapManager.deleteMap(server, map.id()));
            if (Files.exists(importFolder(name))) {
                try (Stream<Path> paths = Files.walk(importFolder(name))) {
                    // Reverse order puts each file before its folder, since Files.delete fails on
                    // a directory that is not empty.
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(path);
                    }
                }
            }
        }
    }

    private static Path importFolder(String name) {
        return FMLPaths.GAMEDIR.get().resolve("lootrun").resolve("maps").resolve("imports").resolve(name);
    }

    private static void importMap(String name) throws IOException {
        Path world = importFolder(name);
        // An empty region folder and a zero-byte level.dat make up the whole world folder handed
        // to the import command.
        Files.createDirectories(world.resolve("region"));
        Files.write(world.resolve("level.dat"), new byte[0]);
        TestHost.run("Alice /lootrun map import " + name, "key escape");
    }

    @Test
    void terminalListsUnlockedDimensionsAndCustomMaps() throws IOException {
        importMap("terminal_vale");
        GameData data = GameData.load(alice());
        // The Nether is unlocked only for this test; the finally block reloads Alice's data,
        // removes it and saves, so later tests list only the Overworld.
        data.unlockDimension("minecraft:the_nether");
        try {
            String enterable = TestHost.run(OPEN_TERMINAL, "screen");
            String library = TestHost.run("click Library");
            assertTrue(enterable.contains("[screen MapSelectScreen]") && enterable.contains("Map Terminal | Viewing"), enterable);
            // Only the start of each short info is matched, not the whole line.
            assertTrue(enterable.contains("Overworld | Dimension: Ove"), enterable);
            assertTrue(enterable.contains("The Nether | Dimension: The"), enterable);
            // The End was never unlocked, so it must not be listed.
            assertFalse(enterable.contains("The End"), enterable);
            assertTrue(enterable.contains("Start Raid"), enterable);
            assertTrue(library.contains("terminal_vale"), library);
        } finally {
            data = GameData.load(alice());
            data.unlockedDimensions.remove("minecraft:the_nether");
            data.save();
        }
    }

    @Test
    void editModeSavesDimensionInfoAndIcon() {
        // The held emerald becomes the icon once Use Held Item is clicked, which is why the stored
        // icon is minecraft:emerald.
        hold(alice(), new ItemStack(Items.f_42616_));
        try {
            // Typing ", plains" appends to the existing short info, turning "Dimension: Overworld"
            // into "Dimension: Overworld, plains"; the typed backslash-n splits the description
            // into the two lines "Wide open | fields".
            String saved = TestHost.run(OPEN_TERMINAL, "click Edit Mode", "click Edit Info",
                    "click Short info", "type , plains", "click Description", "type Wide open\\nfields", "click Confirm");
            String icon = TestHost.run("click Choose Icon", "click Use Held Item");
            assertTrue(saved.contains("[chat Alice] Map info saved."), saved);
            assertTrue(saved.contains("Description | Wide open | fields"), saved);
            assertTrue(icon.contains("[chat Alice] Map info saved."), icon);
            MapDescriptionManager.Info info = MapDescriptionManager.get("minecraft:overworld");
            assertEquals("Dimension: Overworld, plains", info.shortInfo());
            assertEquals("minecraft:emerald", info.iconItem());
        } finally {
            // Edit mode is switched off and the Overworld info blanked, so later screens show the
            // defaults again.
            TestHost.run(OPEN_TERMINAL, "click Normal Mode");
            MapDescriptionManager.set("minecraft:overworld", "", "", "");
        }
    }

    @Test
    void startRaidButtonProposesTheChosenRaidToTheParty() {
        TestHost.get().join("TermMate");
        // TermMate joins Alice's party by her click and his accept, so the proposal has someone to
        // reach.
        TestHost.run("TermMate /lootrun hideout", "tick 5", "Alice click-entity TermMate", "TermMate /lootrun party accept");
        // "click 2" picks difficulty 2 and Night the time, and Start Raid sends the proposal that
        // the client-side state below records.
        String out = TestHost.run(OPEN_TERMINAL, "click 2", "click Night", "click Start Raid");
        assertTrue(out.contains("[chat TermMate] Alice wants to raid minecraft:overworld."), out);
        assertEquals(2, ClientGameData.teamRaidDifficulty());
        assertEquals("minecraft:overworld", ClientGameData.teamRaidMap());
        // A rejection must clear preparation both on the client and in Alice's saved data.
        String rejected = TestHost.run("TermMate /lootrun raid_reject");
        assertTrue(rejected.contains("[chat Alice] TermMate rejected the team raid."), rejected);
        assertFalse(ClientGameData.teamRaidPreparing());
        assertFalse(GameData.load(alice()).isPreparingRaid());
    }

    @Test
    void dimensionInfoChecksTheIdAndIconAndSharesAliases() {
        // An id that is not a resource location and an icon naming no item are both refused.
        assertFalse(MapDescriptionManager.set("Not An Id", "short", "", ""));
        assertFalse(MapDescriptionManager.set("lootrun:info_test", "short", "", "minecraft:no_such_item"));
        // The alias "nether" is stored under minecraft:the_nether, so either name reads the same
        // info.
        assertTrue(MapDescriptionManager.set("nether", "Hot", "Lava\nlakes", "minecraft:compass"));
        MapDescriptionManager.Info info = MapDescriptionManager.get("minecraft:the_nether");
        assertEquals(List.of("Hot", "Lava\nlakes", "minecraft:compass"), List.of(info.shortInfo(), info.description(), info.iconItem()));
        // Setting all three fields blank clears the entry, seen through the alias as an empty
        // icon.
        assertTrue(MapDescriptionManager.set("minecraft:the_nether", "", "", ""));
        assertEquals("", MapDescriptionManager.get("nether").iconItem());
        // An id never described returns empty strings and no tags rather than failing.
        assertEquals("", MapDescriptionManager.get("lootrun:never_described").shortInfo());
        assertTrue(MapDescriptionManager.tags("lootrun:never_described").isEmpty());
    }

    @Test
    void authoredTaskPointsAreKeptOncePerPointId() {
        BlockPos pos = new BlockPos(4, 70, -2);
        MapDescriptionManager.addTaskPoint("lootrun:point_test", "cache", pos);
        // Adding the same point under the same id twice keeps it once.
        MapDescriptionManager.addTaskPoint("lootrun:point_test", "cache", pos);
        assertEquals(List.of(pos), MapDescriptionManager.taskPoints("lootrun:point_test", "cache"));
        assertTrue(MapDescriptionManager.taskPoints("lootrun:point_test", "other").isEmpty());
    }

    @Test
    void customMapInfoIsSavedOnTheMapWithDurationAndModeBounded() throws IOException {
        importMap("info_moor");
        var server = TestHost.get().server();
        // The imported map's id is found through its source folder name.
        String id = CustomMapManager.maps(server).stream().filter(map -> "info_moor".equals(map.sourceFolder()))
                .findFirst().orElseThrow().id();
        // 500 minutes are asked for and 180 are stored, and "ADVENTURE" is stored as "adventure".
        assertTrue(CustomMapManager.updateInfo(server, id, "Foggy", "Moor land", 500, "ADVENTURE").success());
        CustomMapManager.SlotInfo map = CustomMapManager.maps(server).stream().filter(slot -> slot.id().equals(id)).findFirst().orElseThrow();
        assertEquals(List.of("Foggy", "Moor land", "adventure"), List.of(map.shortInfo(), map.description(), map.gameMode()));
        assertEquals(180, map.raidDurationMinutes());
        // An unknown id gives a failed result whose message key ends in custom_map_not_found.
        CustomMapManager.Result missing = CustomMapManager.updateInfo(server, "no_such_map", "", "", 0, "survival");
        assertFalse(missing.success());
        assertTrue(missing.messageKey().endsWith("custom_map_not_found"), missing.messageKey());
    }
}
