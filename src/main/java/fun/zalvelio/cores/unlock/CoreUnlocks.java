/*
 * Gates items, blocks, attacks, item use and totems behind named cores. Each player's unlocked
 * cores live in an attachment, which is mirrored to the client. refresh rebuilds one matcher per
 * configured core whenever that core's config list object changes, and a per-item cache of
 * matching cores is cleared on every rebuild and on tag reloads. unlock, revoke and login update
 * the attachment, sync it, and award or reset recipes whose results are gated. MATCHERS and
 * PARSED_FROM are guarded by the class monitor, while lockedBy reads the live attachment on a
 * ServerPlayer and the client mirror otherwise.
 */
package fun.zalvelio.cores.unlock;

import com.mojang.serialization.Codec;

import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.CoresConfig;
import fun.zalvelio.cores.heart.HeartManager;
import fun.zalvelio.cores.network.UnlockToastPayload;
import fun.zalvelio.cores.network.UnlocksPayload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingUseTotemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Gates items behind cores. An item belonging to several cores is usable once ANY of them is
 * unlocked.
 */
@EventBusSubscriber(modid = "trcores")
public final class CoreUnlocks {
    private CoreUnlocks() {
    }

    /** Set of cores this player has unlocked, as one attachment. */
    public static final class Unlocked {
        /**
         * Stored as a plain string list; decoding wraps it in a LinkedHashSet, so insertion order
         * survives a save and load, and any duplicates in stored data collapse into one.
         */
        public static final Codec<Unlocked> CODEC = Codec.STRING.listOf()
            .xmap(l -> new Unlocked(new LinkedHashSet<>(l)), u -> new ArrayList<>(u.cores));
        /**
         * unlock, revoke and login mutate this set in place, and on the server unlocked(player)
         * hands out this same live set.
         */
        final Set<String> cores;

        public Unlocked() {
            this(new LinkedHashSet<>());
        }

        private Unlocked(Set<String> cores) {
            this.cores = cores;
        }
    }

    /**
     * Shared empty result, so items without cores allocate nothing; callers must never write into
     * it.
     */
    private static final String[] NONE = new String[0];
    /** Cores per item; cleared when the matchers or tags change. */
    private static final Map<Item, String[]> CACHE = new ConcurrentHashMap<>();
    /**
     * Remembers the exact list object each matcher was built from; refresh compares by identity,
     * so a reloaded list with equal contents still triggers a rebuild.
     */
    private static final Map<String, List<? extends String>> PARSED_FROM = new HashMap<>();
    /**
     * A plain HashMap, so every read and write happens under the class monitor, which refresh
     * holds as a static synchronized method.
     */
    private static final Map<String, CoresConfig.Matcher> MATCHERS = new HashMap<>();

    // ---- cores of an item ----

    public static String[] coresOf(ItemStack stack) {
        // Before the config loads, nothing reports cores, so lockedBy frees every item.
        if (stack.isEmpty() || !CoresConfig.SPEC.isLoaded()) {
            return NONE;
        }
        // Refresh first, so a changed config list clears the cache before it is read.
        refresh();
        // Lock-free fast path; a ConcurrentHashMap get is safe alongside writers.
        String[] cached = CACHE.get(stack.getItem());
        if (cached != null) {
            return cached;
        }
        // The class monitor is taken before any cache bin lock, the same order refresh uses.
        synchronized (CoreUnlocks.class) {
            // Keyed by Item, so a default stack of the item is probed and the held stack's own
            // data never matters. The array's order follows the HashMap iteration of MATCHERS, not
            // config order.
            return CACHE.computeIfAbsent(stack.getItem(), item -> {
                ItemStack probe = new ItemStack(item);
                List<String> out = new ArrayList<>();
                for (var e : MATCHERS.entrySet()) {
                    if (e.getValue().matches(probe)) {
                        out.add(e.getKey());
                    }
                }
                return out.isEmpty() ? NONE : out.toArray(String[]::new);
            });
        }
    }

