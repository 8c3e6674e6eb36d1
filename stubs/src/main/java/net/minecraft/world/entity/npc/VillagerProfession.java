// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.npc;

/** A villager's job. */
public record VillagerProfession(String name) {
    public static final VillagerProfession CARTOGRAPHER = new VillagerProfession("cartographer");

    public static final VillagerProfession NONE = new VillagerProfession("none");
}
