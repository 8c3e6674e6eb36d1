// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class Villager extends Mob {
    public Villager(Level level) { super(null, level); }

    private final MerchantOffers offers = new MerchantOffers();

    public MerchantOffers getOffers() { return offers; }
    /**
     * Always no profession at level 1 here, unlike Minecraft's stored data.
     */
    public VillagerData getVillagerData() { return new VillagerData(VillagerProfession.NONE, 1); }
}
