// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.npc;

/** A villager's profession and level. */
public record VillagerData(VillagerProfession profession, int level) {
    public VillagerProfession getProfession() { return profession; }
    public int getLevel() { return level; }
}
