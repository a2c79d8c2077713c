// Plain stand-in for the host (Forge on the integrated server and its client): loads the mod as Forge does and runs typed actions.
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.lwjgl.glfw.GLFW;

import com.mivinor.lootrun.LootRunMod;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The example host. Start it with the players to make ("Alice:op Bob": Alice is an operator); the first
 * player is the one at the local client. Then type one action a line:
 * <pre>
 *   Alice /lootrun stash          a command typed by a player
 *   Alice move X Y Z              the player walks there
 *   Alice use                     uses the held item
 *   Alice click-block X Y Z       right-clicks a block
 *   Alice click-entity Bob        right-clicks a player (or an entity type id, the nearest one)
 *   Alice die                     the player dies
 *   tick N                        N server and client ticks
 *   screen                        prints the local client's open screen
 *   click LABEL                   clicks the widget with that label on the open screen
 *   type TEXT                     types into the focused field
 *   key NAME                      presses a key (escape, enter, tab, backspace, up, down, e, ...)
 * </pre>
 * Chat lines, packets that reach the client and, after client input, the screen's text are printed.
 */
public final class ExampleHost {
    private final MinecraftServer server;
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final List<String> output = new ArrayList<>();
    private final Map<ServerPlayer, Integer> chatSeen = new LinkedHashMap<>();
    private final List<String> packets = new ArrayList<>();
    private ServerPlayer localServerPlayer;
    private AbstractContainerMenu serverMenu;
    private AbstractContainerMenu clientMenu;

    private ExampleHost(Path gameDir) {
        FMLPaths.loadAbsolutePaths(gameDir);
        FMLJavaModLoadingContext.loadMod(LootRunMod.class, Dist.CLIENT);
        server = new MinecraftServer(gameDir.resolve("saves").resolve("world"));
        ServerLifecycleHooks.setCurrentServer(server);
        server.addLevel(Level.f_46428_);
        server.addLevel(Level.f_46429_);
        server.addLevel(Level.f_46430_);
        // Data-pack dimensions (data/<ns>/dimension/<path>.json on the class path) get a level each.
        server.m_177941_().m_214159_("dimension", id -> id.m_135815_().endsWith(".json")).keySet().forEach(file -> {
            String path = file.m_135815_().substring("dimension/".length(), file.m_135815_().length() - ".json".length());
            server.addLevel(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(file.m_135827_(), path)));
        });
        for (ServerLevel level : server.m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        NetworkRegistry.setClientPacketListener(packet -> packets.add(packet.getClass().getSimpleName()));
        ServerPlayer.menuOpenListener = this::openOnClient;
    }

