// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.dimension.end;
import java.util.UUID;


/** The End's dragon fight. */
public class EndDragonFight {

    private UUID dragonUUID;

    public UUID getDragonUUID() { return dragonUUID; }
    /**
     * Always false, and tryRespawn does nothing, unlike Minecraft's dragon fight.
     */
    public boolean hasPreviouslyKilledDragon() { return false; }
    public void tryRespawn() {}
}
