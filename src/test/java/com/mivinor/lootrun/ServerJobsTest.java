/*
 * Runs the server-side jobs through the TestHost by editing files and ticking, then reading the
 * mod's state or the printed output. Every test that changes the Forge TOML first reads its text,
 * then writes it back in finally and ticks once, so the restored values take effect before other
 * tests. The sync and load tests rely on quick ticks first, because packet budgets and the busy
 * flag follow the observed tick time.
 */
package com.mivinor.lootrun;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/** The dimension name export, the Forge config and its reloads, and the per-tick load, sync and performance work. */
class ServerJobsTest {
    private static Path forgeConfig() {
        // The host sets the config folder when it boots.
        TestHost.get();
        return FMLPaths.CONFIGDIR.get().resolve("lootrun-common.toml");
    }

    private static MinecraftServer server() {
        return TestHost.get().server();
    }

    private static ServerPlayer player(String spec) {
        // The ":op" suffix is stripped for the lookup, so an already joined player is reused and
        // only a missing one joins with the full spec.
        ServerPlayer player = TestHost.get().player(spec.replace(":op", ""));
        return player != null ? player : TestHost.get().join(spec);
    }

    /** Edits one line of the Forge config file as a server owner would, then lets the host notice it. */
    private static String editForgeConfig(String from, String to) throws IOException {
        String text = Files.readString(forgeConfig());
        // Asserting that the old line exists makes a renamed key fail here instead of silently
        // editing nothing.
        assertTrue(text.contains(from), text);
        TestHost.edit(forgeConfig(), text.replace(from, to));
        // One tick lets the host notice the edited file, and the output of that tick is returned.
        return TestHost.run("tick 1");
    }

    // Job: /lootrun dimensions export_lang [op] writes config/lootrun/generated_dimension_lang/en_us.json.
    @Test
    void exportLangWritesANameForEveryDimension() throws IOException {
        player("Clerk:op");
        String out = TestHost.run("Clerk /lootrun dimensions export_lang");
        Path file = FMLPaths.CONFIGDIR.get().resolve("lootrun/generated_dimension_lang/en_us.json");
        assertTrue(out.contains("[chat Clerk] Dimension names exported to " + file.normalize()), out);
        String json = Files.readString(file);
        assertTrue(json.contains("\"dimension.minecraft.the_nether\": \"The Nether\""), json);
        assertTrue(json.contains("\"dimension.lootrun.hideout\": \"Hideout (lootrun)\""), json);
    }

    @Test
    void exportLangNeedsAnOperatorAndNamesTaskDimensionsButNotPatterns() throws IOException {
        player("Clerk:op");
        player("Visitor");
        // The probe task is disabled but still read for its dimensions. Its list mixes one real id
        // with "any" and a wildcard, which the export must skip.
        Path task = TaskRegistry.worldRoot(server()).resolve("sj_export_probe.json");
        Files.writeString(task, "{\"id\": \"sj_export_probe\", \"enabled\": false,"
                + " \"allowed_dimensions\": [\"farmod:deep_dark-zone\", \"any\", \"othermod:*\"]}");
        try {
            // The visitor is not an operator, so the command is unknown to them. The reload then
            // makes the export see the probe task.
            String out = TestHost.run("Visitor /lootrun dimensions export_lang", "Clerk /lootrun reload_tasks",
                    "Clerk /lootrun dimensions export_lang");
            assertTrue(out.contains("[chat Visitor] Unknown or incomplete command"), out);
            String json = Files.readString(FMLPaths.CONFIGDIR.get().resolve("lootrun/generated_dimension_lang/en_us.json"));
            // The name is built from the path with its separators dropped and each word
            // capitalized, followed by the namespace in brackets.
            assertTrue(json.contains("\"dimension.farmod.deep_dark-zone\": \"Deep Dark Zone (farmod)\""), json);
            assertFalse(json.contains("dimension.minecraft.any"), json);
            assertFalse(json.contains("othermod"), json);
        } finally {
            Files.deleteIfExists(task);
            TestHost.run("Clerk /lootrun reload_tasks");
        }
    }

    // Job: the Forge config (COMMON) seeds serverconfig/lootrun-server.json; a change clears caches and re-syncs.
    @Test
    void editedForgeConfigReseedsTheServerConfigAndResyncsPlayers() throws IOException {
        Path serverConfig = LootRunConfigPaths.serverConfigPath(server());
        String toml = Files.readString(forgeConfig());
        // The existing server config is kept as bytes to restore afterwards, and deleting it makes
        // the edit reseed it from the TOML.
        byte[] seeded = Files.exists(serverConfig) ? Files.readAllBytes(serverConfig) : null;
        try {
            Files.deleteIfExists(serverConfig);
            String out = editForgeConfig("dimensionUnlockShopPrice = 200", "dimensionUnlockShopPrice = 275");
            assertTrue(out.contains("TradeConfigPacket"), out);
            assertEquals(275, LootRunForgeConfig.dimensionUnlockShopPrice());
            // The TOML key dimensionUnlockShopPrice is seeded into the JSON as
            // dimensionUnlockPrice.
            assertTrue(Files.readString(serverConfig).contains("\"dimensionUnlockPrice\": 275"));
        } finally {
            TestHost.edit(forgeConfig(), toml);
            if (seeded != null) {
                Files.write(serverConfig, seeded);
            }
            TestHost.run("tick 1");
        }
        assertEquals(200, LootRunForgeConfig.dimensionUnlockShopPrice());
    }

