// Plain stand-in for the host's (Minecraft's) Commands: the server's command dispatcher and how typed commands are run.
package net.minecraft.commands;

import org.slf4j.Logger;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;

public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Host side: a dispatcher holding the vanilla commands "time set" (which the mod runs itself), "give", "gamemode",
     * "setblock", "tp"/"teleport" and "reload".
     */
    public Commands() {
        // The time is read here as a plain tick count; Minecraft's time argument also takes units,
        // as in 1d or 10s.
        dispatcher.register(m_82127_("time")
                .requires(source -> source.m_6761_(2))
                .then(m_82127_("set")
                        .then(m_82127_("day").executes(context -> setTime(context.getSource(), 1000)))
                        .then(m_82127_("noon").executes(context -> setTime(context.getSource(), 6000)))
                        .then(m_82127_("night").executes(context -> setTime(context.getSource(), 13000)))
                        .then(m_82127_("midnight").executes(context -> setTime(context.getSource(), 18000)))
                        .then(m_82129_("time", IntegerArgumentType.integer(0))
                                .executes(context -> setTime(context.getSource(), IntegerArgumentType.getInteger(context, "time"))))));
        // The player is found by name only, and the count is returned; Minecraft also takes
        // selectors such as @p and returns the number of players.
        dispatcher.register(m_82127_("give")
                .requires(source -> source.m_6761_(2))
                .then(m_82129_("player", StringArgumentType.word())
                        .then(m_82129_("item", ResourceLocationArgument.m_106984_())
                                .executes(context -> give(context, 1))
                                .then(m_82129_("count", IntegerArgumentType.integer(1))
                                        .executes(context -> give(context, IntegerArgumentType.getInteger(context, "count")))))));
        dispatcher.register(m_82127_("gamemode")
                .requires(source -> source.m_6761_(2))
                .then(m_82129_("mode", StringArgumentType.word())
                        .executes(context -> gameMode(context.getSource(), StringArgumentType.getString(context, "mode")))));
        // Only absolute whole coordinates and a bare block id are read; Minecraft also takes ~
        // offsets, block states and a replace, keep or destroy mode.
        dispatcher.register(m_82127_("setblock")
                .requires(source -> source.m_6761_(2))
                .then(m_82129_("x", IntegerArgumentType.integer())
                        .then(m_82129_("y", IntegerArgumentType.integer())
                                .then(m_82129_("z", IntegerArgumentType.integer())
                                        .then(m_82129_("block", ResourceLocationArgument.m_106984_())
                                                .executes(Commands::setBlock))))));
        for (String teleport : new String[] {"tp", "teleport"}) {
            dispatcher.register(m_82127_(teleport)
                    .requires(source -> source.m_6761_(2))
                    .then(m_82129_("player", StringArgumentType.word())
                            .then(m_82129_("x", IntegerArgumentType.integer())
                                    .then(m_82129_("y", IntegerArgumentType.integer())
                                            .then(m_82129_("z", IntegerArgumentType.integer())
                                                    .executes(Commands::teleport))))));
        }
        dispatcher.register(m_82127_("reload")
                .requires(source -> source.m_6761_(2))
                .executes(context -> reload(context.getSource())));
    }

    /** Moves the named player to x y z in its level, as the vanilla command does; Forge's EntityTeleportEvent may cancel it. */
    private static int teleport(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.m_81377_().m_6846_().m_11255_(StringArgumentType.getString(context, "player"));
        int x = IntegerArgumentType.getInteger(context, "x");
        int y = IntegerArgumentType.getInteger(context, "y");
        int z = IntegerArgumentType.getInteger(context, "z");
        if (player == null) {
            source.m_81352_(Component.m_237113_("No player was found"));
            return 0;
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityTeleportEvent(player, x, y, z))) {
            return 0;
        }
        player.m_6021_(x, y, z);
        source.m_288197_(() -> Component.m_237113_("Teleported " + player.m_36316_().getName() + " to " + x + ", " + y + ", " + z), true);
        return 1;
    }

    /** Reloads the data packs, as the vanilla command does, and sends them to every player (Forge's OnDatapackSyncEvent for all). */
    private static int reload(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("Reloading!"), true);
        // No data is reloaded in this stub; Forge's sync event is posted at once, where Minecraft
        // posts it after the packs finish reloading.
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(source.m_81377_().m_6846_(), null));
        return 0;
    }

    /** Places the block at x y z in the source's level, as the vanilla command does. */
    private static int setBlock(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ResourceLocation id = ResourceLocationArgument.m_107011_(context, "block");
        if (!BuiltInRegistries.f_256975_.m_7804_(id)) {
            source.m_81352_(Component.m_237113_("Unknown block '" + id + "'"));
            return 0;
        }
        BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "y"),
                IntegerArgumentType.getInteger(context, "z"));
        source.m_81372_().m_7731_(pos, BuiltInRegistries.f_256975_.m_7745_(id).m_49966_(), 3);
        source.m_288197_(() -> Component.m_237113_("Changed the block at " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_()), true);
        return 1;
    }

    /** Sets the running player's game mode, as the vanilla command does. */
    private static int gameMode(CommandSourceStack source, String mode) throws CommandSyntaxException {
        GameType type = GameType.m_46402_(mode, null);
        if (type == null) {
            source.m_81352_(Component.m_237113_("Unknown game mode: " + mode));
            return 0;
        }
        source.m_81375_().m_143403_(type);
        source.m_288197_(() -> Component.m_237113_("Set own game mode to " + mode), true);
        return 1;
    }

    /** Gives the named player count of the item, as the vanilla command does. */
    private static int give(CommandContext<CommandSourceStack> context, int count) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.m_81377_().m_6846_().m_11255_(StringArgumentType.getString(context, "player"));
        ResourceLocation id = ResourceLocationArgument.m_107011_(context, "item");
        if (player == null || !BuiltInRegistries.f_257033_.m_7804_(id)) {
            source.m_81352_(Component.m_237113_(player == null ? "No player was found" : "Unknown item '" + id + "'"));
            return 0;
        }
        player.m_150109_().m_36054_(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id), count));
        source.m_288197_(() -> Component.m_237113_("Gave " + count + " [" + id + "] to " + player.m_36316_().getName()), true);
        return count;
    }

    /** Sets the time of day in every level, as the vanilla command does. */
    private static int setTime(CommandSourceStack source, int time) {
        for (ServerLevel level : source.m_81377_().m_129785_()) {
            level.m_8615_(time);
        }
        source.m_288197_(() -> Component.m_237113_("Set the time to " + time), true);
        return time % 24000;
    }

    /** literal. */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument. */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** getDispatcher. */
    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    /**
     * performPrefixedCommand: runs the text (a leading "/" is dropped) as the source. Forge's CommandEvent
     * is posted first and may cancel it. A parse or run error goes to the source as a failure message;
     * returns the command's result, or 0 when it did not run.
     */
    public int m_230957_(CommandSourceStack source, String command) {
        String text = command.startsWith("/") ? command.substring(1) : command;
        ParseResults<CommandSourceStack> parse = dispatcher.parse(text, source);
        try {
            CommandEvent event = new CommandEvent(parse);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                return 0;
            }
            return dispatcher.execute(event.getParseResults());
        } catch (CommandSyntaxException exception) {
            source.m_81352_(Component.m_237113_(exception.getMessage()));
            return 0;
        } catch (RuntimeException exception) {
            LOGGER.error("Command '{}' failed", text, exception);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: "
                    + exception));
            return 0;
        }
    }
}
