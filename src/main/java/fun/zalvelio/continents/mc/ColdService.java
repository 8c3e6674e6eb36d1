package fun.zalvelio.continents.mc;

import fun.zalvelio.continents.core.Blizzard;
import fun.zalvelio.continents.core.ContinentGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractCandleBlock;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.MagmaBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The cold system.
 *
 * Cold builds while the player is in a blizzard zone, slower with warm
 * clothing and faster in water. Nearby heat sources thaw it down to their
 * stage limit, and warming drinks pay warmth out over time. Falling into deep
 * water in the zone is a shock that freezes regardless of heat. Higher stages
 * bring slowness and freeze damage; the frost level is synced to the client.
 */
public final class ColdService {

    /**
     * These keys name the values in the player's persistent data; changing one drops what players
     * have saved.
     */
    private static final String KEY = "zalvelio_continents_cold";
    private static final String KEY_WARMTH = "zalvelio_continents_warmth";
    private static final String KEY_WARMTH_TIME = "zalvelio_continents_warmth_time";

    // caps on the stored drink warmth and on the time it is paid out over
    private static final double MAX_WARMTH = 400d;
    private static final double MAX_WARMTH_TIME = 600d;

    private static final int CHECK_INTERVAL = 10;
    /**
     * Seconds per tick at 20 ticks a second; cold, soaking and drink time all count in seconds.
     */
    private static final double TICK = 0.05;

    private static final ChatFormatting[] STAGE_COLOURS = {
            ChatFormatting.WHITE, ChatFormatting.AQUA, ChatFormatting.DARK_AQUA,
            ChatFormatting.RED, ChatFormatting.DARK_RED};

    /**
     * Weak keys let a player's state go once the player object is unreferenced. A fresh State is
     * then loaded from persistent data on next use.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    private ColdService() {
    }

    /** the player's frost buildup, in seconds at the freeze rate. */
    static double cold(ServerPlayer player) {
        return STATES.computeIfAbsent(player, ColdService::load).cold;
    }

    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        State st = STATES.computeIfAbsent(player, ColdService::load);
        if (!Config.COLD_ENABLED.get() || player.isCreative() || player.isSpectator()
                || !player.isAlive()) {
            // When disabled or outside survival play the cold is cleared, but drink warmth is
            // kept. Sync still runs so the client frost drops to zero.
            if (st.cold > 0d) {
                st.cold = 0d;
                st.stage = 0;
                save(player, st);
            }
            st.warming = false;
            sync(player, st);
            return;
        }

        // Surroundings refresh every 10 ticks, on tick 5 of each ten, so never on the tick of the
        // once-a-second save and effects. Zone, clothes, water and heat can be up to 10 ticks old.
        if (player.tickCount % CHECK_INTERVAL == CHECK_INTERVAL / 2) look(player, st);

        double[] stages = stages();
        double[] warm = warmTimes();

        // This uses the live water test, not the snapshot. Any tick out of water or out of the
        // zone resets the soaking to zero.
        st.wet = st.zone && player.isInWater() ? st.wet + TICK : 0d;
        // The wet > 0 check keeps a shock time of 0 from firing on dry land. A shock time of 2 s
        // fires on the 40th tick in water.
        boolean shock = st.wet > 0d && st.wet >= Config.COLD_WATER_SHOCK.get();

        // a drink pays out while it has time left, but not during a water shock
        boolean drink = st.warmthTime > 0d && !shock;

