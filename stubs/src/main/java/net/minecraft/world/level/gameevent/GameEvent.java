// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** Something in the world that sculk can hear. */
public record GameEvent(int notificationRadius) {
    public static final Holder<GameEvent> SHRIEK = Holder.direct(new GameEvent(32));

    /** Who or what caused the event. */
    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity source) { return new Context(source, null); }
    }
}
