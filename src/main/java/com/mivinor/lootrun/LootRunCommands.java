/*
 * Builds the /lootrun command tree with Brigadier and registers it when Forge fires its
 * command-registration event. Each subcommand path leads to a static action in LootRunMod,
 * TaskRegistry, TaskService, RaidTaskManager, HideoutTemplateManager or DimensionLangExporter.
 * Optional arguments are nested nodes, each with its own executes, and requires predicates on the
 * source guard the admin branches. The tree is registered in two passes under the same literal,
 * and Brigadier merges both into one /lootrun node. Inline handlers return 1 on success and 0 when
 * they stop early, while delegated handlers pass on whatever int the called method returns.
 */
package com.mivinor.lootrun;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Keeps no fields, so every handler reads its state from the player, the player's GameData or the
 * server each time it runs.
 */
final class LootRunCommands {
    /**
     * Private, so the class is reached only through its static register method.
     */
    private LootRunCommands() {
    }

    /**
     * In the map branch, import, delete, reset, admin_reset, rename and edit carry the requires
     * predicate, but player_reset does not. Brigadier prefers a matching literal over an argument,
     * so typing edit exit always reaches customMapEditExit and never customMapEdit. Greedy
     * arguments (import source, rename name, trade unlock dimension) take the rest of the line,
     * spaces included, so each is the last node on its path. Under trade, sell_stash without a
     * count passes -1, the index must be 0 or more, and buy requires an explicit count from 1 to
     * 64.
     */
    static void register(RegisterCommandsEvent event) {
        // For raid and raid_propose, a map alone uses difficulty 4, and the argument type rejects
        // any difficulty outside 0..4 at parse time. The time word is free text, because the
        // default/day/night suggestions are only hints. The map is parsed as a ResourceLocation
        // and turned back into a string, so overworld becomes minecraft:overworld and both
        // suggestions reach startRaid or proposeRaid as the same value. The buy suggestions list
        // every registered item key, but any well-formed ResourceLocation is accepted.
        event.getDispatcher().register(Commands.m_82127_("lootrun")
                .then(Commands.m_82127_("hideout")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            // GameData is loaded again on every run, and its inAction flag decides
                            // whether this call ends a raid or attempts the teleport.
                            GameData data = GameData.load(player);
                            if (data.inAction) {
                                // While in a raid, the raid is ended without a result and the
                                // handler stops here, never calling teleportInternal. It returns 0
                                // even though the raid was ended.
                                LootRunMod.endRaidWithoutResult(player, data);
                                context.getSource().m_81352_(Text.tr(Text.key("message.raid_ended")));
                                return 0;
                            }
                            // When teleportInternal reports false, the hideout_unavailable text is
                            // sent and 0 is returned.
                            if (!LootRunMod.teleportInternal(player, ExtractionDimensions.HIDEOUT)) {
                                context.getSource().m_81352_(Text.tr(Text.key("message.hideout_unavailable")));
                                return 0;
                            }
                            // Reached only after the raid check passes and the teleport succeeds,
                            // so only this path yields 1.
                            context.getSource().m_288197_(() -> Text.tr(Text.key("message.returned_hideout")), false);
                            return 1;
                        })
                        .then(Commands.m_82127_("reset")
                                .requires(source -> source.m_6761_(2))
                                .executes(context -> {
                                    // The int from resetToDefault becomes the command result
                                    // unchanged. For example, 3 sends the reset text and returns
                                    // 3, while 0 or any negative value sends reset_failed and
                                    // returns that value.
                                    int result = HideoutTemplateManager.resetToDefault(context.getSource().m_81377_());
                                    if (result > 0) {
                                        context.getSource().m_288197_(() -> Text.tr(Text.key("message.hideout_template.reset")), true);
                                    } else {
                                        context.getSource().m_81352_(Text.tr(Text.key("message.hideout_template.reset_failed")));
                                    }
                                    return result;
                                })))
                .then(Commands.m_82127_("return_lobby")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            GameData data = GameData.load(player);
                            // This is the same raid guard as in hideout. An active raid is ended
                            // and 0 returned before the respawn check, so the steps below run only
                            // outside a raid.
                            if (data.inAction) {
                                LootRunMod.endRaidWithoutResult(player, data);
                                context.getSource().m_81352_(Text.tr(Text.key("message.raid_ended")));
                                return 0;
                            }
                            // When this check on the player is true, the handler stops with
                            // respawn_first before any data is cleared or any move is attempted.
                            if (player.m_21224_()) {
                                context.getSource().m_81352_(Text.tr(Text.key("message.respawn_first")));
                                return 0;
                            }
                            // The pending result in data is cleared before the move, so it is gone
                            // whichever way returnToHideout turns out.
                            data.clearPendingResult();
                            boolean returned = LootRunMod.returnToHideout(player);
                            // Sync runs after both the clearing and the return attempt, in either
                            // outcome, so the client is sent the state that follows these changes.
                            LootRunNetwork.sync(player);
                            // A false from returnToHideout is reported as loading_hideout rather
                            // than as a failure, and the command still returns 1.
                            if (returned) {
                                context.getSource().m_288197_(() -> Text.tr(Text.key("message.returned_hideout")), false);
                            } else {
                                context.getSource().m_288197_(() -> Text.tr(Text.key("message.loading_hideout")), false);
                            }
                            return 1;
                        }))
                .then(Commands.m_82127_("raid")
                        .then(Commands.m_82129_("map", ResourceLocationArgument.m_106984_())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82967_(new String[]{
                                        "minecraft:overworld", "minecraft:the_nether", "minecraft:the_end", "overworld", "nether", "end"
                                }, builder))
                                .executes(context -> LootRunMod.startRaid(
                                        context.getSource().m_81375_(),
                                        ResourceLocationArgument.m_107011_(context, "map").toString(),
                                        4
                                ))
                                .then(Commands.m_82129_("difficulty", IntegerArgumentType.integer(0, 4))
                                        .executes(context -> LootRunMod.startRaid(
                                                context.getSource().m_81375_(),
                                                ResourceLocationArgument.m_107011_(context, "map").toString(),
                                                IntegerArgumentType.getInteger(context, "difficulty")
                                        ))
                                        .then(Commands.m_82129_("time", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.m_82967_(new String[]{
                                                        "default", "day", "night"
                                                }, builder))
                                                .executes(context -> LootRunMod.startRaid(
                                                        context.getSource().m_81375_(),
                                                        ResourceLocationArgument.m_107011_(context, "map").toString(),
                                                        IntegerArgumentType.getInteger(context, "difficulty"),
                                                        StringArgumentType.getString(context, "time")))))))
                .then(Commands.m_82127_("raid_propose")
                        .then(Commands.m_82129_("map", ResourceLocationArgument.m_106984_())
                                .executes(context -> LootRunMod.proposeRaid(
                                        context.getSource().m_81375_(),
                                        ResourceLocationArgument.m_107011_(context, "map").toString(),
                                        4
                                ))
                                .then(Commands.m_82129_("difficulty", IntegerArgumentType.integer(0, 4))
                                        .executes(context -> LootRunMod.proposeRaid(
                                                context.getSource().m_81375_(),
                                                ResourceLocationArgument.m_107011_(context, "map").toString(),
                                                IntegerArgumentType.getInteger(context, "difficulty")
                                        ))
                                        .then(Commands.m_82129_("time", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.m_82967_(new String[]{
                                                        "default", "day", "night"
                                                }, builder))
                                                .executes(context -> LootRunMod.proposeRaid(
                                                        context.getSource().m_81375_(),
                                                        ResourceLocationArgument.m_107011_(context, "map").toString(),
                                                        IntegerArgumentType.getInteger(context, "difficulty"),
                                                        StringArgumentType.getString(context, "time")))))))
                .then(Commands.m_82127_("raid_ready")
                        .executes(context -> LootRunMod.readyRaidProposal(context.getSource().m_81375_())))
                .then(Commands.m_82127_("raid_reject")
                        .executes(context -> LootRunMod.rejectRaidProposal(context.getSource().m_81375_())))
                .then(Commands.m_82127_("raid_cancel")
                        .executes(context -> LootRunMod.cancelRaidProposal(context.getSource().m_81375_())))
                .then(Commands.m_82127_("map")
                        .then(Commands.m_82127_("import")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("source", StringArgumentType.greedyString())
                                        .executes(context -> LootRunMod.customMapImport(
                                                context.getSource().m_81375_(),
                                                StringArgumentType.getString(context, "source")))))
                        .then(Commands.m_82127_("delete")
                                .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(context -> LootRunMod.customMapDelete(
                                                context.getSource().m_81375_(),
                                                StringArgumentType.getString(context, "id")))))
                        .then(Commands.m_82127_("reset")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(context -> LootRunMod.customMapReset(
                                                context.getSource().m_81375_(),
                                                StringArgumentType.getString(context, "id")))))
                        .then(Commands.m_82127_("player_reset")
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(context -> LootRunMod.customMapPlayerReset(
                                                context.getSource().m_81375_(),
                                                StringArgumentType.getString(context, "id")))))
                        .then(Commands.m_82127_("admin_reset")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(context -> LootRunMod.customMapAdminReset(
                                                context.getSource().m_81375_(),
                                                StringArgumentType.getString(context, "id")))))
                        .then(Commands.m_82127_("rename")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                                .executes(context -> LootRunMod.customMapRename(
                                                        context.getSource().m_81375_(),
                                                        StringArgumentType.getString(context, "id"),
                                                        StringArgumentType.getString(context, "name"))))))
                        .then(Commands.m_82127_("edit")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82127_("exit")
                                        .executes(context -> LootRunMod.customMapEditExit(context.getSource().m_81375_())))
                                .then(Commands.m_82129_("id", StringArgumentType.word())
                                        .executes(context -> LootRunMod.customMapEdit(
                                                context.getSource().m_81375_(),
                                                StringArgumentType.getString(context, "id"))))))
                .then(Commands.m_82127_("stash")
                        .executes(context -> {
                            // The boolean from openStash maps to 1 when true and 0 when false.
                            return LootRunMod.openStash(context.getSource().m_81375_()) ? 1 : 0;
                        }))
                .then(Commands.m_82127_("trade")
                        .then(Commands.m_82127_("unlock")
                                .then(Commands.m_82129_("dimension", StringArgumentType.greedyString())
                                        .executes(context -> LootRunMod.buyDimensionUnlock(
                                                context.getSource().m_81375_(),
                                                StringArgumentType.getString(context, "dimension")))))
                        .then(Commands.m_82127_("sell_stash")
                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                                        .executes(context -> LootRunMod.sellStashIndex(
                                                context.getSource().m_81375_(),
                                                IntegerArgumentType.getInteger(context, "index"), -1))
                                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 64))
                                                .executes(context -> LootRunMod.sellStashIndex(
                                                        context.getSource().m_81375_(),
                                                        IntegerArgumentType.getInteger(context, "index"),
                                                        IntegerArgumentType.getInteger(context, "count"))))))
                        .then(Commands.m_82127_("buy")
                                .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                                        .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(
                                                ForgeRegistries.ITEMS.getKeys().stream().map(ResourceLocation::toString), builder))
                                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 64))
                                                .executes(context -> LootRunMod.buyItem(
                                                        context.getSource().m_81375_(),
                                                        ResourceLocationArgument.m_107011_(context, "item").toString(),
                                                        IntegerArgumentType.getInteger(context, "count")))))))
                .then(Commands.m_82127_("party")
                        .then(Commands.m_82127_("accept")
                                .executes(context -> LootRunMod.acceptPartyInvite(context.getSource().m_81375_())))
                        .then(Commands.m_82127_("decline")
                                .executes(context -> LootRunMod.declinePartyInvite(context.getSource().m_81375_())))
                        .then(Commands.m_82127_("leave")
                                .executes(context -> LootRunMod.leaveParty(context.getSource().m_81375_()))))
        );
        // This second tree uses the same lootrun literal and is held in a local builder until the
        // final register call. Its tasks, contracts, track, dimensions and debug children join the
        // node made by the first tree. The tasks enable, disable and contracts accept/abandon
        // handlers turn their boolean outcome into 1 or 0.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("lootrun")
                .then(Commands.m_82127_("reload_tasks")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> LootRunMod.reloadTasks(context.getSource().m_81375_())))
                .then(Commands.m_82127_("tasks")
                        .then(Commands.m_82127_("list")
                                .executes(context -> LootRunMod.listTasks(context.getSource().m_81375_())))
                        .then(Commands.m_82127_("validate")
                                .requires(source -> source.m_6761_(2))
                                .executes(context -> LootRunMod.validateTasks(context.getSource().m_81375_())))
                        .then(Commands.m_82127_("force_next")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("task", StringArgumentType.word())
                                        .executes(context -> LootRunMod.forceNextTask(
                                                context.getSource().m_81375_(),
                                                StringArgumentType.getString(context, "task")))))
                        .then(Commands.m_82127_("enable")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("task", StringArgumentType.word())
                                        .executes(context -> TaskRegistry.setEnabled(
                                                context.getSource().m_81377_(),
                                                StringArgumentType.getString(context, "task"), true) ? 1 : 0)))
                        .then(Commands.m_82127_("disable")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("task", StringArgumentType.word())
                                        .executes(context -> TaskRegistry.setEnabled(
                                                context.getSource().m_81377_(),
                                                StringArgumentType.getString(context, "task"), false) ? 1 : 0)))
                        .then(Commands.m_82127_("export")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("task", StringArgumentType.word())
                                        .executes(context -> {
                                            // export returns the written file's Path, or null when
                                            // there is nothing to report.
                                            Path path = TaskRegistry.export(
                                                    context.getSource().m_81377_(),
                                                    StringArgumentType.getString(context, "task"));
                                            // The success text is sent only for a non-null path,
                                            // and a null path sends nothing from this handler.
                                            if (path != null) {
                                                context.getSource().m_288197_(
                                                        () -> Text.tr(Text.key("message.task_exported"), path), false);
                                            }
                                            // Null maps to 0 and any returned path maps to 1,
                                            // matching whether the exported text was sent.
                                            return path == null ? 0 : 1;
                                        }))))
                .then(Commands.m_82127_("contracts")
                        .then(Commands.m_82127_("list")
                                .executes(context -> LootRunMod.listContracts(context.getSource().m_81375_())))
                        .then(Commands.m_82127_("accept")
                                .then(Commands.m_82129_("task", StringArgumentType.word())
                                        .executes(context -> TaskService.accept(
                                                context.getSource().m_81375_(),
                                                StringArgumentType.getString(context, "task")) ? 1 : 0)))
                        .then(Commands.m_82127_("abandon")
                                .then(Commands.m_82129_("task", StringArgumentType.word())
                                        .executes(context -> TaskService.abandon(
                                                context.getSource().m_81375_(),
                                                StringArgumentType.getString(context, "task")) ? 1 : 0))))
                .then(Commands.m_82127_("track")
                        .then(Commands.m_82127_("next").executes(context -> {
                            // Brigadier matches the literal next before the task argument, so a
                            // task id spelled next never reaches track. Nothing from cycle is
                            // checked, and the command returns 1.
                            RaidTaskManager.cycle(context.getSource().m_81375_());
                            return 1;
                        }))
                        .then(Commands.m_82129_("task", StringArgumentType.word()).executes(context -> {
                            // The typed word is passed to track as is, and nothing from that call
                            // changes the result.
                            RaidTaskManager.track(context.getSource().m_81375_(),
                                    StringArgumentType.getString(context, "task"));
                            return 1;
                        })))
                .then(Commands.m_82127_("dimensions")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("export_lang").executes(context -> {
                            // Any Exception from the export is caught here and turned into a
                            // failure text with result 0, so it does not escape the command.
                            try {
                                Path path = DimensionLangExporter.export(context.getSource().m_81377_());
                                context.getSource().m_288197_(
                                        () -> Text.tr(Text.key("message.dimension_lang_exported"), path), false);
                                return 1;
                            } catch (Exception exception) {
                                // When the exception carries no message, its simple class name is
                                // shown instead. For example, an IOException thrown without a
                                // message appears as IOException.
                                context.getSource().m_81352_(Text.tr(
                                        Text.key("message.dimension_lang_export_failed"),
                                        exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage()));
                                return 0;
                            }
                        })))
                .then(Commands.m_82127_("debug")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("raid_tasks").executes(context -> {
                            // The player's raid task view is serialized by TaskRegistry's Gson
                            // into a single JSON string and sent back wrapped in a Component. The
                            // debug task path below calls forceNextTask just as tasks force_next
                            // does.
                            RaidTaskManager.RaidView view = RaidTaskManager.view(context.getSource().m_81375_());
                            context.getSource().m_288197_(
                                    () -> Component.m_237113_(TaskRegistry.gson().toJson(view)), false);
                            return 1;
                        }))
                        .then(Commands.m_82127_("task")
                                .then(Commands.m_82129_("task", StringArgumentType.word())
                                        .executes(context -> LootRunMod.forceNextTask(
                                                context.getSource().m_81375_(),
                                                StringArgumentType.getString(context, "task"))))));
        // Because the first lootrun tree is already on the dispatcher, these children are added to
        // the existing node rather than replacing it.
        event.getDispatcher().register(root);
    }
}
