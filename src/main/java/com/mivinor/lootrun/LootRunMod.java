/*
 * Entry point and command facade for the lootrun mod. The constructor wires registries, the COMMON
 * config, the network channel and the event handlers. Custom-map datapacks are also installed
 * here, before any world exists. The static methods are what commands and menus call. Stash,
 * trade, map-select and raid-start actions are all gated on the player being in
 * ExtractionDimensions.HIDEOUT. Most state changes follow one pattern: GameData.load, then mutate,
 * then save, then LootRunNetwork.sync so the client mirrors the stored state. Most of the
 * remaining methods only delegate to the service classes that hold the actual raid, insurance,
 * hideout and custom-map logic.
 */
package com.mivinor.lootrun;

import com.mivinor.lootrun.custommap.CustomMapAdminService;
import com.mivinor.lootrun.custommap.CustomMapEvents;
import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

@SuppressWarnings("null")
@Mod(LootRunMod.MOD_ID)
public class LootRunMod {
    public static final String MOD_ID = "lootrun";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Name of the boolean flag in an item's tag that isExtractionTerminal requires to be true.
     */
    public static final String EXTRACTION_TERMINAL_TAG = "lootrunExtractionTerminal";
    /**
     * Tag key names are public constants so code that writes a tag and code that reads it share
     * one spelling.
     */
    public static final String INSURED_ITEM_TAG = "lootrunInsured";
    public static final String INSURANCE_OWNER_TAG = "lootrunInsuranceOwner";

    /**
     * Forge calls this once during mod construction. The deferred registers must be attached to
     * the mod bus here, before registry events fire, or their entries are never registered.
     */
    public LootRunMod(FMLJavaModLoadingContext context) {
        IEventBus modBus = context.getModEventBus();
        LootRunBlocks.BLOCKS.register(modBus);
        LootRunBlockEntities.BLOCK_ENTITIES.register(modBus);
        LootRunItems.ITEMS.register(modBus);
        LootRunItems.TABS.register(modBus);
        LootRunMenus.MENUS.register(modBus);
        // COMMON config, so the same LootRunForgeConfig.SPEC values apply on both client and
        // server sides.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, LootRunForgeConfig.SPEC);
        modBus.addListener(LootRunItems::addCreativeTabItems);
        modBus.addListener(LootRunForgeConfig::onConfigChanged);
        LootRunNetwork.register();
        // Construction comes before any world loads, so known custom maps get their dimension files
        // in every save now and load with the world instead of after a restart.
        CustomMapManager.preinstallDatapacksForKnownWorlds();
        // Registering the instance is what makes the non-static @SubscribeEvent onRegisterCommands
        // receive events. The two handler objects after it are registered the same way.
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(new CustomMapEvents());
        MinecraftForge.EVENT_BUS.register(new RaidTaskInteractionEvents());
    }

    /**
     * Package-level hook so other classes can log through this class's logger without owning one.
     */
    static void logError(String message, Throwable throwable) {
        LOGGER.error(message, throwable);
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // All command trees are built in LootRunCommands. This class only supplies the handlers
        // they call.
        LootRunCommands.register(event);
    }

    /**
     * Returns false, after sending the stash_hideout_only message, when the player is not in
     * HIDEOUT. The menu factory ignores its third argument and builds a StashMenu from the id and
     * inventory only. The sync afterwards pushes current GameData so the opened stash shows
     * up-to-date contents.
     */
    public static boolean openStash(ServerPlayer player) {
        if (!player.m_9236_().m_46472_().equals(ExtractionDimensions.HIDEOUT)) {
            player.m_5661_(Text.tr(Text.key("message.stash_hideout_only")), false);
            return false;
        }
        player.m_5893_(new SimpleMenuProvider((id, inv, p) -> new StashMenu(id, inv), Text.tr(Text.key("screen.stash"))));
        LootRunNetwork.sync(player);
        return true;
    }

    /**
     * The custom-map handlers below pass straight through to CustomMapAdminService, and their int
     * results are returned unchanged as command results.
     */
    static int customMapImport(ServerPlayer player, String slug) {
        return CustomMapAdminService.customMapImport(player, slug);
    }

