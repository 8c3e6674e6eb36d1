/*
 * Exposes private state of the End dragon fight through generated getters: the respawn stage and
 * timer, whether the dragon was killed, the portal origin, the boss bar and the respawn crystals.
 */
package fun.zalvelio.cores.mixin;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.level.dimension.end.DragonRespawnAnimation;
import net.minecraft.world.level.dimension.end.EndDragonFight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EndDragonFight.class)
public interface EndDragonFightAccessor {

    @Accessor("respawnStage")
    DragonRespawnAnimation trcores$respawnStage();

    @Accessor("respawnTime")
    int trcores$respawnTime();

    @Accessor("dragonKilled")
    boolean trcores$dragonKilled();

    @Accessor("origin")
    BlockPos trcores$origin();

    /**
     * The getter name differs from the field it reads, dragonEvent.
     */
    @Accessor("dragonEvent")
    ServerBossEvent trcores$bossBar();

    @Accessor("respawnCrystals")
    List<EndCrystal> trcores$respawnCrystals();
}