    /**
     * True when any core's matcher marks the stack as excepted; reconcile uses it so recipes for
     * excepted items are still reconciled.
     */
    private static boolean excepted(ItemStack stack) {
        synchronized (CoreUnlocks.class) {
            for (var m : MATCHERS.values()) {
                if (m.excepted(stack)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The attached state on the server; the synced mirror on the client. */
    public static Set<String> unlocked(Player player) {
        // On the server this is the live, mutable attachment set; on the client it is the
        // immutable snapshot from the last UnlocksPayload.
        if (player instanceof ServerPlayer server) {
            return server.getData(CoreRegistry.UNLOCKED_CORES).cores;
        }
        return clientUnlocked;
    }

    /** The first core blocking this player from the stack, or null when it may be used. */
    public static String lockedBy(Player player, ItemStack stack) {
        // Null players, creative players and spectators are never gated.
        if (player == null || player.isCreative() || player.isSpectator()) {
            return null;
        }
        String[] cores = coresOf(stack);
        if (cores.length == 0) {
            return null;
        }
        Set<String> unlocked = unlocked(player);
        // Example: an item in cores {a, b} is free when the player holds b, and returns a
        // (cores[0]) when the player holds neither.
        for (String c : cores) {
            if (unlocked.contains(c)) {
                return null;
            }
        }
        return cores[0];
    }

    public static boolean locked(Player player, ItemStack stack) {
        return lockedBy(player, stack) != null;
    }

    /** Drops recipes whose result is locked for the player; returns the input when none is dropped. */
    public static Collection<RecipeHolder<?>> filterRecipes(ServerPlayer player, Collection<RecipeHolder<?>> recipes) {
        if (player.isCreative() || recipes.isEmpty() || !CoresConfig.SPEC.isLoaded()) {
            return recipes;
        }
        // out stays null until the first locked recipe appears, then it is back-filled with the i
        // recipes before it. Example: [A, B locked, C] gives out=[A] at i=1, B is skipped and C is
        // appended, yielding [A, C]. With no locked recipe, no copy is made.
        List<RecipeHolder<?>> out = null;
        int i = 0;
        for (var r : recipes) {
            boolean lock = locked(player, r.value().getResultItem(player.registryAccess()));
            if (lock && out == null) {
                out = new ArrayList<>(recipes.size());
                int j = 0;
                for (var earlier : recipes) {
                    // Re-iterates to copy exactly the first i elements, since a Collection has no
                    // index access.
                    if (j++ >= i) {
                        break;
                    }
                    out.add(earlier);
                }
            }
            if (!lock && out != null) {
                out.add(r);
            }
            i++;
        }
        return out == null ? recipes : out;
    }

    // ---- unlock / revoke + recipe reconciliation ----

    /** Unlock a core: store it, sync, award its new recipes, and show the toast (once). */
    public static void unlock(ServerPlayer player, String core) {
        // Cores missing from the config are ignored, and nothing is stored for them.
        if (!CoresConfig.UNLOCKS.containsKey(core)) {
            return;
        }
        if (!player.getData(CoreRegistry.UNLOCKED_CORES).cores.add(core)) {
            return; // already open: awarding again would re-toast
        }
        // The sync happens before the config check, so the client mirror updates even when no
        // recipes can be computed.
        sync(player);
        if (!CoresConfig.SPEC.isLoaded()) {
            return;
        }
        refresh();
        CoresConfig.Matcher m;
        synchronized (CoreUnlocks.class) {
            // Read under the monitor because refresh may be writing this HashMap.
            m = MATCHERS.get(core);
        }
        if (m == null || m.isEmpty()) {
            return;
        }
        // Only recipes the player doesn't know yet
        List<RecipeHolder<?>> fresh = new ArrayList<>();
        // Scans every server recipe for results this core's matcher covers; recipes already known
        // are dropped, so the toast counts only new ones.
        for (var r : recipes(player.server, m)) {
            if (!player.getRecipeBook().contains(r)) {
                fresh.add(r);
            }
        }
        if (fresh.isEmpty()) {
            return; // nothing new for this player
        }
        toast(player, core, fresh);
        player.awardRecipes(fresh);
    }

    /** The unlock toast: a payload for clients with the channel, a chat line otherwise. */
    private static void toast(ServerPlayer player, String core, List<RecipeHolder<?>> fresh) {
        // Clients lacking the payload channel get the chat fallback below instead.
        if (player.connection != null && player.connection.hasChannel(UnlockToastPayload.TYPE)) {
            List<ItemStack> icons = new ArrayList<>();
            Set<Item> seen = new HashSet<>();
            for (var r : fresh) {
                ItemStack result = r.value().getResultItem(player.registryAccess());
                // Collects distinct result items at count 1, skipping empty results and repeated
                // items; the payload still carries the full fresh.size() as the count.
                if (!result.isEmpty() && seen.add(result.getItem())) {
                    icons.add(result.copyWithCount(1));
                }
                // Checked after adding, so at most 8 icons are sent.
                if (icons.size() >= 8) {
                    break;
                }
            }
            PacketDistributor.sendToPlayer(player,
                new UnlockToastPayload(core, fresh.size(), icons));
            return;
        }
        // A count of exactly 1 picks the "one" key; any other count picks "many". The false
        // argument sends it to chat, not the action bar.
        player.displayClientMessage(Component.translatable(
            fresh.size() == 1 ? "trcores.unlock.toast.one" : "trcores.unlock.toast.many")
            .append(": ")
            .append(Component.translatable("trcores.unlock.toast.description",
                Component.translatable("block.trcores." + core), fresh.size())), false);
    }

    /** Lock a core again and bring the recipe book back in line. */
    public static boolean revoke(ServerPlayer player, String core) {
        // Returns false without syncing when the player did not hold the core.
        if (!player.getData(CoreRegistry.UNLOCKED_CORES).cores.remove(core)) {
            return false;
        }
        sync(player);
        // A full reconcile, not a removal of this core's recipes, because a recipe gated by
        // several cores must stay while another of them is still unlocked.
        reconcile(player);
        return true;
    }

    private static List<RecipeHolder<?>> recipes(MinecraftServer server, CoresConfig.Matcher m) {
        List<RecipeHolder<?>> out = new ArrayList<>();
        for (var r : server.getRecipeManager().getRecipes()) {
            ItemStack result = r.value().getResultItem(server.registryAccess());
            if (!result.isEmpty() && m.matches(result)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Bring the recipe book in line with the unlocked cores. */
    private static void reconcile(ServerPlayer player) {
        if (!CoresConfig.SPEC.isLoaded()) {
            return;
        }
        refresh();
        List<RecipeHolder<?>> forget = new ArrayList<>();
        List<RecipeHolder<?>> learn = new ArrayList<>();
        // Only gated or excepted results are touched: still-locked recipes the player knows are
        // forgotten, and freed recipes the player lacks are learned. Since lockedBy returns null
        // for creative players, they are awarded every gated recipe.
        for (var r : player.server.getRecipeManager().getRecipes()) {
            ItemStack result = r.value().getResultItem(player.registryAccess());
            // Recipes yielding excepted items are reconciled as well
            if (result.isEmpty() || (coresOf(result).length == 0 && !excepted(result))) {
                continue;
            }
            boolean known = player.getRecipeBook().contains(r);
            if (lockedBy(player, result) != null) {
                if (known) {
                    forget.add(r);
                }
            } else if (!known) {
                learn.add(r);
            }
        }
        // Batched into at most one reset call and one award call.
        if (!forget.isEmpty()) {
            player.resetRecipes(forget);
        }
        if (!learn.isEmpty()) {
            player.awardRecipes(learn);
        }
    }

    public static void sync(ServerPlayer player) {
        if (player.connection != null && player.connection.hasChannel(UnlocksPayload.TYPE)) {
            PacketDistributor.sendToPlayer(player,
                new UnlocksPayload(new ArrayList<>(unlocked(player))));
        }
    }

    // ---- client mirror ----

    private static volatile Set<String> clientUnlocked = Set.of();
    /** Client-only hook, run when the unlocked set or the matchers change. */
    public static volatile Runnable clientChanged;

    /**
     * Copies into an immutable set; the volatile field makes the new set visible to other client
     * threads.
     */
    public static void accept(List<String> cores) {
        clientUnlocked = Set.copyOf(cores);
        changed();
    }

    /**
     * Reruns the hook because lockedBy depends on creative and spectator mode even when the set is
     * unchanged.
     */
    public static void clientModeChanged() {
        changed();
    }

    private static void changed() {
        // Read once into a local, so a concurrent reassignment between the null check and the run
        // cannot cause a null dereference.
        Runnable r = clientChanged;
        if (r != null) {
            r.run();
        }
    }

    private static synchronized void refresh() {
        boolean changed = false;
        for (var e : CoresConfig.UNLOCKS.entrySet()) {
            List<? extends String> list = e.getValue().get();
            // An identity check, so the cheap path is an unchanged list object.
            if (PARSED_FROM.get(e.getKey()) != list) {
                PARSED_FROM.put(e.getKey(), list);
                MATCHERS.put(e.getKey(), new CoresConfig.Matcher(list));
                changed = true;
            }
        }
        if (changed) {
            // Cached core arrays may be stale after any matcher rebuild, so the whole cache is
            // dropped.
            CACHE.clear();
            changed();
        }
    }

    /** Tag reloads can change which items the matchers cover. */
    @SubscribeEvent
    public static void tags(TagsUpdatedEvent event) {
        // Cleared without the monitor; the next coresOf call recomputes each item.
        CACHE.clear();
    }

    // ---- lifecycle ----

    /** Players who passed the absolute heart trial get the heart core. */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The core is added to the attachment directly rather than through unlock, so no toast
            // is shown; the reconcile below then awards its recipes.
            if (HeartManager.passed(player, "heart_trial_absolute")) {
                player.getData(CoreRegistry.UNLOCKED_CORES).cores.add("core_heart");
            }
            sync(player);
            reconcile(player);
        }
    }

    // ---- gates ----

    private static boolean refuse(Player player, ItemStack stack) {
        // On refusal, the blocking core's name is shown on the action bar (overlay true) and true
        // is returned.
        String core = lockedBy(player, stack);
        if (core == null) {
            return false;
        }
        player.displayClientMessage(Component.translatable("trcores.unlock.locked",
            Component.translatable("block.trcores." + core)), true);
        return true;
    }

    @SubscribeEvent
    public static void rightItem(PlayerInteractEvent.RightClickItem event) {
        if (!refuse(event.getEntity(), event.getItemStack())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }

    @SubscribeEvent
    public static void rightBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        // The clicked block's item form is checked as well, so a locked block refuses use even
        // with an empty hand; blocks without an item yield an empty stack with no cores.
        ItemStack block = new ItemStack(
            event.getLevel().getBlockState(event.getPos()).getBlock().asItem());
        // Short-circuits on the held item, so at most one message is shown.
        if (refuse(player, event.getItemStack()) || refuse(player, block)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void leftBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (refuse(event.getEntity(), event.getItemStack())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void entity(PlayerInteractEvent.EntityInteract event) {
        if (!refuse(event.getEntity(), event.getItemStack())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }

    @SubscribeEvent
    public static void entitySpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        // Uses locked, not refuse, so this check shows no message.
        if (!locked(event.getEntity(), event.getItemStack())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        // Only the main-hand item is checked for attacks.
        if (refuse(event.getEntity(), event.getEntity().getItemInHand(InteractionHand.MAIN_HAND))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void place(BlockEvent.EntityPlaceEvent event) {
        // Only player placements are checked, using the placed block's item form.
        if (event.getEntity() instanceof Player player
            && refuse(player, new ItemStack(event.getPlacedBlock().getBlock().asItem()))) {
            event.setCanceled(true);
        }
    }

    // ---- item use and totems ----

    @SubscribeEvent
    public static void useStart(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof Player player && refuse(player, event.getItem())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void useTick(LivingEntityUseItemEvent.Tick event) {
        // An item can become locked mid-use: cancelling the Start alone would leave it working.
        if (event.getEntity() instanceof Player player && locked(player, event.getItem())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void totem(LivingUseTotemEvent event) {
        // A locked totem is cancelled silently, so the totem does not take effect.
        if (event.getEntity() instanceof Player player && locked(player, event.getTotem())) {
            event.setCanceled(true);
        }
    }
}