    @Test
    void onlyThisModsConfigEventsClearCachesAndTierValuesAreForcedUpward() throws IOException {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.define("other", true);
        // A reload event for another mod's config must not clear caches, so no TradeConfigPacket
        // appears.
        LootRunForgeConfig.onConfigChanged(new ModConfigEvent.Reloading(new ModConfig(ModConfig.Type.COMMON, builder.build(), "othermod")));
        assertFalse(TestHost.run("tick 1").contains("TradeConfigPacket"));

        String toml = Files.readString(forgeConfig());
        try {
            editForgeConfig("rarityCoreTier3SellValue = 220", "rarityCoreTier3SellValue = 90");
            // Tier 3 is set to 90, which equals tier 2, so it is forced up to one above it: 91.
            assertArrayEquals(new int[] {1, 90, 91, 900, 2800, 6200, 12000}, LootRunForgeConfig.rarityCoreTierSellValues());
        } finally {
            TestHost.edit(forgeConfig(), toml);
            TestHost.run("tick 1");
        }
        assertArrayEquals(new int[] {1, 90, 220, 900, 2800, 6200, 12000}, LootRunForgeConfig.rarityCoreTierSellValues());
    }

    // Job: server load, sync batching and the performance log, on every server tick.
    @Test
    void performanceLogReportsTheLoadEveryThirtySecondsOnceSwitchedOn() throws IOException {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        String toml = Files.readString(forgeConfig());
        try {
            System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
            editForgeConfig("performanceLog = false", "performanceLog = true");
            // The edit itself ran one tick, so after 598 more, 599 ticks have passed without a
            // report. The next tick is the 600th, thirty seconds at 20 ticks a second.
            TestHost.run("tick 598");
            assertFalse(log.toString(StandardCharsets.UTF_8).contains("LootRun load:"));
            TestHost.run("tick 1");
        } finally {
            System.setErr(err);
            TestHost.edit(forgeConfig(), toml);
            TestHost.run("tick 1");
        }
        String printed = log.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("LootRun performance log enabled"), printed);
        // The reporting tick is the server's counter minus one, because the finally block ran one
        // more tick after it.
        assertTrue(printed.contains("LootRun load: tick=" + (server().m_129921_() - 1) + " mspt="), printed);
        assertTrue(printed.contains("(normal) players="), printed);
    }

    @Test
    void syncRequestsWithinATickBecomeOneSyncAndLeftPlayersAreDropped() {
        ServerPlayer clicker = TestHost.get().join("SyncClicker");
        ServerPlayer leaver = TestHost.get().join("SyncLeaver");
        // Quick ticks first: the packet budget follows the observed load.
        TestHost.run("tick 60");
        // The baseline low-priority queue length, taken after the quick ticks.
        int queued = LootRunNetwork.debugPendingLowPriorityPackets();
        LootRunSyncBroker.requestPlayerDataSync(clicker);
        LootRunSyncBroker.requestPlayerDataSync(clicker);
        LootRunSyncBroker.requestPlayerDataSync(clicker);
        LootRunSyncBroker.requestPlayerDataSync(leaver);
        // Three requests for the same player merge into one, so two players give two pending
        // syncs.
        assertEquals(2, LootRunSyncBroker.debugPendingPlayerDataSyncs());
        TestHost.run("SyncLeaver logout");

        // Ticking the broker directly lets the test see its queue before the host sends anything.
        // The departed player is dropped and the clicker yields one packet.
        LootRunSyncBroker.tick(server());
        assertEquals(0, LootRunSyncBroker.debugPendingPlayerDataSyncs());
        assertEquals(queued + 1, LootRunNetwork.debugPendingLowPriorityPackets());
        // The next host tick sends that packet, bringing the queue back to the baseline.
        TestHost.run("tick 1");
        assertEquals(queued, LootRunNetwork.debugPendingLowPriorityPackets());
    }

    @Test
    void aLongPauseMarksTheServerBusyButNeverCriticalAndQuickTicksCalmItDown() throws InterruptedException {
        TestHost.run("tick 60");
        assertFalse(LootRunServerLoad.busy());
        // A 1200 ms sleep makes the next tick look slow. It is enough to mark the server busy but
        // not critical.
        Thread.sleep(1200);
        TestHost.run("tick 1");
        double afterPause = LootRunServerLoad.observedMspt();
        assertTrue(LootRunServerLoad.busy(), String.valueOf(afterPause));
        assertFalse(LootRunServerLoad.critical(), String.valueOf(afterPause));
        // The same tick counted twice changes nothing.
        LootRunServerLoad.tick(server());
        assertEquals(afterPause, LootRunServerLoad.observedMspt());
        // Thirty quick ticks bring the observed tick time down until busy clears.
        TestHost.run("tick 30");
        assertFalse(LootRunServerLoad.busy());
    }
}