    /** Boots the server with the mod loaded and logs the players in ("Name" or "Name:op"). */
    public static ExampleHost start(Path gameDir, List<String> playerSpecs) {
        ExampleHost host = new ExampleHost(gameDir);
        for (String spec : playerSpecs) {
            host.join(spec);
        }
        host.drain();
        return host;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player(String name) {
        return players.get(name);
    }

    /** Makes a player ("Name" or "Name:op") and logs it in; the first one plays at the local client. */
    public ServerPlayer join(String spec) {
        String name = spec.endsWith(":op") ? spec.substring(0, spec.length() - 3) : spec;
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (spec.endsWith(":op")) {
            server.m_6846_().m_5749_(profile);
        }
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), profile);
        players.put(name, player);
        chatSeen.put(player, 0);
        if (localServerPlayer == null) {
            localServerPlayer = player;
            NetworkRegistry.setLocalPlayer(player);
            startClient(player);
        }
        server.m_6846_().addPlayer(player);
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), player));
        syncClient();
        return player;
    }

    private void startClient(ServerPlayer player) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientPacketListener connection = new ClientPacketListener(command -> run(player.m_36316_().getName() + " /" + command));
        connection.setContainerCloser(player::m_6915_);
        minecraft.f_91073_ = new ClientLevel(player.m_9236_().m_46472_(), server.m_129894_());
        minecraft.f_91074_ = new LocalPlayer(minecraft.f_91073_, player.m_36316_(), connection);
        minecraft.f_91072_ = new MultiPlayerGameMode((containerId, slotId, button, type, clicker) -> {
            if (player.f_36096_.f_38840_ == containerId) {
                player.f_36096_.m_150399_(slotId, button, type, player);
                player.f_36096_.m_38946_();
            }
        });
    }

    /** The open-screen packet: the client makes its own copy of the menu and the screen registered for it. */
    private void openOnClient(ServerPlayer player, AbstractContainerMenu menu, Component title) {
        if (player != localServerPlayer || menu.m_6772_() == null) {
            return;
        }
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        serverMenu = menu;
        clientMenu = menu.m_6772_().m_39985_(menu.f_38840_, local.m_150109_());
        local.f_36096_ = clientMenu;
        syncClient();
        MenuScreens.open(menu.m_6772_(), clientMenu, local.m_150109_(), title);
    }

    /** What the content packets carry: the local player's inventory, position and level, and the open menu's slots. */
    private void syncClient() {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer local = minecraft.f_91074_;
        if (local == null) {
            return;
        }
        ServerPlayer player = localServerPlayer;
        if (!minecraft.f_91073_.m_46472_().equals(player.m_9236_().m_46472_())) {
            minecraft.f_91073_ = new ClientLevel(player.m_9236_().m_46472_(), server.m_129894_());
            local.m_284535_(minecraft.f_91073_);
        }
        local.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        copy(player.m_150109_(), local.m_150109_());
        local.m_150109_().f_35977_ = player.m_150109_().f_35977_;
        if (clientMenu != null && player.f_36096_ != serverMenu) {
            // The server closed the menu: the client's screen closes with it.
            clientMenu = null;
            serverMenu = null;
            local.f_36096_ = local.f_36095_;
            if (minecraft.f_91080_ instanceof AbstractContainerScreen<?>) {
                minecraft.m_91152_(null);
            }
        }
        if (clientMenu != null) {
            for (int i = 0; i < serverMenu.f_38839_.size() && i < clientMenu.f_38839_.size(); i++) {
                clientMenu.f_38839_.get(i).m_5852_(serverMenu.f_38839_.get(i).m_7993_().m_41777_());
            }
            for (int i = 0; i < serverMenu.dataSlotCount(); i++) {
                clientMenu.m_7511_(i, serverMenu.dataSlotValue(i));
            }
            clientMenu.m_142503_(serverMenu.m_142621_().m_41777_());
        }
    }

    private static void copy(Container from, Container to) {
        for (int i = 0; i < from.m_6643_() && i < to.m_6643_(); i++) {
            to.m_6836_(i, from.m_8020_(i).m_41777_());
        }
    }

    /** Runs one action line and returns what came back. */
    public List<String> run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return List.of();
        }
        String[] words = trimmed.split("\\s+");
        try {
            if (!runClientAction(words, trimmed)) {
                ServerPlayer player = players.get(words[0]);
                if (player == null) {
                    output.add("? unknown player or action: " + words[0]);
                } else {
                    runPlayerAction(player, words, trimmed.substring(words[0].length()).trim());
                }
            }
        } catch (RuntimeException exception) {
            output.add("! " + exception);
        }
        return drain();
    }

    private boolean runClientAction(String[] words, String line) {
        Minecraft minecraft = Minecraft.m_91087_();
        switch (words[0]) {
            case "tick" -> {
                int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < ticks; i++) {
                    tick();
                }
            }
            case "screen" -> showScreen();
            case "click" -> {
                String label = line.substring(words[0].length()).trim();
                if (!minecraft.clickWidget(label)) {
                    output.add("? no widget labelled " + label);
                }
                afterClientInput();
            }
            case "type" -> {
                minecraft.typeText(line.substring(words[0].length()).trim());
                afterClientInput();
            }
            case "key" -> {
                minecraft.keyPress(keyCode(words[1]), 0, 0);
                afterClientInput();
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private void runPlayerAction(ServerPlayer player, String[] words, String action) {
        if (action.startsWith("/")) {
            CommandSourceStack source = new CommandSourceStack(server, player.m_284548_(), player, player.m_8088_(),
                    player.m_36316_().getName());
            server.m_129892_().m_230957_(source, action.substring(1));
            return;
        }
        switch (words[1]) {
            case "move" -> player.m_6021_(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            case "use" -> {
                if (!MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND))) {
                    player.m_21205_().m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
                }
            }
            case "click-block" -> clickBlock(player, new BlockPos(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4])));
            case "click-entity" -> clickEntity(player, words[2]);
            case "die" -> player.m_6074_();
            default -> output.add("? unknown action: " + words[1]);
        }
        syncClient();
    }

    private void clickBlock(ServerPlayer player, BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit))) {
            return;
        }
        BlockState state = player.m_9236_().m_8055_(pos);
        InteractionResult result = state.m_60734_().m_6227_(state, player.m_9236_(), pos, player, InteractionHand.MAIN_HAND, hit);
        if (!result.m_19077_()) {
            ItemStack held = player.m_21205_();
            held.m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        }
    }

    private void clickEntity(ServerPlayer player, String target) {
        Entity entity = players.get(target);
        if (entity == null) {
            double best = Double.MAX_VALUE;
            for (Entity candidate : player.m_9236_().entities()) {
                String type = String.valueOf(net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(candidate.m_6095_()));
                double distance = Math.abs(candidate.m_20185_() - player.m_20185_()) + Math.abs(candidate.m_20186_() - player.m_20186_())
                        + Math.abs(candidate.m_20189_() - player.m_20189_());
                if (candidate != player && (type.equals(target) || type.equals("minecraft:" + target)) && distance < best) {
                    best = distance;
                    entity = candidate;
                }
            }
        }
        if (entity == null) {
            output.add("? no entity " + target);
            return;
        }
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, entity));
    }

    /** One server tick, then one client tick (Forge's ClientTickEvent around the open screen's tick). */
    public void tick() {
        server.tick();
        syncClient();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        Minecraft.m_91087_().tickScreen();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private void afterClientInput() {
        syncClient();
        showScreen();
    }

    private void showScreen() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        List<String> text = Minecraft.m_91087_().renderFrame(-1, -1);
        output.add("[screen " + (screen == null ? "none" : screen.getClass().getSimpleName()) + "] " + String.join(" | ", text));
    }

    private static int keyCode(String name) {
        return switch (name.toLowerCase()) {
            case "escape" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "up" -> GLFW.GLFW_KEY_UP;
            case "down" -> GLFW.GLFW_KEY_DOWN;
            case "left" -> GLFW.GLFW_KEY_LEFT;
            case "right" -> GLFW.GLFW_KEY_RIGHT;
            default -> name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : Integer.parseInt(name);
        };
    }

    /** Collects the chat lines and client packets since the last call. */
    private List<String> drain() {
        for (Map.Entry<ServerPlayer, Integer> seen : chatSeen.entrySet()) {
            List<Component> chat = seen.getKey().chatMessages();
            for (int i = seen.getValue(); i < chat.size(); i++) {
                output.add("[chat " + seen.getKey().m_36316_().getName() + "] " + chat.get(i).getString());
            }
            seen.setValue(chat.size());
        }
        if (!packets.isEmpty()) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            packets.forEach(name -> counts.merge(name, 1, Integer::sum));
            List<String> shown = new ArrayList<>();
            counts.forEach((name, count) -> shown.add(count == 1 ? name : name + " x" + count));
            output.add("[client] " + String.join(", ", shown));
            packets.clear();
        }
        List<String> result = new ArrayList<>(output);
        output.clear();
        return result;
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(System.getProperty("lootrun.gameDir", "run"));
        ExampleHost host = start(gameDir, args.length == 0 ? List.of("Alice:op", "Bob") : Arrays.asList(args));
        System.out.println("lootrun example host: players " + host.players.keySet() + "; type actions, one a line");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            System.out.println("> " + line);
            host.run(line).forEach(System.out::println);
        }
    }
}