    static int customMapDelete(ServerPlayer player, String levelId) {
        return CustomMapAdminService.customMapDelete(player, levelId);
    }

    static int customMapReset(ServerPlayer player, String mapId) {
        return CustomMapAdminService.customMapReset(player, mapId);
    }

    static int customMapPlayerReset(ServerPlayer player, String mapId) {
        return CustomMapAdminService.customMapPlayerReset(player, mapId);
    }

    static int customMapAdminReset(ServerPlayer player, String levelId) {
        return CustomMapAdminService.customMapAdminReset(player, levelId);
    }

    static int customMapRename(ServerPlayer player, String mapId, String name) {
        return CustomMapAdminService.customMapRename(player, mapId, name);
    }

    static int customMapEdit(ServerPlayer player, String mapId) {
        return CustomMapAdminService.customMapEdit(player, mapId);
    }

    static int customMapEditExit(ServerPlayer player) {
        return CustomMapAdminService.customMapEditExit(player);
    }

    /**
     * Reports how many tasks loaded and how many messages the reload produced. It returns 1
     * regardless of that message count.
     */
    static int reloadTasks(ServerPlayer player) {
        TaskRegistry.LoadResult result = TaskRegistry.reload(player.m_20194_());
        player.m_5661_(Text.tr(Text.key("message.task_reload_summary"), result.loaded(), result.messages().size()), false);
        return 1;
    }

    /**
     * Sends one line per registered task. With no tasks nothing is sent, but the command still
     * succeeds.
     */
    static int listTasks(ServerPlayer player) {
        for (TaskConfig task : TaskRegistry.all()) {
            player.m_5661_(Text.tr(Text.key("message.task_list_entry"), task.id, task.type, task.category, task.source), false);
        }
        return 1;
    }

    /**
     * Every issue of any level is shown, but only ERROR issues are counted. Two warnings and one
     * error give errors = 1 and a result of 0, while warnings alone still return 1.
     */
    static int validateTasks(ServerPlayer player) {
        int errors = 0;
        for (TaskConfig task : TaskRegistry.all()) {
            for (TaskValidator.Issue issue : TaskValidator.validate(task)) {
                player.m_5661_(Text.tr(Text.key("message.task_validation_issue"), task.id, issue.level(), issue.message()), false);
                if (issue.level() == TaskValidator.Level.ERROR) errors++;
            }
        }
        return errors == 0 ? 1 : 0;
    }

    static int forceNextTask(ServerPlayer player, String id) {
        // An unknown id fails with result 0 and sends no message to the player.
        if (TaskRegistry.get(id) == null) return 0;
        TaskRegistry.setForcedNextMain(id);
        player.m_5661_(Text.tr(Text.key("message.task_forced_next"), id), false);
        return 1;
    }

    static int listContracts(ServerPlayer player) {
        // Accepted contracts are joined with ", ". An empty list prints the message with an empty
        // string.
        player.m_5661_(Text.tr(Text.key("message.task_accepted_contracts"), String.join(", ", GameData.load(player).acceptedContracts)), false);
        return 1;
    }

    /**
     * Order matters: hideout gate, then index bounds (0 to stash size minus 1), then pricing, then
     * the actual sale. The quote is made on a preview stack rebuilt from the stash entry, so
     * checking sellability changes nothing stored.
     */
    static int sellStashIndex(ServerPlayer player, int index, int count) {
        if (!player.m_9236_().m_46472_().equals(ExtractionDimensions.HIDEOUT)) {
            player.m_5661_(Text.tr(Text.key("message.trade_hideout_only")), false);
            return 0;
        }
        GameData data = GameData.load(player);
        if (index < 0 || index >= data.stash.size()) {
            player.m_5661_(Text.tr(Text.key("message.invalid_stash_item")), false);
            return 0;
        }
        ItemStack preview = data.stash.get(index).toStack();
        // A negative count means the whole entry. Otherwise it is capped at the entry's size, so
        // count 10 on an entry of 4 sells 4, and count 3 sells 3.
        int sellCount = count < 0 ? preview.m_41613_() : Math.min(count, preview.m_41613_());
        preview.m_41764_(sellCount);
        // The preview's count was set just above, so the quote covers exactly the amount about to
        // be sold.
        TradeQuote quote = TradePricingService.quote(player.m_20194_(), TradeConfig.load(player.m_20194_()), preview);
        if (!quote.canSell()) {
            player.m_5661_(Text.tr(Text.key("message.sell_item_blocked_reason"), preview.m_41786_(), Text.tr(quote.sellReasonOrDefault())), false);
            return 0;
        }
        // The stash is only changed inside sellStashItem, and only after the quote allowed the
        // sale. A false result is reported as a generic failure.
        if (!data.sellStashItem(player.m_20194_(), index, sellCount)) {
            player.m_5661_(Text.tr(Text.key("message.sell_failed")), false);
            return 0;
        }
        LootRunNetwork.sync(player);
        return 1;
    }

