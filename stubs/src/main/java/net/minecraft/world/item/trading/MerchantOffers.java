// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

/** A villager's trades. */
public class MerchantOffers extends ArrayList<MerchantOffer> {}
