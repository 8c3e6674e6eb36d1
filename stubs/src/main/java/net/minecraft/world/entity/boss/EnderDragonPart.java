// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.boss;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/** One part of the dragon's body. */
public class EnderDragonPart extends Entity {
    public final EnderDragon parentMob;

    public EnderDragonPart(EnderDragon parent) {
        super(parent.level());
        this.parentMob = parent;
    }
}