    /**
     * Multi-slot variant with no bounds or quote checks of its own. It hands the indices and count
     * to GameData.sellStashItems and returns how many were sold as the command result, treating
     * zero or less as failure.
     */
    static int sellStashIndices(ServerPlayer player, java.util.List<Integer> indices, int count) {
        if (!player.m_9236_().m_46472_().equals(ExtractionDimensions.HIDEOUT)) {
            player.m_5661_(Text.tr(Text.key("message.trade_hideout_only")), false);
            return 0;
        }
        GameData data = GameData.load(player);
        int sold = data.sellStashItems(player.m_20194_(), indices, count);
        if (sold <= 0) {
            player.m_5661_(Text.tr(Text.key("message.sell_failed")), false);
            return 0;
        }
        LootRunNetwork.sync(player);
        return sold;
    }

    /**
     * Besides the player state, it also syncs the trade config, which the TradeMenu client side
     * needs for its prices.
     */
    public static void useTradeTerminal(ServerPlayer player) {
        if (!player.m_9236_().m_46472_().equals(ExtractionDimensions.HIDEOUT)) {
            player.m_5661_(Text.tr(Text.key("message.trade_hideout_only")), false);
            return;
        }
        player.m_5893_(new SimpleMenuProvider((id, inv, p) -> new TradeMenu(id, inv), Text.tr(Text.key("screen.trade"))));
        LootRunNetwork.sync(player);
        LootRunNetwork.syncTradeConfig(player);
    }

    /**
     * Only the hideout gate lives here. Building and sending the map list is done by
     * LootRunNetwork.openMapSelect.
     */
    public static void showRaidChoices(ServerPlayer player) {
        if (!player.m_9236_().m_46472_().equals(ExtractionDimensions.HIDEOUT)) {
            player.m_5661_(Text.tr(Text.key("message.map_hideout_only")), false);
            return;
        }
        LootRunNetwork.openMapSelect(player);
    }

