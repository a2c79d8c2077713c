// The example host: does Forge's part on the integrated server and its client, loading the mod as Forge does and running typed actions.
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The example host. Start it with the players to make ("Alice:op Bob": Alice is an operator); the first
 * player is the one at the local client. Then type one action a line:
 * <pre>
 *   Alice /lootrun stash          a command typed by a player
 *   Alice move X Y Z              the player walks there (and picks up the items lying there)
 *   Alice drop                    drops the selected hotbar stack
 *   Alice use                     uses the held item
 *   Alice click-block X Y Z       right-clicks a block
 *   Alice break X Y Z             breaks a block (Forge's BreakEvent first; a cancelled break leaves it)
 *   Alice click-entity Bob        right-clicks a player (or an entity type id, the nearest one)
 *   Alice attack zombie [N]       hits the entity (named as for click-entity) N times
 *   Alice die                     the player dies
 *   Alice respawn                 a dead player clicks respawn
 *   Alice hotbar N                the player selects hotbar slot N (0-8)
 *   Alice sneak [off]             the player holds (or lets go of) the sneak key
 *   Alice fall N                  the player lands after falling N blocks
 *   Alice portal DIMENSION        the player steps through a portal into that dimension (minecraft:the_nether, ...)
 *   Alice logout                  the player leaves the server
 *   Alice login                   the player joins again, where it left
 *   tick N                        N server and client ticks
 *   restart                       quits the world and opens it again, with the same players and blocks
 *   screen                        prints the local client's open screen
 *   click LABEL                   clicks the widget with that label on the open screen (or the text or item drawn so)
 *   type TEXT                     types into the focused field
 *   key NAME                      presses a key (escape, enter, tab, backspace, up, down, e, ...)
 *   click-slot N [shift|corner]   clicks slot N of the open container screen (shift held, or on the slot's top-left corner)
 *   hover-slot N                  prints the open screen with the mouse over slot N (its tooltip)
 *   scroll-slot N DELTA           turns the mouse wheel over slot N
 *   click-at X Y                  clicks that screen position (the window is 640 x 360)
 *   scroll-at X Y DELTA           turns the mouse wheel at that screen position
 * </pre>
 * Chat lines (and messages above the hotbar), packets that reach the client and, after client input, the
 * screen's text are printed.
 */
public final class ExampleHost {
    private final Path gameDir;
    private MinecraftServer server;
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final List<String> output = new ArrayList<>();
    private final Map<ServerPlayer, Integer> chatSeen = new LinkedHashMap<>();
    private final Map<ServerPlayer, Integer> overlaySeen = new LinkedHashMap<>();
    private final List<String> packets = new ArrayList<>();
    private ServerPlayer localServerPlayer;
    private AbstractContainerMenu serverMenu;
    private AbstractContainerMenu clientMenu;

    private ExampleHost(Path gameDir) {
        FMLPaths.loadAbsolutePaths(gameDir);
        FMLJavaModLoadingContext.loadMod(LootRunMod.class, Dist.CLIENT);
        this.gameDir = gameDir;
        startServer(List.of());
        NetworkRegistry.setClientPacketListener(packet -> packets.add(packet.getClass().getSimpleName()));
        ServerPlayer.menuOpenListener = this::openOnClient;
    }

    /** The integrated server opens the world: its levels (with the blocks of the saved ones), then Forge's server events. */
    private void startServer(List<ServerLevel> saved) {
        server = new MinecraftServer(gameDir.resolve("saves").resolve("world"));
        ServerLifecycleHooks.setCurrentServer(server);
        server.addLevel(Level.f_46428_);
        server.addLevel(Level.f_46429_);
        server.addLevel(Level.f_46430_);
        // Data-pack dimensions (data/<ns>/dimension/<path>.json on the class path and in the world's datapacks) get a level each.
        server.m_177941_().m_214159_("dimension", id -> id.m_135815_().endsWith(".json")).keySet().forEach(file -> {
            String path = file.m_135815_().substring("dimension/".length(), file.m_135815_().length() - ".json".length());
            server.addLevel(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(file.m_135827_(), path)));
        });
        for (ServerLevel old : saved) {
            ServerLevel level = server.m_129880_(old.m_46472_());
            if (level != null) {
                level.loadBlocksFrom(old);
            }
        }
        for (ServerLevel level : server.m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
    }

    /**
     * Quits the world and opens it again (data packs written meanwhile load now): the server stops, its
     * players log out, and a new server in the same world folder, its levels holding the blocks the old ones had, logs the
     * same players in, each with its saved data.
     */
    public void restart() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        List<String> specs = new ArrayList<>();
        List<ServerPlayer> saved = new ArrayList<>(players.values());
        for (ServerPlayer player : saved) {
            specs.add(player.m_36316_().getName() + (server.m_6846_().m_11303_(player.m_36316_()) ? ":op" : ""));
            server.m_6846_().m_11286_(player);
        }
        for (ServerLevel level : server.m_129785_()) {
            level.m_8895_().m_78151_();
        }
        drain();
        players.clear();
        chatSeen.clear();
        overlaySeen.clear();
        localServerPlayer = null;
        serverMenu = null;
        clientMenu = null;
        Minecraft.m_91087_().m_91152_(null);
        List<ServerLevel> levels = new ArrayList<>();
        server.m_129785_().forEach(levels::add);
        startServer(levels);
        for (int i = 0; i < specs.size(); i++) {
            join(specs.get(i), saved.get(i));
        }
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
        return join(spec, null);
    }

    /** As join(spec), the player's saved data (where it was, what it carried) loaded from its object before a restart. */
    private ServerPlayer join(String spec, ServerPlayer saved) {
        String name = spec.endsWith(":op") ? spec.substring(0, spec.length() - 3) : spec;
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (spec.endsWith(":op")) {
            server.m_6846_().m_5749_(profile);
        }
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), profile);
        if (saved != null) {
            loadPlayerData(player, saved);
        }
        players.put(name, player);
        chatSeen.put(player, 0);
        overlaySeen.put(player, 0);
        if (localServerPlayer == null) {
            localServerPlayer = player;
            server.setSingleplayerProfile(profile);
            NetworkRegistry.setLocalPlayer(player);
            startClient(player);
        }
        login(player);
        return player;
    }

    /** The player joins (Forge's PlayerLoggedInEvent) in the level and at the place it has, and is sent the data packs. */
    private void login(ServerPlayer player) {
        server.m_6846_().addPlayer(player);
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), player));
        syncClient();
    }

    /** What the world's player data keeps of a player: its level and place, inventory, game mode, health, respawn point and Forge data. */
    private void loadPlayerData(ServerPlayer player, ServerPlayer saved) {
        ServerLevel level = server.m_129880_(saved.m_9236_().m_46472_());
        if (level != null) {
            player.m_284535_(level);
            player.m_7678_(saved.m_20185_(), saved.m_20186_(), saved.m_20189_(), saved.m_146908_(), saved.m_146909_());
        }
        copy(saved.m_150109_(), player.m_150109_());
        player.m_150109_().f_35977_ = saved.m_150109_().f_35977_;
        player.m_143403_(saved.f_8941_.m_9290_());
        player.m_21153_(saved.m_21223_());
        player.m_9158_(saved.m_8963_(), saved.m_8961_(), 0.0F, true, false);
        saved.getPersistentData().m_128431_().forEach(key -> player.getPersistentData().m_128365_(key, saved.getPersistentData().m_128423_(key)));
    }

    private void startClient(ServerPlayer player) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientPacketListener connection = new ClientPacketListener(command -> output.addAll(run(player.m_36316_().getName() + " /" + command)));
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
        local.m_20260_(player.m_6144_());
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
            case "restart" -> restart();
            case "click" -> {
                String label = line.substring(words[0].length()).trim();
                // The game draws a frame between any two inputs, so the screen shows and hides its widgets first.
                minecraft.renderFrame(-1, -1);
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
            case "click-slot", "hover-slot", "scroll-slot" -> slotAction(words);
            case "click-at" -> {
                minecraft.renderFrame(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                minecraft.mouseClick(Integer.parseInt(words[1]), Integer.parseInt(words[2]), 0);
                afterClientInput();
            }
            case "scroll-at" -> {
                minecraft.scroll(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Double.parseDouble(words[3]));
                afterClientInput();
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private void runPlayerAction(ServerPlayer player, String[] words, String action) {
        boolean online = server.m_6846_().m_11314_().contains(player);
        if (online == action.equals("login")) {
            output.add("? " + player.m_36316_().getName() + (online ? " is already on" : " is not on the server"));
            return;
        }
        if (action.startsWith("/")) {
            CommandSourceStack source = new CommandSourceStack(server, player.m_284548_(), player, player.m_8088_(),
                    player.m_36316_().getName());
            server.m_129892_().m_230957_(source, action.substring(1));
            return;
        }
        switch (words[1]) {
            case "move" -> move(player, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            // Always drops the whole selected stack, as Ctrl+Q does in the game; a plain Q drops
            // one item.
            case "drop" -> player.m_36176_(player.m_150109_().m_8016_(player.m_150109_().f_35977_), false);
            case "use" -> {
                if ((player != localServerPlayer || useOnClient())
                        && !MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND))) {
                    player.m_21205_().m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
                }
            }
            case "break" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
                // Left-clicking the block comes first; the break follows when nothing cancels either.
                if (!MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP))
                        && !MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(player.m_9236_(), pos, player.m_9236_().m_8055_(pos), player))) {
                    player.m_9236_().m_46961_(pos, true);
                }
            }
            case "click-block" -> clickBlock(player, new BlockPos(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4])));
            case "click-entity" -> clickEntity(player, words[2]);
            case "attack" -> attack(player, words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1);
            case "die" -> player.m_6074_();
            case "respawn" -> {
                if (player.m_21224_()) {
                    server.m_6846_().m_11236_(player, false);
                }
            }
            // Any number is taken here; the game's server ignores a selected slot outside 0-8.
            case "hotbar" -> player.m_150109_().f_35977_ = Integer.parseInt(words[2]);
            case "sneak" -> player.m_20260_(words.length < 3 || !words[2].equals("off"));
            case "fall" -> fall(player, Float.parseFloat(words[2]));
            case "portal" -> portal(player, ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(words[2])));
            case "logout" -> server.m_6846_().m_11286_(player);
            case "login" -> login(player);
            default -> output.add("? unknown action: " + words[1]);
        }
        syncClient();
    }

    /**
     * At the local client a use is the right mouse button: Forge's mouse event (which a mod may take, and then the
     * server hears nothing), then the held item's use on the client side; true when it goes on to the server.
     */
    private boolean useOnClient() {
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0))) {
            return false;
        }
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        local.m_21205_().m_41682_(local.m_9236_(), local, InteractionHand.MAIN_HAND);
        return true;
    }

    /**
     * Landing after a fall (the host's causeFallDamage): Forge's LivingFallEvent may cancel it or change the distance
     * and multiplier; each block past the third costs a point of health.
     */
    private void fall(ServerPlayer player, float distance) {
        LivingFallEvent event = new LivingFallEvent(player, distance, 1.0F);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            // Jump Boost is not subtracted here, unlike the game. At multiplier 1, a 10-block fall
            // costs ceil(7 * 1) = 7 health.
            int damage = (int) Math.ceil((event.getDistance() - 3.0F) * event.getDamageMultiplier());
            if (damage > 0) {
                player.m_6469_(new DamageSource("fall", null), damage);
            }
        }
        output.add(player.m_36316_().getName() + " lands after " + distance + " blocks: health " + player.m_21223_());
    }

    /** A portal takes the player to the same place in the other level (the host's changeDimension, which posts Forge's travel event). */
    private void portal(ServerPlayer player, ResourceKey<Level> dimension) {
        ServerLevel level = server.m_129880_(dimension);
        if (level == null) {
            output.add("? no dimension " + dimension.m_135782_());
            return;
        }
        // The coordinates stay as they are; the game scales X and Z by the dimensions' coordinate
        // scale (8 for the Nether) and looks for or builds a portal.
        player.m_8999_(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        output.add(player.m_36316_().getName() + " is in " + player.m_9236_().m_46472_().m_135782_());
    }

    private void clickBlock(ServerPlayer player, BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit))) {
            return;
        }
        // The sneak test below looks only at the main hand; the game skips the block's use when
        // either hand holds something.
        BlockState state = player.m_9236_().m_8055_(pos);
        // Sneaking with something in hand skips the block's own use, as the game does.
        InteractionResult result = player.m_6144_() && !player.m_21205_().m_41619_() ? InteractionResult.PASS
                : state.m_60734_().m_6227_(state, player.m_9236_(), pos, player, InteractionHand.MAIN_HAND, hit);
        if (!result.m_19077_()) {
            ItemStack held = player.m_21205_();
            held.m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        }
    }

    private void clickEntity(ServerPlayer player, String target) {
        Entity entity = entityNamed(player, target);
        if (entity != null) {
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, entity));
        }
    }

    /** The player walks there and touches the items lying within reach (the host picks them up). */
    private void move(ServerPlayer player, double x, double y, double z) {
        player.m_6021_(x, y, z);
        for (Entity entity : new ArrayList<>(player.m_9236_().entities())) {
            if (entity instanceof ItemEntity item && Math.abs(item.m_20185_() - x) <= 1.5D && Math.abs(item.m_20189_() - z) <= 1.5D
                    && item.m_20186_() - y >= -1.0D && item.m_20186_() - y <= 2.5D) {
                item.m_6123_(player);
            }
        }
    }

    /** The player hits the entity (a player's name, or the nearest one of an entity type) N times. */
    private void attack(ServerPlayer player, String target, int times) {
        Entity entity = entityNamed(player, target);
        for (int i = 0; entity != null && i < times && entity.m_6084_(); i++) {
            player.m_5706_(entity);
        }
        if (entity instanceof net.minecraft.world.entity.LivingEntity living) {
            output.add(target + (living.m_6084_() ? " health " + living.m_21223_() : " died"));
        }
    }

    /** A player by name, or the entity of that type nearest to the player; null (and a note) when there is none. */
    private Entity entityNamed(ServerPlayer player, String target) {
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
        }
        return entity;
    }

    /** One server tick, then one client tick (Forge's ClientTickEvent around the open screen's tick). */
    public void tick() {
        // Forge's config watcher: config files edited on disk are read again between ticks.
        FMLJavaModLoadingContext.reloadChangedConfigs();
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

    /** The mouse moves onto slot N of the open container screen (a frame is drawn there), then clicks, rests or scrolls. */
    private void slotAction(String[] words) {
        Minecraft minecraft = Minecraft.m_91087_();
        int index = Integer.parseInt(words[1]);
        if (!(minecraft.f_91080_ instanceof AbstractContainerScreen<?> screen) || index < 0 || index >= screen.m_6262_().f_38839_.size()) {
            output.add("? no slot " + index);
            return;
        }
        List<String> flags = Arrays.asList(words);
        int[] pos = screen.slotScreenPos(screen.m_6262_().f_38839_.get(index));
        int offset = flags.contains("corner") ? 2 : 8;
        int x = pos[0] + offset;
        int y = pos[1] + offset;
        minecraft.renderFrame(x, y);
        switch (words[0]) {
            case "hover-slot" -> {
                showScreen(x, y);
                return;
            }
            case "scroll-slot" -> minecraft.scroll(x, y, Double.parseDouble(words[2]));
            default -> {
                Screen.setHeldModifiers(flags.contains("shift") ? GLFW.GLFW_MOD_SHIFT : 0);
                minecraft.mouseClick(x, y, 0);
                Screen.setHeldModifiers(0);
            }
        }
        afterClientInput();
    }

    private void showScreen() {
        showScreen(-1, -1);
    }

    private void showScreen(int mouseX, int mouseY) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        List<String> text = Minecraft.m_91087_().renderFrame(mouseX, mouseY);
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
        for (Map.Entry<ServerPlayer, Integer> seen : overlaySeen.entrySet()) {
            List<Component> overlay = seen.getKey().overlayMessages();
            for (int i = seen.getValue(); i < overlay.size(); i++) {
                output.add("[overlay " + seen.getKey().m_36316_().getName() + "] " + overlay.get(i).getString());
            }
            seen.setValue(overlay.size());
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