        double rate = clothesRate(st.clothes);
        // freezing stops at the lowest limit of any nearby heat; the fastest
        // heat whose limit the cold is still above does the warming (ties go
        // to the lower stage)
        double freeze = stages[4];
        Heat by = null;
        for (Heat h : st.heat) {
            double limit = stages[h.stage()];
            freeze = Math.min(freeze, limit);
            // A heat with speed 0 still caps freezing at its limit through the min above, but it
            // is never picked to warm.
            if (st.cold > limit && h.speed() > 0d
                    && (by == null || h.speed() > by.speed()
                    || h.speed() == by.speed() && h.stage() < by.stage())) by = h;
        }
        boolean wasWarming = st.warming;
        double before = st.cold;
        st.warming = by != null && !shock;
        // True when the cold may climb: a shock, or in the zone with no
        // heat warming, no drink paying out and the cold still below the freeze limit. It also
        // gates the damage below. While a drink has time left, the zone never raises the cold.
        boolean freezing = shock
                || st.zone && rate > 0d && !st.warming && !drink && st.cold < freeze;

        if (st.warming) {
            // starting to warm at a campfire from the deadly stage
            if (!wasWarming && st.stage == 4 && by.campfire())
                Achievements.award(player, Achievements.LAST_CAMPFIRE, "done");
            // remembered for the warming messages
            st.warmBy = by;
        }

        // a shock overrides any heat: the cold jumps to frostbite at once and
        // then climbs to deadly over the configured water-deadly time
        if (shock) {
            if (!st.shocked) {
                st.shocked = true;
                message(player, Config.COLD_MSG_WATER.get(), ChatFormatting.DARK_AQUA);
            }
            // Below frostbite the cold jumps straight to the frostbite threshold. From there it
            // climbs so that frostbite to deadly takes the configured seconds: thresholds 60 and
            // 180 over 30 s add 4 per second, 0.2 per tick. Heat limits do not apply here, and a
            // deadly time of 0 gives infinity, which the min caps at deadly at once.
            st.cold = st.cold < stages[2] ? stages[2] : Math.min(stages[4], st.cold
                    + TICK * (stages[4] - stages[2]) / Config.COLD_WATER_DEADLY.get());
        } else if (st.warming) {
            st.cold = Math.max(stages[by.stage()], warm(st.cold, stages, warm, TICK * by.speed()));
        } else if (freezing) {
            // Freezing uses the water flag from the last check, scaled by the water factor.
            st.cold = Math.min(freeze, st.cold
                    + TICK * rate * (st.water ? Config.COLD_WATER.get() : 1d));
        }

        if (drink) {
            // pay out this tick's share of the drink's warmth against the cold
            double take = drinkStep(st.warmth, st.warmthTime, TICK);
            st.cold = Math.max(0d, st.cold - take);
            // The warmth is spent on schedule even when there is less cold than the take, so the
            // excess is lost, not banked.
            st.warmth = Math.max(0d, st.warmth - take);
            st.warmthTime -= TICK;
            if (st.warmthTime <= 0d) {
                st.warmthTime = 0d;
                st.warmth = 0d;
            }
        }

        // the shock message is said again only after leaving the water
        if (st.wet == 0d) st.shocked = false;

        int stage = stageOf(st.cold, stages);
        messages(player, st, stage, wasWarming, stages, warm);

        // a drink that thawed the last of the cold says so
        if (drink && !st.warming && before > 0d && st.cold == 0d)
            message(player, Config.COLD_MSG_WARM.get(), ChatFormatting.GREEN);

        // Updated only after messages(), which compares the new stage with this old one to spot a
        // climb.
        st.stage = stage;

