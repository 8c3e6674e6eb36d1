/*
 * Handles a player's use of the Ender core and the tier they choose in its dialog. onUse debounces
 * repeated use, records the unlock and activation, and sends the dialog with each tier's health
 * and rewards, or a status message to clients without the channel. onChoose checks the reply and
 * asks EnderKeeper.summon to start the respawn; the keeper later calls applyTier on the new dragon
 * and tierOf on a dying one. LAST_OPEN holds the last use tick per player and is shared by onUse,
 * dialogForTest and onLogout.
 */
package fun.zalvelio.cores.activation;

import com.mojang.logging.LogUtils;

import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.CoresConfig;
import fun.zalvelio.cores.DragonTier;
import fun.zalvelio.cores.api.CoreActivatedEvent;
import fun.zalvelio.cores.block.CoreBlock;
import fun.zalvelio.cores.mixin.EndDragonFightAccessor;
import fun.zalvelio.cores.network.EnderDialogPayload;
import fun.zalvelio.cores.unlock.CoreUnlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Handles use of the Ender Core and the player's choice of dragon tier.
 */
public final class EnderSummon {
    /** Maximum distance from the core for choosing a tier. */
    private static final double REACH = 24.0;
    /**
     * Holds game ticks of the using player's current level, keyed by player UUID. Entries are
     * removed when the player logs out.
     */
    private static final Map<UUID, Long> LAST_OPEN = new HashMap<>();

    private EnderSummon() {
    }