    /**
     * Command form of a purchase. A null parse result and an id absent from the item registry both
     * get the unknown_item message. Items.f_41852_ is rejected separately with cannot_buy_air. The
     * count is passed through unclamped, because buyItemStack clamps it.
     */
    static int buyItem(ServerPlayer player, String id, int count) {
        if (!player.m_9236_().m_46472_().equals(ExtractionDimensions.HIDEOUT)) {
            player.m_5661_(Text.tr(Text.key("message.trade_hideout_only")), false);
            return 0;
        }
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null || !ForgeRegistries.ITEMS.containsKey(key)) {
            player.m_5661_(Text.tr(Text.key("message.unknown_item"), id), false);
            return 0;
        }
        Item item = ForgeRegistries.ITEMS.getValue(key);
        if (item == Items.f_41852_) {
            player.m_5661_(Text.tr(Text.key("message.cannot_buy_air")), false);
            return 0;
        }
        return buyItemStack(player, new ItemStack(item, count));
    }

    /**
     * Public entry also used outside commands, which is why the hideout gate is repeated.
     * DimensionUnlockItem stacks are refused here because dimension unlocks are bought through
     * buyDimensionUnlock, which grants the unlock rather than stashing an item.
     */
    public static int buyItemStack(ServerPlayer player, ItemStack requestedStack) {
        if (!player.m_9236_().m_46472_().equals(ExtractionDimensions.HIDEOUT)) {
            player.m_5661_(Text.tr(Text.key("message.trade_hideout_only")), false);
            return 0;
        }
        if (requestedStack == null || requestedStack.m_41619_() || requestedStack.m_41720_() == Items.f_41852_ || requestedStack.m_41720_() instanceof DimensionUnlockItem) {
            player.m_5661_(Text.tr(Text.key("message.invalid_shop_item")), false);
            return 0;
        }
        ItemStack stack = requestedStack.m_41777_();
        // The count is clamped to between 1 and the stack's m_41741_() value. A request of 100
        // against a limit of 64 becomes 64, and a request of 0 becomes 1.
        stack.m_41764_(Math.max(1, Math.min(stack.m_41613_(), stack.m_41741_())));
        TradeConfig config = TradeConfig.load(player.m_20194_());
        TradeQuote quote = TradePricingService.quote(player.m_20194_(), config, stack);
        // A hidden item cannot be bought even when canBuy is true, and the quote's buy reason (or
        // its default) is shown instead.
        if (!quote.canBuy() || quote.hidden()) {
            player.m_5661_(Text.tr(Text.key("message.buy_item_blocked_reason"), stack.m_41786_(), Text.tr(quote.buyReasonOrDefault())), false);
            return 0;
        }
        GameData data = GameData.load(player);
        int total = quote.buyPrice();
        // Money is compared against the quote for the clamped stack, so the price shown is what
        // the player actually pays.
        if (data.money < total) {
            player.m_5661_(Text.tr(Text.key("message.not_enough_coins"), total), false);
            return 0;
        }
        // Deduct, add to stash, then save as one step with no early return in between. Sync comes
        // last so the client receives the saved state.
        data.money -= total;
        data.addStackToStash(stack);
        data.save();
        LootRunNetwork.sync(player);
        return 1;
    }

    /**
     * Returns 0 for null, for a stack whose m_41619_() is true, or for an item the quote refuses
     * to sell. Negative prices are floored to 0. A null server falls back to a freshly built
     * TradeConfig instead of loading one.
     */
    public static int sellValue(MinecraftServer server, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0;
        TradeQuote quote = TradePricingService.quote(server, server == null ? new TradeConfig() : TradeConfig.load(server), stack);
        return quote.canSell() ? Math.max(0, quote.sellPrice()) : 0;
    }

    /**
     * Mirror of sellValue for purchases, with the same null-server fallback and the same floor of
     * 0.
     */
    public static int buyPrice(MinecraftServer server, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0;
        TradeQuote quote = TradePricingService.quote(server, server == null ? new TradeConfig() : TradeConfig.load(server), stack);
        return quote.canBuy() ? Math.max(0, quote.buyPrice()) : 0;
    }

    /**
     * Buys a raid dimension unlock for money instead of an item. The id must parse, the raid level
     * must exist on the server and the entry must be unlockable; any one failure gives
     * dimension_unavailable.
     */
    static int buyDimensionUnlock(ServerPlayer player, String id) {
        if (!player.m_9236_().m_46472_().equals(ExtractionDimensions.HIDEOUT)) {
            player.m_5661_(Text.tr(Text.key("message.trade_hideout_only")), false);
            return 0;
        }
        ResourceLocation key = ResourceLocation.m_135820_(id);
        ResourceKey<Level> dim = ExtractionDimensions.raid(id);
        if (key == null || player.m_20194_() == null || dim == null || player.m_20194_().m_129880_(dim) == null || !ExtractionDimensions.isUnlockableEntry(key.toString())) {
            player.m_5661_(Text.tr(Text.key("message.dimension_unavailable"), id), false);
            return 0;
        }
        GameData data = GameData.load(player);
        // An existing unlock is refused before any charge, so buying twice never costs twice.
        if (data.canEnterDimension(key.toString())) {
            player.m_5661_(Text.tr(Text.key("message.dimension_already_unlocked"), key), false);
            return 0;
        }
        // The price comes from quoting the unlock scroll item for this key. The floor of 1 means a
        // zero or negative quote still costs 1 coin.
        ItemStack scroll = LootRunItems.scroll(key.toString());
        TradeQuote quote = TradePricingService.quote(player.m_20194_(), TradeConfig.load(player.m_20194_()), scroll);
        int price = Math.max(1, quote.buyPrice());
        if (data.money < price) {
            player.m_5661_(Text.tr(Text.key("message.not_enough_coins"), price), false);
            return 0;
        }
        // The charge and the unlock are saved together before the sync and the confirmation
        // message.
        data.money -= price;
        data.unlockDimension(key.toString());
        data.save();
        LootRunNetwork.sync(player);
        player.m_5661_(Text.tr(Text.key("message.dimension_unlocked"), key), false);
        return 1;
    }

    static int acceptPartyInvite(ServerPlayer player) {
        return RaidTeamService.acceptPartyInvite(player);
    }

    static int declinePartyInvite(ServerPlayer player) {
        return RaidTeamService.declinePartyInvite(player);
    }

    static int leaveParty(ServerPlayer player) {
        return RaidTeamService.leaveParty(player);
    }

    /**
     * Overloads without a time of day pass "default", which normalizeRaidTime then resolves.
     */
    static int startRaid(ServerPlayer player, String mapId, int difficulty) {
        return startRaid(player, mapId, difficulty, "default");
    }

    /**
     * Validates the whole party first and reports failures to the initiator; null means nothing
     * changed. One random session id is shared by every member, which ties their raid states
     * together.
     */
    static int startRaid(ServerPlayer player, String mapId, int difficulty, String timeOfDay) {
        RaidStartPlan plan = validateRaidStart(player, mapId, difficulty, timeOfDay, true);
        if (plan == null) return 0;
        String sessionId = java.util.UUID.randomUUID().toString();
        for (ServerPlayer member : plan.party()) {
            GameData data = GameData.load(member);
            data.startPreparingRaid(plan.destination().m_135782_().toString(), mapId, plan.difficulty(), sessionId, plan.normalizedTime(), plan.extractionMode().id());
            HideoutService.clearReadySync(member);
            setHideoutRespawn(member);
            // Members for whom m_7500_() is true skip recording entry items, so only the others
            // have their carried items captured for raid bookkeeping.
            if (!member.m_7500_()) {
                recordEntryItems(member, data, ExtractionConfig.load(member.m_20194_()));
            }
            // Each member starts at progress 0 in the queued stage for the destination. The chat
            // line differs when the extraction mode uses the dragon portal.
            LootRunNetwork.syncRaidPreparation(member, true, 0, Text.key("stage.queued"), plan.destination().m_135782_().toString());
            member.m_5661_(Text.tr(Text.key(plan.extractionMode().usesDragonPortal() ? "message.entering_raid_dragon" : "message.entering_raid"), mapId), true);
        }
        return 1;
    }

    static int proposeRaid(ServerPlayer player, String mapId, int difficulty) {
        return proposeRaid(player, mapId, difficulty, "default");
    }

    static int proposeRaid(ServerPlayer player, String mapId, int difficulty, String timeOfDay) {
        return RaidTeamService.proposeRaid(player, mapId, difficulty, timeOfDay);
    }

    /**
     * Runs the full validation with reporting on, so a failed check also sends the failure
     * messages to the initiator.
     */
    static boolean canStartRaidParty(ServerPlayer initiator, String mapId, int difficulty, String timeOfDay) {
        return validateRaidStart(initiator, mapId, difficulty, timeOfDay, true) != null;
    }

    static int readyRaidProposal(ServerPlayer player) {
        return RaidTeamService.readyRaidProposal(player);
    }

    static int rejectRaidProposal(ServerPlayer player) {
        return RaidTeamService.rejectRaidProposal(player);
    }

    static int cancelRaidProposal(ServerPlayer player) {
        return RaidTeamService.cancelRaidProposal(player);
    }

    private static java.util.List<ServerPlayer> raidPartyMembers(ServerPlayer player) {
        return RaidTeamService.raidPartyMembers(player);
    }

    /**
     * Carries the values validation already resolved, so startRaid does not look them up again.
     */
    private record RaidStartPlan(ResourceKey<Level> destination, java.util.List<ServerPlayer> party, int difficulty, String normalizedTime, ExtractionMode extractionMode) {
    }

    /**
     * Returns null without a message when the server is missing, and with the raid_map_unknown
     * message when the map has no registered or loaded level. When reportFailure is false, all
     * failures stay silent.
     */
    private static RaidStartPlan validateRaidStart(ServerPlayer initiator, String mapId, int difficulty, String timeOfDay, boolean reportFailure) {
        if (initiator.m_20194_() == null) return null;
        ResourceKey<Level> dest = ExtractionDimensions.raid(mapId);
        if (dest == null || initiator.m_20194_().m_129880_(dest) == null) {
            if (reportFailure) {
                initiator.m_5661_(Text.tr(Text.key("message.raid_map_unknown"), mapId), false);
            }
            return null;
        }
        boolean customMap = CustomMapManager.isCustomDimension(dest);
        ExtractionMode extractionMode = resolveRaidExtractionMode(initiator.m_20194_(), mapId, dest);
        String requiredDim = ExtractionDimensions.unlockKey(mapId, dest);
        ResourceLocation requiredUnlock = ResourceLocation.m_135820_(requiredDim);
        java.util.List<ServerPlayer> members = RaidTeamService.onlinePartyMembers(initiator);
        // A player with no online party is treated as a party of one.
        if (members.isEmpty()) members = java.util.List.of(initiator);
        // The first blocked member stops the check. One unavailable member blocks the whole party,
        // and later members are not examined.
        for (ServerPlayer member : members) {
            Component blocker = raidEntryFailure(member, dest, customMap, extractionMode, requiredDim, requiredUnlock);
            if (blocker != null) {
                if (reportFailure) {
                    reportRaidEntryFailure(initiator, members.size(), member, blocker);
                }
                return null;
            }
        }
        // The difficulty is clamped and the time normalised here, so every member receives the
        // same cleaned values.
        return new RaidStartPlan(dest, members, RaidDifficultyMath.clamp(difficulty), normalizeRaidTime(timeOfDay), extractionMode);
    }

    /**
     * Returns the first reason this player cannot enter, or null when entry is allowed. Checks run
     * in this order: hideout, raid already active or preparing, server, then map-specific rules.
     */
    private static Component raidEntryFailure(ServerPlayer player, ResourceKey<Level> dest, boolean customMap, ExtractionMode extractionMode, String requiredDim, ResourceLocation requiredUnlock) {
        if (!levelIsHideout(player)) {
            return Text.tr(Text.key("message.raid_hideout_only"));
        }
        GameData data = GameData.load(player);
        if (data.inAction || data.isPreparingRaid()) {
            return Text.tr(Text.key("message.raid_already_running"));
        }
        if (player.m_20194_() == null) {
            return Text.tr(Text.key("message.raid_map_unknown"), dest.m_135782_());
        }
        // Custom maps skip the per-player unlock check. Instead they must be enterable now and,
        // when the extraction mode needs configured points, must have at least one.
        if (customMap) {
            if (!CustomMapManager.canEnter(player.m_20194_(), dest)) {
                return Text.tr(Text.key("message.custom_map_unavailable_restart"));
            }
            if (extractionMode.requiresConfiguredPoints() && CustomMapManager.extractionPoints(player.m_20194_(), dest).isEmpty()) {
                return Text.tr(Text.key("message.custom_map_no_extraction_points"));
            }
        } else if (!data.canEnterDimension(requiredDim)) {
            // Falls back to the raw required string when it did not parse to a ResourceLocation.
            return Text.tr(Text.key("message.dimension_locked"), requiredUnlock == null ? requiredDim : requiredUnlock);
        }
        return null;
    }

    private static void reportRaidEntryFailure(ServerPlayer initiator, int partySize, ServerPlayer player, Component blocker) {
        // The member's name is added only in a real party where someone else is blocked. A solo
        // initiator sees only the reason.
        if (partySize > 1 && !initiator.m_20148_().equals(player.m_20148_())) {
            initiator.m_5661_(Text.tr(Text.key("message.team_raid_member_unavailable"), player.m_36316_().getName()), false);
        }
        initiator.m_5661_(blocker, false);
    }

    /**
     * Dragon battle entries always use DRAGON_PORTAL. Other custom maps use their own configured
     * mode, and everything else uses POINTS.
     */
    private static ExtractionMode resolveRaidExtractionMode(MinecraftServer server, String mapId, ResourceKey<Level> dest) {
        if (ExtractionDimensions.isDragonBattleEntry(mapId)) {
            return ExtractionMode.DRAGON_PORTAL;
        }
        return CustomMapManager.isCustomDimension(dest)
                ? CustomMapManager.extractionMode(server, dest)
                : ExtractionMode.POINTS;
    }

    static boolean raidExpired(GameData data, ExtractionConfig config) {
        return RaidSessionService.raidExpired(data, config);
    }

    static void killPlayerForRaidTimeout(ServerPlayer player, GameData data) {
        RaidSessionService.killPlayerForRaidTimeout(player, data);
    }

    /**
     * Same hideout test that the trade and stash methods perform inline.
     */
    static boolean levelIsHideout(ServerPlayer player) {
        return player.m_9236_().m_46472_().equals(ExtractionDimensions.HIDEOUT);
    }

    /**
     * Marks the inventory changed and calls m_38946_() on f_36096_. It then sends one
     * ClientboundContainerSetContentPacket for f_36095_, carrying its f_38840_, m_182424_(),
     * m_38927_() and m_142621_(). That way the client gets the whole container in a single packet.
     */
    public static void syncPlayerInventory(ServerPlayer player) {
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        player.f_8906_.m_9829_(new ClientboundContainerSetContentPacket(
                player.f_36095_.f_38840_,
                player.f_36095_.m_182424_(),
                player.f_36095_.m_38927_(),
                player.f_36095_.m_142621_()
        ));
    }

    static void endRaidWithoutResult(ServerPlayer player, GameData data) {
        RaidSessionService.endRaidWithoutResult(player, data);
    }

    static void requestCustomMapReset(MinecraftServer server, String levelId) {
        CustomMapAdminService.requestCustomMapReset(server, levelId);
    }

    /**
     * Insurance state is stored on the item stacks through InsuranceService. These three methods
     * keep a public entry on this class.
     */
    public static void toggleInsurance(ServerPlayer player, int slotIndex) {
        InsuranceService.toggleInsurance(player, slotIndex);
    }

    public static boolean isInsured(ItemStack stack) {
        return InsuranceService.isInsured(stack);
    }

    public static boolean isInsuredBy(ItemStack stack, UUID playerId) {
        return InsuranceService.isInsuredBy(stack, playerId);
    }

    static int recoverInsuredItems(ServerPlayer player, GameData data) {
        return RaidInventoryService.recoverInsuredItems(player, data);
    }

    /**
     * Hideout travel and teleports are handled by HideoutService. These wrappers keep the older
     * call sites working unchanged.
     */
    static boolean returnToHideout(ServerPlayer player) {
        return HideoutService.returnToHideout(player);
    }

    static void setHideoutRespawn(ServerPlayer player) {
        HideoutService.setHideoutRespawn(player);
    }

    static boolean teleportInternal(ServerPlayer player, ResourceKey<Level> dimension) {
        return HideoutService.teleportInternal(player, dimension);
    }

    static boolean teleportInternal(ServerPlayer player, net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        return HideoutService.teleportInternal(player, level, pos);
    }

    static void grantFallProtection(ServerPlayer player, int ticks) {
        HideoutService.grantFallProtection(player, ticks);
    }

    /**
     * Arrival position and chunk-loading helpers for raid maps. Each wrapper returns
     * RaidMapService's result unchanged.
     */
    static BlockPos findRaidArrivalPos(net.minecraft.server.level.ServerLevel level, ServerPlayer player, BlockPos anchor, SharedRaidState shared, String mapId) {
        return RaidMapService.findRaidArrivalPos(level, player, anchor, shared, mapId);
    }

    static BlockPos raidArrivalAnchor(net.minecraft.server.level.ServerLevel level, String mapId) {
        return RaidMapService.raidArrivalAnchor(level, mapId);
    }

    static BlockPos safeSurfacePos(net.minecraft.server.level.ServerLevel level, int x, int z) {
        return RaidMapService.safeSurfacePos(level, x, z);
    }

    static boolean isSafeStandingPos(net.minecraft.server.level.ServerLevel level, BlockPos feet) {
        return RaidMapService.isSafeStandingPos(level, feet);
    }

    /**
     * Chunk loading progress as a count: loaded out of total.
     */
    record ChunkLoadProgress(int loaded, int total) {
    }

    static ChunkLoadProgress chunkLoadProgress(net.minecraft.server.level.ServerLevel level, java.util.List<net.minecraft.world.level.ChunkPos> chunks) {
        return RaidMapService.chunkLoadProgress(level, chunks);
    }

    static ChunkLoadProgress singleChunkProgress(net.minecraft.server.level.ServerLevel level, net.minecraft.world.level.ChunkPos pos) {
        return RaidMapService.singleChunkProgress(level, pos);
    }

    /**
     * Converts chunk progress into a value within the band that starts at start and spans range,
     * as RaidMapService computes it.
     */
    static int loadingProgressBetween(int start, int range, ChunkLoadProgress progress) {
        return RaidMapService.loadingProgressBetween(start, range, progress);
    }

    static boolean forceLoadExtractionPointChunks(net.minecraft.server.level.ServerLevel level, GameData data, int ticket, ExtractionConfig config, SharedRaidState shared) {
        return RaidMapService.forceLoadExtractionPointChunks(level, data, ticket, config, shared);
    }

    static boolean forceLoadArrivalChunks(net.minecraft.server.level.ServerLevel level, net.minecraft.world.level.ChunkPos center, int ticket, int targetChunkCount, SharedRaidState shared) {
        return RaidMapService.forceLoadArrivalChunks(level, center, ticket, targetChunkCount, shared);
    }

    /**
     * Terminal creation, raid timing and loot removal all live in RaidInventoryService.
     */
    static ItemStack createExtractionTerminal(GameData data) {
        return RaidInventoryService.createExtractionTerminal(data);
    }

    static String normalizeRaidTime(String value) {
        return RaidMapService.normalizeRaidTime(value);
    }

    static void applyRaidTimeSelection(net.minecraft.server.level.ServerLevel level, String timeOfDay) {
        RaidInventoryService.applyRaidTimeSelection(level, timeOfDay);
    }

    static java.util.List<ItemStack> removeRaidLootFromInventory(ServerPlayer player, GameData data, ExtractionConfig config) {
        return RaidInventoryService.removeRaidLootFromInventory(player, data, config);
    }

    static void removeRaidTerminals(ServerPlayer player) {
        RaidInventoryService.removeRaidTerminals(player);
    }

    private static void recordEntryItems(ServerPlayer player, GameData data, ExtractionConfig config) {
        RaidInventoryService.recordEntryItems(player, data, config);
    }

    static void syncRaidTimer(ServerPlayer player, GameData data, ExtractionConfig config) {
        RaidInventoryService.syncRaidTimer(player, data, config);
    }

    /**
     * The three tests are evaluated left to right and stop at the first false. The tag flag is
     * therefore read only when the item matches and m_41782_() is true.
     */
    public static boolean isExtractionTerminal(ItemStack stack) {
        return stack.m_150930_(LootRunItems.EXTRACTION_TERMINAL.get()) && stack.m_41782_() && stack.m_41783_().m_128471_(EXTRACTION_TERMINAL_TAG);
    }

    /**
     * Raid task tools are at present exactly extraction terminals.
     */
    public static boolean isRaidTaskTool(ItemStack stack) {
        return isExtractionTerminal(stack);
    }

    /**
     * Joins the three coordinates with commas and no spaces. Components 10, 64 and -3 give
     * "10,64,-3", which parsePosKey reads back.
     */
    static String posKey(BlockPos pos) {
        return pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    /**
     * Returns null for null or blank input, for a count of parts other than 3 ("10,64" fails), and
     * for any non-integer part. Integer.parseInt does not trim, so "10, 64, -3" also yields null.
     */
    static BlockPos parsePosKey(String key) {
        if (key == null || key.isBlank()) return null;
        String[] parts = key.split(",");
        if (parts.length != 3) return null;
        try {
            return new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