        if (player.tickCount % 20 == 0) {
            // Slowness lasts 40 ticks and is renewed every 20, so it does not lapse. Its amplifier
            // is 0 at frostbite, 1 heavy and 2 deadly, shown as ambient, without particles.
            if (stage >= 2) player.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SLOWDOWN, 40, stage - 2, true, false, true));
            save(player, st);
        }

        // damage only while freezing (including a shock), never while warming
        if (freezing && (stage == 3 && player.tickCount % 80 == 0
                || stage == 4 && player.tickCount % 40 == 0)) {
            float damage = (stage == 3 ? Config.COLD_HEAVY_DAMAGE : Config.COLD_DEADLY_DAMAGE).get().floatValue();
            if (damage > 0f) player.hurt(player.damageSources().freeze(), damage);
        }

        sync(player, st);
        return;
    }

    /** warm with drunk warmth: a comfort returning real cold slowly. */
    static void onDrink(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!Config.COLD_ENABLED.get()) return;

        double[] warmth = warmth(event.getItem());
        if (warmth == null) return;

        State st = STATES.computeIfAbsent(player, ColdService::load);
        // Warmth adds up to 400, but the time is the longer of the two rather than their sum,
        // capped at 600. Drinking 50 over 20 s while 50 remains over 30 s leaves 100 over 30 s.
        st.warmth = Math.min(MAX_WARMTH, st.warmth + warmth[0]);
        st.warmthTime = Math.min(MAX_WARMTH_TIME, Math.max(st.warmthTime, warmth[1]));
        save(player, st);
        // only told when cold or in the zone
        if (st.cold > 0d || st.zone) message(player, Config.COLD_MSG_DRINK.get(), ChatFormatting.GOLD);
    }

    /**
     * The warmth a stack holds, if it is a drink that warms -- its amount and
     * its time, or null.
     */
    static double[] warmth(ItemStack stack) {
        if (stack.isEmpty()) return null;
        // Matched against the full namespaced id, so drink entries must name the item with its
        // namespace. The first matching entry wins.
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        for (String entry : Config.COLD_DRINKS.get()) {
            double[] w = parseDrink(entry, id);
            if (w != null) return w;
        }
        return null;
    }

    /**
     * A drink entry "item=amount:seconds" as [warmth amount, warmth time],
     * null when it names another item or cannot be read.
     */
    static double[] parseDrink(String entry, String id) {
        int eq = entry.indexOf('=');
        // This rejects an entry with no '=' or an empty item name. Parts past the second are
        // ignored.
        if (eq <= 0 || !entry.substring(0, eq).trim().equals(id)) return null;
        String[] parts = entry.substring(eq + 1).split(":");
        try {
            double amount = Double.parseDouble(parts[0].trim());
            // the time defaults to 30 seconds
            double over = parts.length > 1 ? Double.parseDouble(parts[1].trim()) : 30d;
            // The time is floored at 1 s, and an amount of zero or less drops the entry.
            return amount > 0d ? new double[]{amount, Math.max(1d, over)} : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * One tick's take of a drink: the warmth paid out evenly over its
     * remaining time, or all of it when less than a tick remains.
     */
    static double drinkStep(double warmth, double time, double dt) {
        return time <= dt ? warmth : warmth * dt / time;
    }

    /** read the stored cold and drink warmth from the player's persistent data. */
    private static State load(ServerPlayer player) {
        State st = new State();
        // Negative stored values are clamped. The stage is taken from the cold so a rejoining
        // player gets no climb message.
        st.cold = Math.max(0d, player.getPersistentData().getDouble(KEY));
        st.stage = stageOf(st.cold, stages());
        st.warmth = Math.max(0d, player.getPersistentData().getDouble(KEY_WARMTH));
        st.warmthTime = Math.max(0d, player.getPersistentData().getDouble(KEY_WARMTH_TIME));
        return st;
    }

    private static void save(ServerPlayer player, State st) {
        // Zero values are removed rather than stored, and drink warmth is kept only while it has
        // time left.
        if (st.cold > 0d) {
            player.getPersistentData().putDouble(KEY, st.cold);
        } else {
            player.getPersistentData().remove(KEY);
        }
        if (st.warmthTime > 0d) {
            player.getPersistentData().putDouble(KEY_WARMTH, st.warmth);
            player.getPersistentData().putDouble(KEY_WARMTH_TIME, st.warmthTime);
        } else {
            player.getPersistentData().remove(KEY_WARMTH);
            player.getPersistentData().remove(KEY_WARMTH_TIME);
        }
    }

    /** set the player's cold in seconds, clamped to the deadly threshold. */
    static void set(ServerPlayer player, double seconds) {
        State st = STATES.computeIfAbsent(player, ColdService::load);
        // The stage is not updated here, so the next tick's messages report any climb.
        st.cold = Math.max(0d, Math.min(stages()[4], seconds));
        save(player, st);
    }

    /** read the player's surroundings: the zone, clothing, water and nearby heat. */
    private static void look(ServerPlayer player, State st) {
        ContinentGenerator gen = ContinentsAccess.overworld(player.serverLevel());
        st.zone = gen != null && Blizzard.cold(gen.winter(player.getX(), player.getZ()));
        st.clothes = warmClothes(player);
        st.water = player.isInWater();
        // The heat scan is skipped when there is no cold and the player is outside the zone.
        st.heat = !(st.cold > 0d) && !st.zone ? List.of() : heat(player.serverLevel(), player.blockPosition());
        // Leaving the zone re-arms the entering message.
        if (!st.zone) st.warned = false;
    }

    /**
     * What the player wears against the cold: helmet, chestplate, leggings
     * and boots, counted by the game's freeze-immune wearables tag so a
     * modded piece of it warms here as well.
     */
    private static int warmClothes(ServerPlayer player) {
        int n = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
            if (player.getItemBySlot(slot).is(ItemTags.FREEZE_IMMUNE_WEARABLES)) n++;
        return n;
    }

    /**
     * The freeze rate for the warm pieces worn: full rate with none, divided
     * by the leather slowdown with all four, in equal shares between.
     */
    static double clothesRate(int pieces) {
        // With a slowdown of 2, no pieces give 1.0, two pieces 0.75 and four 0.5. More than four
        // count as four.
        return 1d - Math.min(4, pieces) / 4d * (1d - 1d / Config.COLD_LEATHER_SLOWDOWN.get());
    }

    /**
     * One heat source. [key] names it in the config; a source warms down to
     * [stage] cold, out to [radius], at [speed] times the campfire's rate.
     */
    record Heat(String key, int stage, int radius, double speed, Predicate<BlockState> test) {
        boolean campfire() {
            return "campfire".equals(key);
        }
    }

    private static List<? extends String> heatFrom;
    private static Heat[] heatKinds = {};

    /** the heat sources the config names, rebuilt only when the list changes. */
    static Heat[] heatSources() {
        List<? extends String> list = Config.COLD_HEAT.get();
        if (list != heatFrom) {
            List<Heat> out = new ArrayList<>();
            for (String entry : list) {
                Heat h = parseHeat(entry);
                if (h != null) out.add(h);
            }
            heatKinds = out.toArray(new Heat[0]);
            heatFrom = list;
        }
        return heatKinds;
    }

    /**
     * Read a heat entry, "<THING>=<STAGE>:<RADIUS>:<SPEED>": the kind to see,
     * the stage it warms to, how far it reaches, how quick it unfreezes. A
     * block, a "#tag" of blocks, or one of the named kinds.
     */
    static Heat parseHeat(String entry) {
        int eq = entry.indexOf('=');
        if (eq <= 0) return null;
        String key = entry.substring(0, eq).trim();
        String[] parts = entry.substring(eq + 1).split(":");
        int stage;
        int radius;
        double speed;
        try {
            stage = Integer.parseInt(parts[0].trim());
            radius = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 3;
            speed = parts.length > 2 ? Double.parseDouble(parts[2].trim()) : 0.5;
        } catch (NumberFormatException ignored) {
            return null;
        }
        // Stages run 0 to 3 only, so every configured heat caps freezing below deadly. Radius and
        // speed are clamped to 16 and 4 after these checks.
        if (stage < 0 || stage > 3 || radius < 1 || speed < 0d) return null;
        Predicate<BlockState> test = kind(key);
        // An unknown name or block gives no test, and the entry is dropped.
        return test == null ? null : new Heat(key, stage, Math.min(radius, 16), Math.min(speed, 4d), test);
    }

    /** the blocks a kind name stands for, or a tag or block read from one. */
    private static Predicate<BlockState> kind(String key) {
        // Named kinds are matched before any registry lookup, so these words are never read as
        // block ids.
        return switch (key) {
            case "torch" -> s -> s.getBlock() instanceof TorchBlock;
            case "lantern" -> s -> s.getBlock() instanceof LanternBlock;
            case "lamp" -> s -> s.getBlock() instanceof RedstoneLampBlock;
            case "candle" -> s -> s.getBlock() instanceof AbstractCandleBlock;
            case "furnace" -> s -> s.getBlock() instanceof AbstractFurnaceBlock;
            case "fire" -> s -> s.getBlock() instanceof BaseFireBlock;
            case "magma" -> s -> s.getBlock() instanceof MagmaBlock;
            case "lava" -> s -> s.getFluidState().is(FluidTags.LAVA)
                    || s.is(Blocks.LAVA_CAULDRON);
            default -> {
                boolean tag = key.startsWith("#");
                ResourceLocation id = ResourceLocation.tryParse(tag ? key.substring(1) : key);
                if (id == null) yield null;
                if (tag) {
                    TagKey<Block> t = TagKey.create(Registries.BLOCK, id);
                    yield s -> s.is(t);
                }
                Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
                yield block == null ? null : s -> s.is(block);
            }
        };
    }

    /**
     * Every heat source in reach of the player: a lit campfire plus each heat
     * the config names, scanned two blocks up and down within the widest
     * radius of them. Unlit blocks give no heat.
     */
    static List<Heat> heat(Level level, BlockPos feet) {
        Heat[] kinds = heatSources();
        int campfire = Config.COLD_CAMPFIRE_RADIUS.get();
        int reach = campfire;
        for (Heat h : kinds) reach = Math.max(reach, h.radius());
        // one entry per kind; a block counts for the first kind it matches,
        // and lit campfires add a single campfire entry
        List<Heat> found = new ArrayList<>(2);
        boolean fire = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dy = -2; dy <= 2; dy++)
            for (int dx = -reach; dx <= reach; dx++)
                nearest:
                for (int dz = -reach; dz <= reach; dz++) {
                    // Only columns inside the circle of the widest reach are read; at reach 16
                    // that is under 33 * 33 * 5 = 5445 positions per check.
                    int d2 = dx * dx + dz * dz;
                    if (d2 > reach * reach) continue;
                    pos.set(feet.getX() + dx, feet.getY() + dy, feet.getZ() + dz);
                    BlockState state = level.getBlockState(pos);
                    // Any block whose LIT property is off gives no heat, whatever kind it matches.
                    if (state.isAir() || state.hasProperty(BlockStateProperties.LIT)
                            && !state.getValue(BlockStateProperties.LIT)) continue;
                    // Lit campfires are taken before the configured kinds, so no config entry ever
                    // matches one. The campfire always warms to zero at speed 1, within its own
                    // radius.
                    if (CampfireBlock.isLitCampfire(state)) {
                        if (!fire && d2 <= campfire * campfire) {
                            fire = true;
                            found.add(new Heat(CAMPFIRE, 0, campfire, 1d, CampfireBlock::isLitCampfire));
                        }
                        continue;
                    }
                    // The first configured kind a block matches decides it, even when the block
                    // lies outside that kind's radius; later kinds are not tried for it.
                    for (Heat h : kinds)
                        if (h.test().test(state)) {
                            if (d2 <= h.radius() * h.radius() && !found.contains(h)) found.add(h);
                            continue nearest;
                        }
                }
        return found;
    }

    /** the campfire's key in {@link Heat#key}. */
    static final String CAMPFIRE = "campfire";

    /**
     * Whether a fire goes out in the cold: in an overworld blizzard zone,
     * unless the block beneath it is a fire source.
     */
    public static boolean fireGoesOut(ServerLevel level, BlockPos pos) {
        if (!Config.COLD_ENABLED.get() || !Config.COLD_FIRE_OUT.get()) return false;
        if (level.dimension() != Level.OVERWORLD) return false;
        ContinentGenerator gen = ContinentsAccess.overworld(level);
        if (gen == null || !Blizzard.cold(gen.winter(pos.getX() + 0.5, pos.getZ() + 0.5))) return false;
        BlockPos below = pos.below();
        // A fire above a fire-source block stays lit.
        return !level.getBlockState(below).isFireSource(level, below, Direction.UP);
    }

    /** the cold takes the fire: the block removed, the extinguish sound, the smoke shown. */
    public static void putOut(ServerLevel level, BlockPos pos) {
        level.removeBlock(pos, false);
        level.levelEvent(1009, pos, 0);
        // the puff a snuffed flame gives up
        level.sendParticles(ParticleTypes.SMOKE, pos.getX() + 0.5, pos.getY() + 0.3, pos.getZ() + 0.5,
                8, 0.25, 0.1, 0.25, 0.01);
    }

    /** the messages shown as the cold climbs into each stage. */
    private static final ModConfigSpec.ConfigValue<String>[] STAGE_TEXTS = new ModConfigSpec.ConfigValue[]{
            Config.COLD_MSG_ENTER, Config.COLD_MSG_LIGHT, Config.COLD_MSG_FROSTBITE,
            Config.COLD_MSG_HEAVY, Config.COLD_MSG_DEADLY};

    /**
     * Tell the player how it goes: entering the zone, climbing a stage, the
     * time left while warming, and the end of warming.
     */
    private static void messages(ServerPlayer player, State st, int stage, boolean wasWarming,
                                 double[] stages, double[] warm) {
        // This is set once per zone visit. A player arriving above stage 0 gets no entering text
        // and falls through to the other messages.
        if (st.zone && clothesRate(st.clothes) > 0d && !st.warned && !st.warming) {
            st.warned = true;
            if (stage == 0) {
                message(player, Config.COLD_MSG_ENTER.get(), ChatFormatting.AQUA);
                return;
            }
        }
        if (stage > st.stage && !st.warming) {
            message(player, STAGE_TEXTS[stage].get(), STAGE_COLOURS[stage]);
        } else if (st.warming && player.tickCount % 20 == 0) {
            // seconds left until the heat reaches its stage limit
            Heat by = st.warmBy;
            // Heat seconds owed down to the source's limit, divided by its speed. With the spans
            // above, cold 75 at a stage-1 heat of speed 0.5 gives (25 - 10) / 0.5 = 30 s.
            double t = (time(st.cold, stages, warm) - time(stages[by.stage()], stages, warm))
                    / by.speed();
            String text = (by.campfire() ? Config.COLD_MSG_WARMING
                    : Config.COLD_MSG_WARMING_HEAT).get();
            message(player, text.replace("%s", Integer.toString((int) Math.ceil(t))), ChatFormatting.GOLD);
        } else if (wasWarming && st.cold == 0d) {
            message(player, Config.COLD_MSG_WARM.get(), ChatFormatting.GREEN);
        } else if (wasWarming && !st.warming && st.warmBy != null
                && st.cold <= stages[st.warmBy.stage()]) {
            message(player, Config.COLD_MSG_HEAT_LIMIT.get(), ChatFormatting.YELLOW);
        }
    }

    private static void message(ServerPlayer player, String text, ChatFormatting colour) {
        Config.MessageMode mode = Config.COLD_MESSAGES.get();
        // Null or blank text silences a message. The flag sends to the action bar instead of chat.
        if (mode == Config.MessageMode.NONE || text == null || text.isBlank()) return;
        player.displayClientMessage(Component.literal(text).withStyle(colour),
                mode == Config.MessageMode.ACTIONBAR);
    }

    /** re-send the frost fraction and stage when either changed. */
    private static void sync(ServerPlayer player, State st) {
        float frost = (float) (st.cold / stages()[4]);
        // Re-sent when frost moves more than 0.01, the stage changes, or frost crosses zero. The
        // initial -1 forces the first send.
        if (Math.abs(frost - st.sentFrost) <= 0.01 && st.stage == st.sentStage
                && (frost == 0f) == (st.sentFrost == 0f)) return;
        st.sentFrost = frost;
        st.sentStage = st.stage;
        if (Payloads.canSend(player, ColdPayload.TYPE))
            PacketDistributor.sendToPlayer(player, new ColdPayload(frost, st.stage));
    }

    /** the five ascending cold thresholds, each at least a second above the last. */
    static double[] stages() {
        double[] s = {0d,
                Config.COLD_STAGE_LIGHT.get(),
                Config.COLD_STAGE_FROSTBITE.get(),
                Config.COLD_STAGE_HEAVY.get(),
                Config.COLD_STAGE_DEADLY.get()};
        // This forces strictly rising thresholds so the spans in time() and warm() never divide by
        // zero: 30, 20, 90, 120 become 0, 30, 31, 90, 120.
        for (int i = 1; i < s.length; i++) s[i] = Math.max(s[i], s[i - 1] + 1d);
        return s;
    }

    /**
     * Each stage's warm time, in heat seconds from nothing: light, deadly,
     * and the two stages between at equal shares apart.
     */
    static double[] warmTimes() {
        double light = Config.COLD_WARM_LIGHT.get();
        // Deadly sits at least 3 s above light, so each upper span is at least 1 s wide. Light 10
        // and deadly 40 give 0, 10, 20, 30, 40.
        double deadly = Math.max(light + 3d, Config.COLD_WARM_DEADLY.get());
        return new double[]{0d, light, light + (deadly - light) / 3d,
                light + 2d * (deadly - light) / 3d, deadly};
    }

    /** the stage a cold sits in (0 clear through 4 deadly). */
    static int stageOf(double cold, double[] stages) {
        for (int i = stages.length - 1; i > 0; i--)
            if (cold >= stages[i]) return i;
        return 0;
    }

    /** the heat time a cold owes: piecewise between the stages' own spacing. */
    static double time(double cold, double[] stages, double[] warm) {
        // Linear within each span between thresholds, e.g. 75 owes 20 + 10 * 15 / 30 = 25. Cold at
        // or above deadly owes the full deadly time.
        for (int i = 1; i < stages.length; i++)
            if (cold <= stages[i]) return warm[i - 1]
                    + (warm[i] - warm[i - 1]) * (cold - stages[i - 1]) / (stages[i] - stages[i - 1]);
        return warm[warm.length - 1];
    }

    /** the cold reached after spending [dt] heat seconds, from the top down. */
    static double warm(double cold, double[] stages, double[] warm, double dt) {
        // This inverts time(): spend dt heat seconds, then map the rest back into the span it
        // lands in. With thresholds 0,30,60,90,120 and warm times 0,10,20,30,40, cold 75 owes 25.
        // One tick at speed 1 leaves 24.95, which is 74.85 cold, so in that span one heat second
        // clears three seconds of cold.
        double t = time(cold, stages, warm) - dt;
        if (t <= 0d) return 0d;
        for (int i = 1; i < warm.length; i++)
            if (t <= warm[i]) return stages[i - 1]
                    + (stages[i] - stages[i - 1]) * (t - warm[i - 1]) / (warm[i] - warm[i - 1]);
        return stages[stages.length - 1];
    }

    private static final class State {
        double cold;
        int stage;
        boolean zone;
        int clothes;
        List<Heat> heat = List.of();
        Heat warmBy;
        boolean water;
        boolean warned;
        boolean warming;
        // drink warmth still to pay out, and the seconds it is paid over
        double warmth;
        double warmthTime;
        // seconds spent in water within the zone
        double wet;
        // the shock message was said for this soaking
        boolean shocked;
        // the last values sent to the client
        float sentFrost = -1f;
        int sentStage = -1;
    }
}
