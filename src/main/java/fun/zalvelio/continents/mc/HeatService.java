/*
 * Tracks each server player's overheating in seconds and turns it into stages, slowness, damage,
 * messages and a client sync. On each player tick, look refreshes the surroundings every tenth
 * tick. Heat then rises while burning or falls through ColdService's warm-up step, the stage is
 * picked, messages run before the new stage is stored, and sync runs last. State sits in a weak
 * map keyed by player, loaded lazily from persistent data and saved once a second, on drinks and
 * on resets. Config is read afresh on every call, so threshold changes apply at once.
 */
package fun.zalvelio.continents.mc;

import fun.zalvelio.continents.core.ContinentGenerator;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The heat system, the mirror of {@link ColdService}.
 *
 * Heat builds while the player stands in the sun on the desert continent by day, slower with anything
 * on the head. In the shade, at night and off the desert it falls again, through the same stage
 * spacing as the cold's warm-up; cool drinks take some off at once. Higher stages bring slowness and,
 * at the deadly one, damage; the heat level is synced to the client.
 */
final class HeatService {

    /** The key of the stored heat in the player's persistent data. */
    private static final String KEY = "zalvelio_continents_heat";

    /**
     * Surroundings are re-read only this often, so zone, sun, night and hat can lag by up to ten
     * ticks. Until the first look they are all false and nothing burns.
     */
    private static final int CHECK_INTERVAL = 10;
    /** Seconds per tick. */
    private static final double TICK = 0.05;
    /** Desert share from which the sun burns. */
    private static final double DESERT = 0.5;

    private static final ChatFormatting[] STAGE_COLOURS = {
            ChatFormatting.YELLOW, ChatFormatting.GOLD, ChatFormatting.RED,
            ChatFormatting.RED, ChatFormatting.DARK_RED};

    /**
     * Weak keys let a State go once its ServerPlayer object is no longer referenced. A new player
     * object starts from load, so heat carries over only through what save wrote.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    private HeatService() {
    }

    /** the player's overheating, in seconds in the sun. */
    static double heat(ServerPlayer player) {
        return STATES.computeIfAbsent(player, HeatService::load).heat;
    }

    /** set the player's heat in seconds, clamped to the deadly threshold. */
    static void set(ServerPlayer player, double seconds) {
        State st = STATES.computeIfAbsent(player, HeatService::load);
        // The stage itself is recomputed on the next tick. With a deadly threshold of 90,
        // set(player, 120) stores 90 and set(player, -5) stores 0.
        st.heat = Math.max(0d, Math.min(stages()[4], seconds));
        save(player, st);
    }

    static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        State st = STATES.computeIfAbsent(player, HeatService::load);
        // Any of these drops all heat to zero at once and saves. sync still runs so the client's
        // display clears.
        if (!Config.HEAT_ENABLED.get() || player.isCreative() || player.isSpectator() || !player.isAlive()) {
            if (st.heat > 0d) {
                st.heat = 0d;
                st.stage = 0;
                save(player, st);
            }
            sync(player, st);
            return;
        }

        if (player.tickCount % CHECK_INTERVAL == 7) look(player, st);

        double[] stages = stages();
        double[] cool = coolTimes();
        // Kept so messages can announce the end of a cooling spell on the tick heat reaches zero.
        boolean wasCooling = st.cooling;
        boolean burning = st.zone && st.sun;
        // At zero heat the player is neither burning nor cooling.
        st.cooling = !burning && st.heat > 0d;
        if (burning) {
            // Clearing the way means the next cooling spell reports its way to the achievements
            // again.
            st.way = null;
            // Bare-headed, heat grows by one second per second of sun: 0.05 per tick times a rate
            // of 1. With a hat slowdown of 2 it grows 0.025 per tick.
            st.heat = Math.min(stages[4], st.heat + TICK * hatRate(st.hat));
        } else if (st.cooling) {
            // Heat falls by one tick's worth of ColdService's warm-up step, using these thresholds
            // and per-stage cooling times.
            st.heat = ColdService.warm(st.heat, stages, cool, TICK);
            // each way of cooling counts once per cooling spell
            String way = !st.zone ? "outside" : st.night ? "night" : "shade";
            if (!way.equals(st.way)) {
                st.way = way;
                Achievements.cooled(player, way);
            }
        }

        int stage = ColdService.stageOf(st.heat, stages);
        // This must run before st.stage is updated, because messages detects a climb by comparing
        // the new stage with the stored one.
        messages(player, st, stage, wasCooling, stages, cool);
        st.stage = stage;