    public static void onUse(ServerPlayer player, BlockPos pos, CoreBlock block) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        Long last = LAST_OPEN.get(player.getUUID());
        if (last != null && now - last < 10)
            return; // ignore repeated use within half a second
        // The time is recorded before the channel check, so both the dialog and the status message
        // are debounced.
        LAST_OPEN.put(player.getUUID(), now);
        CoreUnlocks.unlock(player, "core_large_ender");
        // The activation event is posted only when add reports the position as newly added.
        if (player.getData(CoreRegistry.ACTIVATED_CORES).add(GlobalPos.of(level.dimension(), pos.immutable())))
            NeoForge.EVENT_BUS.post(new CoreActivatedEvent(player, pos.immutable(), block));
        int state = state(level);
        // Players without the channel get a status message instead of the dialog.
        if (!player.connection.hasChannel(EnderDialogPayload.TYPE)) {
            player.displayClientMessage(Component.translatable(
                    "message.trcores.ender." + (state == 0 ? "ready" : "busy")), true);
            return;
        }
        // Health and rewards are filled in the same tier order, so each position in one matches
        // the same position in the other.
        float[] health = new float[3];
        List<List<ItemStack>> rewards = new ArrayList<>();
        for (int tier = DragonTier.AWAKENED; tier <= DragonTier.SOVEREIGN; tier++) {
            health[tier - 1] = (float) CoresConfig.dragonHealth(tier);
            rewards.add(CoresConfig.dragonRewards(tier));
        }
        PacketDistributor.sendToPlayer(player, new EnderDialogPayload(pos.immutable(), state, health, rewards));
        level.playSound(null, pos, SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.BLOCKS, 0.8f, 0.6f);
    }

    /** 0 ready, 1 not in the End, 2 busy, 3 no dragon fight. */
    static int state(ServerLevel level) {
        if (level.dimension() != Level.END)
            return 1;
        EndDragonFight fight = level.getDragonFight();
        if (fight == null)
            return 3;
        EndDragonFightAccessor vanilla = (EndDragonFightAccessor) fight;
        if (!vanilla.trcores$dragonKilled() || vanilla.trcores$respawnStage() != null) {
            return 2;
        } else if (!level.getEntities(EntityType.ENDER_DRAGON, e -> !e.isRemoved()).isEmpty()) {
            return 2; // a dragon is still present
        } else if (EnderKeeper.phase(level) == EnderKeeper.P_STATION) {
            return 0;
        } else {
            return 2; // the core is not on its station yet
        }
    }

    public static void onChoose(ServerPlayer player, BlockPos pos, int tier) {
        ServerLevel level = player.serverLevel();
        // Nothing is done for spectators, invalid tiers, a block at pos other than the Ender core,
        // or a player more than REACH blocks away.
        if (!DragonTier.valid(tier) || player.isSpectator())
            return;
        if (!(level.getBlockState(pos).getBlock() instanceof CoreBlock block)
                || block != CoreRegistry.CORES.get("core_large_ender").get())
            return;
        if (player.distanceToSqr(Vec3.atCenterOf(pos)) > REACH * REACH)
            return;
        int state = state(level);
        // The state check runs first, so summon is not attempted unless the core is ready.
        boolean called = state == 0 && EnderKeeper.summon(level, tier);
        LogUtils.getLogger().info("Ender core at {}: {} chose dragon tier {} (state {}, {})",
                pos.toShortString(), player.getGameProfile().getName(), tier, state,
                called ? "called" : "refused");
        if (!called) {
            player.displayClientMessage(Component.translatable("message.trcores.ender.busy"), true);
            return;
        }
        Component name = Component.translatable("entity.trcores." + dragonName(tier));
        // 40,000 is the square of 200, so players within 200 blocks are told who called which
        // dragon.
        for (ServerPlayer p : level.players())
            if (p.distanceToSqr(Vec3.atCenterOf(pos)) < 40000.0)
                p.displayClientMessage(Component.translatable("message.trcores.ender.called",
                        player.getDisplayName(), name), false);
    }

    public static int tierOf(EnderDragon dragon) {
        // A missing tag reads as 0 before clamping.
        return DragonTier.clamp(dragon.getPersistentData().getInt("trcores_dragon_tier"));
    }

    /**
     * Applies the tier's health, name and boss bar color to the dragon; an
     * invalid tier resets the boss bar to the vanilla name and color.
     */
    static void applyTier(ServerLevel level, EnderDragon dragon, int tier) {
        EndDragonFight fight = level.getDragonFight();
        ServerBossEvent bar = fight == null ? null : ((EndDragonFightAccessor) fight).trcores$bossBar();
        if (!DragonTier.valid(tier)) {
            if (bar != null) {
                bar.setName(Component.translatable("entity.minecraft.ender_dragon"));
                bar.setColor(BossEvent.BossBarColor.PINK);
            }
            return;
        }
        dragon.getPersistentData().putInt("trcores_dragon_tier", tier);
        // The maximum is set before the health, so the dragon starts at the full value of its
        // tier.
        AttributeInstance health = dragon.getAttribute(Attributes.MAX_HEALTH);
        if (health != null)
            health.setBaseValue(CoresConfig.dragonHealth(tier));
        dragon.setHealth(dragon.getMaxHealth());
        dragon.setCustomName(Component.translatable("entity.trcores." + dragonName(tier)));
        if (bar != null) {
            bar.setName(dragon.getDisplayName());
            bar.setColor(barColor(tier, false));
            bar.setProgress(1);
        }
    }

    /** Boss bar color per tier; other tiers turn red in rage. */
    static BossEvent.BossBarColor barColor(int tier, boolean rage) {
        return switch (tier) {
            case DragonTier.AWAKENED -> BossEvent.BossBarColor.PURPLE;
            case DragonTier.SHATTERED -> BossEvent.BossBarColor.BLUE;
            default -> rage ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.PINK;
        };
    }

    private static String dragonName(int tier) {
        return "dragon." + tier;
    }

    /** Calls a dragon of the given tier as the dialog would. */
    static boolean callForTest(ServerLevel level, int tier) {
        return state(level) == 0 && EnderKeeper.summon(level, tier);
    }

    /** Opens the dialog at the station as using the core would. */
    static boolean dialogForTest(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos station = EnderKeeper.station(level);
        // Requires a known station holding a core block.
        if (station == null || !(level.getBlockState(station).getBlock() instanceof CoreBlock block))
            return false;
        LAST_OPEN.remove(player.getUUID()); // skip the reuse delay
        onUse(player, station, block);
        return true;
    }

    /** Sets the current dragon's tier; tier 0 restores a plain dragon. */
    static boolean tierForTest(ServerLevel level, int tier) {
        EndDragonFight fight = level.getDragonFight();
        if (fight == null)
            return false;
        for (EnderDragon dragon : level.getEntities(EntityType.ENDER_DRAGON,
                e -> !e.isRemoved() && e.dragonDeathTime == 0)) {
            if (!dragon.getUUID().equals(fight.getDragonUUID()))
                continue;
            // After the tag, name and health are reset, applyTier still runs with the same tier
            // and handles the boss bar.
            if (tier == DragonTier.NONE) {
                dragon.getPersistentData().remove("trcores_dragon_tier");
                dragon.setCustomName(null);
                AttributeInstance health = dragon.getAttribute(Attributes.MAX_HEALTH);
                if (health != null)
                    health.setBaseValue(DragonTier.HEALTH[DragonTier.NONE]);
                dragon.setHealth(dragon.getMaxHealth());
            }
            applyTier(level, dragon, tier);
            return true;
        }
        return false;
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_OPEN.remove(event.getEntity().getUUID());
    }
}
