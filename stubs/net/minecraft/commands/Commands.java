// Plain stand-in for the host's (Minecraft's) Commands: the server's command dispatcher and how typed commands are run.
package net.minecraft.commands;

import org.slf4j.Logger;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;

public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Host side: a dispatcher holding the one vanilla command the mod runs itself, "time set". */
    public Commands() {
        dispatcher.register(m_82127_("time")
                .requires(source -> source.m_6761_(2))
                .then(m_82127_("set")
                        .then(m_82127_("day").executes(context -> setTime(context.getSource(), 1000)))
                        .then(m_82127_("noon").executes(context -> setTime(context.getSource(), 6000)))
                        .then(m_82127_("night").executes(context -> setTime(context.getSource(), 13000)))
                        .then(m_82127_("midnight").executes(context -> setTime(context.getSource(), 18000)))
                        .then(m_82129_("time", IntegerArgumentType.integer(0))
                                .executes(context -> setTime(context.getSource(), IntegerArgumentType.getInteger(context, "time"))))));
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
