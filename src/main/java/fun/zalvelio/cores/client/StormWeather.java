/*
 * Tracks core activations on the client, keyed by position and activation stamp, and turns them
 * into sky tint, shader colors, impact flashes and impact sounds. Payloads enter through accept,
 * which rebuilds the storm payload as an atmosphere payload with palette 0, filters by dimension
 * and limits, and stores a start tick backdated by the reported elapsed time. Render queries read
 * the shared static STORMS map and FLASHES list each frame with a partial-tick offset. onTick
 * plays each storm's impact sound once and prunes finished storms. STORMS and IMPACT_SOUNDS belong
 * to one ClientLevel held in stormLevel, and are cleared when the level changes or on logout.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.CoreImpactProfile;
import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.StormProfile;
import fun.zalvelio.cores.network.AtmospherePayload;
import fun.zalvelio.cores.network.StormWeatherPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side atmosphere state, impact timing, sound playback, and shader inputs.
 * It maintains local lifecycle data for several concurrent cores.
 */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class StormWeather {
    /**
     * The activation stamp is part of the identity, so a new activation at the same position is a
     * separate storm, while repeated payloads for one activation collapse onto one entry.
     */
    private record Key(BlockPos pos, long activation) {
    }

    /**
     * start is the level game tick the activation began on, ticks its total length, and palette
     * selects colors, shape and sound.
     */
    private record Storm(BlockPos pos, long start, int ticks, int palette) {
    }

    private static final Map<Key, Storm> STORMS = new HashMap<>();
    /**
     * Keys whose impact sound has already been handled; trimmed to the keys still in STORMS at the
     * end of every tick.
     */
    private static final Set<Key> IMPACT_SOUNDS = new HashSet<>();
    /**
     * A mismatch between this and the current client level means the stored storms are stale.
     */
    private static ClientLevel stormLevel;

    private StormWeather() {
    }

    public static void accept(StormWeatherPayload payload) {
        // Palette 0 is used for the storm payload, so it takes the palette-0 colors and sound.
        accept(new AtmospherePayload(payload.pos(), payload.dimension(), payload.activation(),
                payload.ticks(), payload.elapsed(), 0));
    }

    public static void accept(AtmospherePayload payload) {
        // Palettes outside 0 to 12 are dropped, because sample remaps only this range onto its
        // nine color slots.
        if (payload.palette() < 0 || payload.palette() > 12) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !level.dimension().location().equals(payload.dimension())) {
            return;
        }

        // Switching levels discards everything recorded for the previous one before the new storm
        // is stored.
        if (stormLevel != level) {
            STORMS.clear();
            IMPACT_SOUNDS.clear();
            stormLevel = level;
        }

        // immutable() keeps the key stable if the payload's position is a mutable BlockPos.
        Key key = new Key(payload.pos().immutable(), payload.activation());
        // A non-positive length works as a cancellation for that activation.
        if (payload.ticks() <= 0) {
            STORMS.remove(key);
        } else if (payload.ticks() <= 1200
                && payload.elapsed() >= 0 && payload.elapsed() < payload.ticks()) {
            // computeIfAbsent keeps the first start tick, so resent payloads do not restart a
            // storm. Example: game time 1000 with elapsed 40 gives start 960, and lengths above
            // 1200 or elapsed outside [0, ticks) are ignored.
            STORMS.computeIfAbsent(key, ignored -> new Storm(key.pos(),
                    level.getGameTime() - payload.elapsed(), payload.ticks(), payload.palette()));
        }
    }

    /**
     * Maps normalized progress to the activation envelope. See
     * {@link StormProfile#envelope(float)}.
     */
    static float envelope(float p) {
        return StormProfile.envelope(p);
    }

    private static float progress(Storm storm, ClientLevel level, float partial) {
        // Age includes the partial frame fraction so progress moves smoothly between ticks.
        return ActivationClock.progress(level.getGameTime() - storm.start() + partial, storm.ticks());
    }

    /**
     * strength is the largest single weighted contribution; vanilla and shader are the
     * weighted-average sky and shader colors.
     */
    record Sample(float strength, Vec3 vanilla, Vec3 shader) {
    }

    /**
     * Sky colors indexed by color slot 0 to 8, matching the remapping in sample.
     */
    private static final Vec3[] SKY = {
            new Vec3(0.055, 0.018, 0.105), new Vec3(0.16, 0.31, 0.44),
            new Vec3(0.48, 0.16, 0.035), new Vec3(0.025, 0.16, 0.085),
            new Vec3(0.11, 0.025, 0.01), new Vec3(0.045, 0.012, 0.065),
            new Vec3(0.030, 0.026, 0.110), new Vec3(0.020, 0.030, 0.115),
            new Vec3(0.025, 0.075, 0.085)
    };
    /**
     * Shader colors for the same nine slots as SKY.
     */
    private static final Vec3[] SHADER = {
            new Vec3(0.17, 0.045, 0.29), new Vec3(0.50, 0.86, 1.15),
            new Vec3(1.00, 0.36, 0.10), new Vec3(0.10, 0.50, 0.25),
            new Vec3(0.44, 0.085, 0.036), new Vec3(0.24, 0.05, 0.30),
            new Vec3(0.20, 0.18, 0.62), new Vec3(0.16, 0.22, 0.72),
            new Vec3(0.18, 0.52, 0.50)
    };

    static Sample sample(Vec3 viewer, float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without storms for this level, strength 0 and the slot-0 colors are returned.
        if (level == null || level != stormLevel) {
            return new Sample(0.0F, SKY[0], SHADER[0]);
        }

        float best = 0.0F;
        float total = 0.0F;
        Vec3 sky = Vec3.ZERO;
        Vec3 shader = Vec3.ZERO;
        for (Storm storm : STORMS.values()) {
            // Palettes 4 to 7 never tint the sky; only 0 to 3 and 8 to 12 contribute.
            if (storm.palette() >= 4 && storm.palette() != 8
                    && storm.palette() != 9 && storm.palette() != 10
                    && storm.palette() != 11 && storm.palette() != 12) {
                continue;
            }
            // Palettes 8 to 12 are shifted onto slots 4 to 8; for example palette 10 uses slot 6.
            int color = storm.palette() == 8 ? 4
                    : storm.palette() == 9 ? 5
                    : storm.palette() == 10 ? 6
                    : storm.palette() == 11 ? 7
                    : storm.palette() == 12 ? 8
                    : storm.palette();
            float p = progress(storm, level, partial);
            if (p < 0.0F || p >= 1.0F) {
                continue;
            }
            // Palettes 8 to 12 use their own sequence curves for the shape; the rest use the
            // shared envelope.
            float shape = storm.palette() == 8 ? PulsarSequence.heat(p)
                    : storm.palette() == 9 ? EnderSequence.sky(p)
                    : storm.palette() == 10 ? PrismSequence.sky(p)
                    : storm.palette() == 11 ? EnchantSequence.sky(p)
                    : storm.palette() == 12 ? HeartSequence.sky(p)
                    : envelope(p);
            // Each storm's weight is its shape times the distance falloff from the viewer to the
            // block center.
            float k = shape * StormProfile.falloff(
                    (float) viewer.distanceTo(Vec3.atCenterOf(storm.pos())));
            best = Math.max(best, k);
            total += k;
            // For palette 12, a running activation marked hard or absolute replaces the slot
            // colors with fixed ones.
            ActivationEffects.Running charge = storm.palette() == 12
                    ? ActivationEffects.running(storm.pos()) : null;
            boolean hardHeart = charge != null && charge.hardHeart;
            boolean absoluteHeart = charge != null && charge.absoluteHeart;
            sky = sky.add((hardHeart ? new Vec3(0.016, 0.008, 0.035)
                    : absoluteHeart ? new Vec3(0.030, 0.020, 0.008) : SKY[color]).scale(k));
            shader = shader.add((hardHeart ? new Vec3(0.22, 0.07, 0.36)
                    : absoluteHeart ? new Vec3(0.42, 0.28, 0.08) : SHADER[color]).scale(k));
        }
        // Colors are divided by the summed weight: weights 0.6 and 0.2 give (0.6A + 0.2B) / 0.8
        // with strength 0.6.
        return total > 0.0F
                ? new Sample(best, sky.scale(1.0 / total), shader.scale(1.0 / total))
                : new Sample(0.0F, SKY[0], SHADER[0]);
    }

    /**
     * phase is elapsed ticks divided by 20, and style is a flash style or a storm palette.
     */
    record Impact(float amount, float phase, int style) {
    }

    private record Flash(Vec3 at, long start, int style, float length) {
    }

    /**
     * Flashes are not tied to stormLevel and are only pruned inside impactFrame.
     */
    private static final List<Flash> FLASHES = new ArrayList<>();

    static void flash(Vec3 at, long start, int style, float length) {
        FLASHES.add(new Flash(at, start, style, length));
    }

    /**
     * Finds the strongest currently visible activation or flash impact. The
     * returned phase is the impact's elapsed time divided by 20.
     */
    static Impact impactFrame(Vec3 viewer, float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        Impact best = new Impact(0.0F, 0.0F, 0);
        if (level == null) {
            return best;
        }
        // Flashes are kept two ticks past their length before removal.
        FLASHES.removeIf(flash -> level.getGameTime() - flash.start() > flash.length() + 2.0F);
        for (Flash f : FLASHES) {
            // Elapsed time is rescaled onto the CoreImpactProfile.LENGTH timeline; a flash twice
            // that length plays at half speed.
            float elapsed = (level.getGameTime() - f.start() + partial) * CoreImpactProfile.LENGTH / f.length();
            float k = CoreImpactProfile.strength(elapsed,
                    (float) viewer.distanceTo(f.at()) * 0.6F);
            if (k > best.amount()) {
                best = new Impact(k, elapsed / 20.0F, f.style());
            }
        }
        if (level != stormLevel) {
            return best;
        }
        for (Storm storm : STORMS.values()) {
            if (!CoreImpactProfile.enabled(storm.palette())) {
                continue;
            }
            float age = level.getGameTime() - storm.start() + partial;
            // Impact time is measured from the burst tick, so it is negative before the burst.
            float elapsed = age - ActivationClock.burstTick(storm.ticks());
            float k = CoreImpactProfile.strength(elapsed,
                    (float) viewer.distanceTo(Vec3.atCenterOf(storm.pos())));
            if (k > best.amount()) {
                best = new Impact(k, elapsed / 20.0F, storm.palette());
            }
        }
        return best;
    }

    static float impact(Vec3 viewer, float partial) {
        return impactFrame(viewer, partial).amount();
    }

    /**
     * Only palette 6 storms count, and the strongest one wins rather than a sum.
     */
    static float monochrome(Vec3 viewer, float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level != stormLevel) {
            return 0.0F;
        }
        float best = 0.0F;
        for (Storm storm : STORMS.values()) {
            if (storm.palette() != 6) {
                continue;
            }
            float p = progress(storm, level, partial);
            if (p >= 0.0F && p < 1.0F) {
                best = Math.max(best, envelope(p) * StormProfile.falloff(
                        (float) viewer.distanceTo(Vec3.atCenterOf(storm.pos()))));
            }
        }
        return best;
    }

    /**
     * Only palette 8 storms count, using the pulsar heat curve weighted by distance falloff.
     */
    static float pulsarHeat(Vec3 viewer, float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level != stormLevel) {
            return 0.0F;
        }
        float best = 0.0F;
        for (Storm storm : STORMS.values()) {
            if (storm.palette() != 8) {
                continue;
            }
            float p = progress(storm, level, partial);
            if (p < 0.0F || p >= 1.0F) {
                continue;
            }
            best = Math.max(best, PulsarSequence.heat(p)
                    * StormProfile.falloff((float) viewer.distanceTo(Vec3.atCenterOf(storm.pos()))));
        }
        return best;
    }

    static float strength(Vec3 viewer, float partial) {
        return sample(viewer, partial).strength();
    }

    /**
     * The player's eye position at the partial tick takes precedence; the camera position is the
     * fallback when there is no player.
     */
    static Vec3 viewer(Vec3 camera, float partial) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null ? player.getEyePosition(partial) : camera;
    }

    /**
     * Blends the sky toward the distance-weighted storm color, capping the
     * blend at 94% of the strongest storm's strength.
     */
    public static Vec3 tintSky(Vec3 original, Vec3 viewer, float partial) {
        // For example, strength 0.5 gives k 0.47, moving each channel 47% of the way to the storm
        // color.
        Sample scene = sample(viewer(viewer, partial), partial);
        float k = scene.strength() * 0.94F;
        return new Vec3(Mth.lerp(k, original.x, scene.vanilla().x),
                Mth.lerp(k, original.y, scene.vanilla().y),
                Mth.lerp(k, original.z, scene.vanilla().z));
    }

    /**
     * Advances local lifecycle state once per client tick. Each storm's impact
     * sound is played once, shortly after its burst tick, for nearby players;
     * finished storms are then removed.
     */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        // A level change only resets state on this tick; sound and pruning resume on the next
        // tick.
        if (level != stormLevel) {
            STORMS.clear();
            IMPACT_SOUNDS.clear();
            stormLevel = level;
            return;
        }
        if (level == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();

        for (var entry : STORMS.entrySet()) {
            Storm storm = entry.getValue();
            float elapsed = level.getGameTime() - storm.start()
                    - ActivationClock.burstTick(storm.ticks());
            // The elapsed < 0 check comes before add so a key is not marked before its burst; once
            // marked, a later tick never retries, so the sound is played only within three ticks
            // after the burst.
            if (elapsed < 0.0F || !IMPACT_SOUNDS.add(entry.getKey()) || elapsed >= 3.0F) {
                continue;
            }
            // No sound is played without a player, at 40 blocks or more, or while
            // ActivationEffects reports a run at that position.
            if (mc.player == null || mc.player.position().distanceTo(
                    Vec3.atCenterOf(storm.pos())) >= 40.0 || ActivationEffects.isRunning(storm.pos())) {
                continue;
            }

            // Palette 4 and any unlisted value fall to the default sound.
            SoundEvent sound = switch (storm.palette()) {
                case 0 -> CoreRegistry.SOUND_STORM_TEAR.get();
                case 1 -> CoreRegistry.SOUND_FROST_IMPACT.get();
                case 2 -> CoreRegistry.SOUND_SUN_IMPACT.get();
                case 3 -> CoreRegistry.SOUND_GREEN_PEAK.get();
                case 5 -> CoreRegistry.SOUND_CLASSIC_IMPACT.get();
                case 6 -> CoreRegistry.SOUND_CLOCK_NOON.get();
                case 7 -> CoreRegistry.SOUND_MATRIX_OPEN.get();
                case 8 -> CoreRegistry.SOUND_FORGE_IMPACT.get();
                case 9 -> SoundEvents.END_GATEWAY_SPAWN;
                case 10 -> CoreRegistry.SOUND_PRISM_IMPACT.get();
                case 11 -> CoreRegistry.SOUND_ENCHANT_IMPACT.get();
                case 12 -> SoundEvents.BEACON_ACTIVATE;
                default -> CoreRegistry.SOUND_BLUE_PEAK.get();
            };
            // Played at the block center with volume 0.65; palette 1 is pitched up to 1.3.
            level.playLocalSound(storm.pos().getX() + 0.5, storm.pos().getY() + 0.5,
                    storm.pos().getZ() + 0.5, sound, SoundSource.BLOCKS, 0.65F,
                    storm.palette() == 1 ? 1.3F : 1.0F, false);
        }

        // Pruning runs after the sound loop, so a storm is dropped once its full length has
        // passed.
        STORMS.values().removeIf(finished -> level.getGameTime() - finished.start() >= finished.ticks());
        // Sound marks for removed storms are discarded, keeping the set no larger than STORMS.
        IMPACT_SOUNDS.retainAll(STORMS.keySet());
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out drops all storms and the level binding, so the next level starts empty.
        STORMS.clear();
        IMPACT_SOUNDS.clear();
        stormLevel = null;
    }
}