        if (player.tickCount % 20 == 0) {
            // dizzy, blackout and deadly slow the player ever more
            if (stage >= 2) player.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SLOWDOWN, 40, stage - 2, true, false, true));
            save(player, st);
        }
        // Damage comes only while still burning at the deadly stage, every two seconds. A
        // configured damage of zero or less turns it off.
        if (burning && stage == 4 && player.tickCount % 40 == 0) {
            float damage = Config.HEAT_DEADLY_DAMAGE.get().floatValue();
            if (damage > 0f) player.hurt(player.damageSources().dryOut(), damage);
        }
        sync(player, st);
    }

    /** a cool drink takes its seconds of heat off at once. */
    static void onDrink(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !Config.HEAT_ENABLED.get()) return;
        double cool = coolness(event.getItem());
        if (cool <= 0d) return;
        State st = STATES.computeIfAbsent(player, HeatService::load);
        // Taken before subtracting, so only a drink that actually removed heat counts for the
        // achievement. Heat 25 with a cool of 10 leaves 15; heat 4 with a cool of 10 clamps to 0.
        boolean hot = st.heat > 0d;
        st.heat = Math.max(0d, st.heat - cool);
        save(player, st);
        if (hot) Achievements.cooled(player, water(event.getItem()) ? "water" : "drink");
        // The drink message also shows at zero heat while the player is in the desert zone.
        if (hot || st.zone) message(player, Config.HEAT_MSG_DRINK.get(), ChatFormatting.AQUA);
    }

    /**
     * The seconds of heat a stack takes off: the configured amount for a water bottle, nothing for
     * other potions, else the value of its "item=seconds" entry in the drinks list.
     */
    static double coolness(ItemStack stack) {
        if (stack.isEmpty()) return 0d;
        // Potions return here, so only a water bottle cools, and the drinks list is never
        // consulted for any potion.
        if (stack.is(Items.POTION)) return water(stack) ? Config.HEAT_WATER_BOTTLE.get() : 0d;
        // Entries are matched against the full namespaced registry id, so
        // "minecraft:milk_bucket=8" gives 8 seconds.
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        for (String entry : Config.HEAT_DRINKS.get()) {
            int eq = entry.indexOf('=');
            // Entries with no '=' or nothing before it are skipped. The first entry whose id
            // matches decides.
            if (eq <= 0 || !entry.substring(0, eq).trim().equals(id)) continue;
            try {
                // A negative amount counts as 0. An unparsable amount also gives 0, and later
                // entries are not tried.
                return Math.max(0d, Double.parseDouble(entry.substring(eq + 1).trim()));
            } catch (NumberFormatException ignored) {
                return 0d;
            }
        }
        return 0d;
    }

    private static boolean water(ItemStack stack) {
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        return stack.is(Items.POTION) && contents != null && contents.is(Potions.WATER);
    }

    private static State load(ServerPlayer player) {
        State st = new State();
        // A missing key reads as 0 and a negative stored value is clamped, so a fresh player
        // starts with no heat.
        st.heat = Math.max(0d, player.getPersistentData().getDouble(KEY));
        st.stage = ColdService.stageOf(st.heat, stages());
        return st;
    }

    private static void save(ServerPlayer player, State st) {
        // Zero heat removes the key, so a player without heat carries no entry.
        if (st.heat > 0d) {
            player.getPersistentData().putDouble(KEY, st.heat);
        } else {
            player.getPersistentData().remove(KEY);
        }
    }

    /** read the player's surroundings: the desert, the sun, the night and the hat. */
    private static void look(ServerPlayer player, State st) {
        ServerLevel level = player.serverLevel();
        ContinentGenerator gen = ContinentsAccess.overworld(level);
        // With no generator for this level the player is never in the zone.
        st.zone = gen != null && gen.desert(player.getX(), player.getZ()) >= DESERT;
        st.night = !level.isDay();
        // Sun needs the desert zone by day, out of water, with open sky at eye height.
        st.sun = st.zone && !st.night && !player.isInWater()
                && level.canSeeSky(BlockPos.containing(player.getX(), player.getEyeY(), player.getZ()));
        st.hat = !player.getItemBySlot(EquipmentSlot.HEAD).isEmpty();
        // Leaving the desert re-arms the entering message.
        if (!st.zone) st.warned = false;
    }

    /** the heating rate: full bare-headed, divided by the hat slowdown with anything on the head. */
    static double hatRate(boolean hat) {
        // A slowdown of 3 makes heat build at a third of the bare-headed rate.
        return hat ? 1d / Config.HEAT_HAT_SLOWDOWN.get() : 1d;
    }

    /**
     * Indexed by stage, in the same order as the thresholds in stages and the entries of
     * STAGE_COLOURS.
     */
    private static final ModConfigSpec.ConfigValue<String>[] STAGE_TEXTS = new ModConfigSpec.ConfigValue[]{
            Config.HEAT_MSG_ENTER, Config.HEAT_MSG_LIGHT, Config.HEAT_MSG_DIZZY,
            Config.HEAT_MSG_BLACKOUT, Config.HEAT_MSG_DEADLY};

    /** entering the sun, climbing a stage, the time left while cooling, and the end of it. */
    private static void messages(ServerPlayer player, State st, int stage, boolean wasCooling,
                                 double[] stages, double[] cool) {
        // The first sunny tick since last leaving the zone sets warned. At stage 0 it shows only
        // the enter message that tick; otherwise it falls through to the stage messages.
        if (st.zone && st.sun && !st.warned) {
            st.warned = true;
            if (stage == 0) {
                message(player, Config.HEAT_MSG_ENTER.get(), ChatFormatting.GOLD);
                return;
            }
        }
        // A climb is announced only when not cooling. Since stage must exceed the stored stage,
        // the index here is at least 1.
        if (stage > st.stage && !st.cooling) {
            message(player, STAGE_TEXTS[stage].get(), STAGE_COLOURS[stage]);
        } else if (st.cooling && player.tickCount % 20 == 0) {
            double t = ColdService.time(st.heat, stages, cool);
            message(player, Config.HEAT_MSG_COOLING.get().replace("%s", Integer.toString((int) Math.ceil(t))),
                    ChatFormatting.AQUA);
        } else if (wasCooling && st.heat == 0d) {
            message(player, Config.HEAT_MSG_COOL.get(), ChatFormatting.GREEN);
        }
    }

    private static void message(ServerPlayer player, String text, ChatFormatting colour) {
        Config.MessageMode mode = Config.HEAT_MESSAGES.get();
        // With ACTIONBAR the text goes to the action bar; any other mode except NONE sends it to
        // chat.
        if (mode == Config.MessageMode.NONE || text == null || text.isBlank()) return;
        player.displayClientMessage(Component.literal(text).withStyle(colour), mode == Config.MessageMode.ACTIONBAR);
    }

    /** re-send the heat fraction and stage when either changed. */
    private static void sync(ServerPlayer player, State st) {
        // A share of the deadly threshold: 45 seconds of heat against a threshold of 90 sends 0.5.
        float heat = (float) (st.heat / stages()[4]);
        // Skips when the share moved by at most 0.01, the stage is unchanged and it did not cross
        // zero. The zero test makes the final step down to 0 always go out.
        if (Math.abs(heat - st.sentHeat) <= 0.01 && st.stage == st.sentStage
                && (heat == 0f) == (st.sentHeat == 0f)) return;
        st.sentHeat = heat;
        st.sentStage = st.stage;
        // The last-sent values are updated even when the client lacks the channel, so the send is
        // not retried every tick.
        if (Payloads.canSend(player, HeatPayload.TYPE))
            PacketDistributor.sendToPlayer(player, new HeatPayload(heat, st.stage));
    }

    /** the five ascending heat thresholds, each at least a second above the last. */
    static double[] stages() {
        double[] s = {0d,
                Config.HEAT_STAGE_LIGHT.get(),
                Config.HEAT_STAGE_DIZZY.get(),
                Config.HEAT_STAGE_BLACKOUT.get(),
                Config.HEAT_STAGE_DEADLY.get()};
        // Light 30, dizzy 20, blackout 60 and deadly 90 give {0, 30, 31, 60, 90}. The deadly value
        // is therefore at least 4, so the division in sync never uses zero.
        for (int i = 1; i < s.length; i++) s[i] = Math.max(s[i], s[i - 1] + 1d);
        return s;
    }

    /** each stage's cooling time in the shade: light, deadly, and the two between at equal shares. */
    static double[] coolTimes() {
        double light = Config.HEAT_COOL_LIGHT.get();
        // The deadly time is kept at least three seconds past light, so the stages between stay
        // apart. Light 10 and deadly 40 give {0, 10, 20, 30, 40}; a deadly value of 5 becomes 13,
        // giving {0, 10, 11, 12, 13}.
        double deadly = Math.max(light + 3d, Config.HEAT_COOL_DEADLY.get());
        return new double[]{0d, light, light + (deadly - light) / 3d,
                light + 2d * (deadly - light) / 3d, deadly};
    }

    /**
     * Per-player heat and stage, the last-read surroundings, the message and cooling flags, and
     * what was last sent to the client.
     */
    private static final class State {
        double heat;
        int stage;
        boolean zone;
        boolean sun;
        boolean night;
        boolean hat;
        boolean warned;
        boolean cooling;
        // the way of the current cooling spell, told to the achievements once
        String way;
        /**
         * A value of -1 matches no real share or stage, so the first sync always sends.
         */
        float sentHeat = -1f;
        int sentStage = -1;
    }
}
