package fun.zalvelio.continents.mc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Acid rain on the active imported island: windows of acid rain on a random schedule.
 * {@link #strength()} ramps 0..1 over {@link #RAMP_TICKS} at each edge; every 20 ticks an exposed
 * player takes {@code acid_rain} damage - but only when nothing blocks motion above their eyes and
 * they do not wear a full set of iron, diamond or netherite armour. {@link #force} overrides the
 * schedule.
 */
public final class AcidRain {
    /** Damage type dealt by acid rain. */
    public static final ResourceKey<DamageType> DAMAGE =
        ResourceKey.create(Registries.DAMAGE_TYPE, ModRegistries.id("acid_rain"));

    /** Ramp length in ticks (15 s) at each edge of an acid window. */
    static final int RAMP_TICKS = 300;
    /** Below this strength the rain does no damage. */
    private static final float HURTS_FROM = 0.4F;
    /** Strength / colour resend cadence (ticks). */
    private static final int SYNC_TICKS = 10;
    /** Rain tint used off the island or where the moon zone gives no colour. */
    private static final int DEFAULT_COLOUR = 0x9CFF57;
    /** At most one "cover up!" chat hint per player per this many ticks. */
    private static final int HINT_TICKS = 20 * 30;

    /** Acid rain settings; times in seconds, waits are drawn uniformly in the given ranges. */
    public record Settings(int everyFrom, int everyTo, int lastsFrom, int lastsTo, float damage) {
        /** Reads {@code every} and {@code lasts} as {@code [from, to]} arrays (one value fixes both); missing fields take defaults. */
        static Settings parse(JsonObject o) {
            // The defaults are every 1200..1800 s, lasting 180..300 s, with damage 2.
            int[] every = range(o, "every", 1200, 1800);
            int[] lasts = range(o, "lasts", 180, 300);
            return new Settings(every[0], every[1], lasts[0], lasts[1],
                o.has("damage") ? o.get("damage").getAsFloat() : 2.0F);
        }

        private static int[] range(final JsonObject o, final String key, final int from, final int to) {
            if (!o.has(key)) {
                return new int[]{from, to};
            }
            JsonArray a = o.getAsJsonArray(key);
            // An empty array throws here.
            var x = a.get(0).getAsInt();
            var y = a.size() > 1 ? a.get(1).getAsInt() : x;
            // Order is normalised and both ends are floored at 1. For example, [300, 120] becomes
            // [120, 300] and [0] becomes [1, 1].
            return new int[]{Math.max(1, Math.min(x, y)), Math.max(1, Math.max(x, y))};
        }
    }

    /** -1 schedule / 0 forced off / 1 forced on. */
    private static int forced = -1;
    /** Next window start, lazily drawn (-1 = roll one on the next tick). */
    private static long nextStart = -1L;
    /** Current window, game ticks. */
    private static long start;
    /**
     * These values are static, so there is one schedule and one strength for the whole server.
     */
    private static long end;
    private static float strength;
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * SENT holds the last packed (strength, colour) sent to each player. HINTED holds the tick of
     * each player's last hint.
     */
    private static final Map<UUID, Long> SENT = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> HINTED = new ConcurrentHashMap<>();

    private AcidRain() {}

    /** Current strength, 0..1. */
    static float strength() {
        return strength;
    }

    /** Seconds until the next scheduled window, or -1 while rain is on or no window is scheduled. */
    static long secondsToNext(final long now) {
        // Ticks are converted to seconds at 20 per tick-second, with integer division.
        return (strength > 0.0F || nextStart < 0) ? -1L : Math.max(0L, (nextStart - now) / 20L);
    }

    /**
     * Override: -1 back on the schedule, 0 forced off, 1 forced on for the longest window (240 s
     * without settings). Returning to the schedule closes the current window and draws the next one.
     */
    static void force(final int mode, final long now, @Nullable final Settings s) {
        // With mode 0, target becomes 0 and strength fades out. With -1 and no settings, only the
        // mode changes and the window is left as it is.
        forced = mode;
        if (mode == 1) {
            start = now;
            end = now + 20L * (s == null ? 240 : s.lastsTo);
        } else if (mode == -1 && s != null) {
            nextStart = now + 20L * between(s.everyFrom, s.everyTo);
            // Closing the window drops the target to 0, so strength fades rather than cutting off.
            end = Math.min(end, now);
        }
    }

    private static int between(final int from, final int to) {
        // The range is inclusive of both ends. When to <= from, the result is from.
        return from + (to > from ? RANDOM.nextInt(to - from + 1) : 0);
    }

    public static void onServerTick(final ServerTickEvent.Post event) {
        var a = ImportedIsland.active();
        var s = a == null ? null : a.descriptor().acidRain();
        long now = event.getServer().getTickCount();
        // Off the island, strength resets at once with no fade, and the schedule is rolled again
        // on return.
        if (s == null) {
            // No island with acid rain: no weather.
            strength = 0.0F;
            nextStart = -1L;
            syncAll(event.getServer(), a, now);
            return;
        }
        if (forced == -1) {
            if (nextStart < 0) {
                nextStart = now + 20L * between(s.everyFrom, s.everyTo);
            }
            // A new window starts only after the previous one has ended.
            if (now >= nextStart && now > end) { // never stack windows
                start = now;
                end = now + 20L * between(s.lastsFrom, s.lastsTo);
                // The next start is counted from the end of this window, so the gap is always at
                // least everyFrom seconds.
                nextStart = end + 20L * between(s.everyFrom, s.everyTo);
            }
        }
        var target = (forced == 0) ? 0.0F : (forced == 1) ? 1.0F : (now >= start && now < end) ? 1 : 0;
        // The in and out ramps take the lesser of the two. For example, 150 ticks after the start
        // gives in = 0.5, and 60 ticks before the end gives out = 0.2. Forced on skips the out
        // ramp.
        var in = Mth.clamp((now - start) / (float) RAMP_TICKS, 0.0F, 1.0F);
        var out = forced == 1 ? 1.0F : Mth.clamp((end - now) / (float) RAMP_TICKS, 0.0F, 1.0F);
        // With no target, strength falls linearly, taking 300 ticks from 1 to 0.
        strength = target > 0.0F ? Math.min(in, out) : Math.max(0.0F, strength - 1.0F / RAMP_TICKS);
        syncAll(event.getServer(), a, now);
        if (strength >= HURTS_FROM && now % 20L == 0L) {
            for (var p : a.level().players()) {
                burn(p, a, s, now);
            }
        }
    }

    /** Every SYNC_TICKS, syncs every player on the server, so players who left the island receive 0. */
    private static void syncAll(final MinecraftServer server, @Nullable final ImportedIsland.Active a, final long now) {
        if (now % SYNC_TICKS == 0) {
            for (var p : server.getPlayerList().getPlayers()) {
                sync(p, a);
            }
        }
    }

    /**
     * Pushes the strength to {@code p} (0 while off the island) and the rain colour at their
     * position, only when the (strength, colour) pair changed.
     */
    private static void sync(final ServerPlayer p, @Nullable final ImportedIsland.Active a) {
        if (!Payloads.canSend(p, AcidRainPayload.TYPE)) {
            return;
        }
        var on = a != null && p.level() == a.level() && a.onMap(p.getBlockX(), p.getBlockZ());
        var k = on ? strength : 0.0F;
        var colour = on ? colourAt(a, p.getBlockX(), p.getBlockZ()) : DEFAULT_COLOUR;
        // Strength is quantised to steps of 1/50 in the high 32 bits, with the colour in the low
        // 32 bits. For example, 0.5 becomes 25, and changes under 0.02 are not resent.
        var key = ((long) Math.round(k * 50.0F) << 32) | (colour & 0xFFFFFFFFL);
        var last = SENT.put(p.getUUID(), key);
        // SENT is updated even when nothing is sent.
        if (last == null || last != key) {
            PacketDistributor.sendToPlayer(p, new AcidRainPayload(k, colour));
        }
    }

    /** The rain tint at (x, z): the zone's rain colour, then its sky colour, then the default. */
    static int colourAt(final ImportedIsland.Active a, final int x, final int z) {
        var zone = a.moonZone(x, z);
        if (zone == null) {
            return DEFAULT_COLOUR;
        }
        // A negative value means the zone sets no colour.
        return zone.rain() >= 0 ? zone.rain() : zone.sky() >= 0 ? zone.sky() : DEFAULT_COLOUR;
    }

    /**
     * Damages exposed survival/adventure players on the island. "Exposed" = nothing blocking
     * motion above the head and no full acid-proof armour. The hit scales up to {@code damage}
     * at strength 0.8 and above.
     */
    private static void burn(final ServerPlayer p, final ImportedIsland.Active a,
                             final Settings s, final long now) {
        if (p.isCreative() || p.isSpectator() || !p.isAlive() || !a.onMap(p.getBlockX(), p.getBlockZ())) {
            return;
        }
        ServerLevel level = a.level();
        var head = BlockPos.containing(p.getEyePosition());
        // Any motion-blocking block at or above eye level in the column counts as cover.
        if (level.getHeight(Heightmap.Types.MOTION_BLOCKING, head.getX(), head.getZ()) > head.getY()) {
            return; // under a roof
        }
        if (armoured(p)) {
            return;
        }
        Holder<DamageType> type = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
            .getHolder(DAMAGE).orElse(null);
        if (type == null) {
            return; // damage type not registered; rain does no damage
        }
        // The hit scales linearly up to strength 0.8. For example, with damage 2 at strength 0.4,
        // the hit is 1.0. Sound and hint follow only when the hurt is applied.
        if (p.hurt(new DamageSource(type), s.damage * Math.min(1.0F, strength / 0.8F))) {
            level.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.35F, 1.6F + RANDOM.nextFloat() * 0.3F);
            var hinted = HINTED.get(p.getUUID());
            // The hint is sent at most once per 600 ticks (30 s) per player.
            if (hinted == null || now - hinted > HINT_TICKS) {
                HINTED.put(p.getUUID(), now);
                p.displayClientMessage(Component.literal(
                    "\u041a\u0438\u0441\u043b\u043e\u0442\u043d\u044b\u0439 \u0434\u043e\u0436\u0434\u044c! \u041f\u043e\u0434 \u043a\u0440\u044b\u0448\u0443 \u0438\u043b\u0438 "
                        + "\u0432 \u043f\u043e\u043b\u043d\u0443\u044e \u0431\u0440\u043e\u043d\u044e \u0438\u0437 "
                        + "\u0436\u0435\u043b\u0435\u0437\u0430, \u0430\u043b\u043c\u0430\u0437\u0430 \u0438\u043b\u0438 "
                        + "\u043d\u0435\u0437\u0435\u0440\u0438\u0442\u0430").withStyle(ChatFormatting.GREEN), true);
            }
        }
    }

    /** Full acid-proof set (iron/diamond/netherite), all four slots; anything less is soaked through. */
    public static boolean armoured(final ServerPlayer p) {
        for (var slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = p.getItemBySlot(slot);
            // An empty slot has no ArmorItem, so it fails the check.
            if (!(stack.getItem() instanceof final ArmorItem armour) || !acidProof(armour.getMaterial())) {
                return false;
            }
        }
        return true;
    }

    private static boolean acidProof(final Holder<ArmorMaterial> m) {
        return same(m, ArmorMaterials.IRON) || same(m, ArmorMaterials.DIAMOND) || same(m, ArmorMaterials.NETHERITE);
    }

    /** Same holder, or both bound to the same registry key. */
    private static boolean same(final Holder<ArmorMaterial> a, final Holder<ArmorMaterial> b) {
        // A holder without a key matches only itself.
        return a == b || a.unwrapKey().isPresent() && a.unwrapKey().equals(b.unwrapKey());
    }

    public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        // Clearing these entries makes the next sync resend state and allows the hint to show
        // again.
        SENT.remove(event.getEntity().getUUID());
        HINTED.remove(event.getEntity().getUUID());
    }
}
