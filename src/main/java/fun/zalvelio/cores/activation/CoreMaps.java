/*
 * Adds, replaces or removes a cartographer trade selling a filled map that marks one of the
 * configured placed cores. The villager's persistent data records the chosen core, the set of
 * placed core ids and the core's place, and refresh compares against these to keep an unchanged
 * offer or build a new one. A new core is drawn at random when the set of placed cores changes or
 * the remembered core is no longer placed. The trade is recognised by a custom-data tag on its
 * map, and offerFor applies the same checks as the interaction handler for callers that need a yes
 * or no.
 */
package fun.zalvelio.cores.activation;

import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.CoresConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Cartographers of level 3 and up offer an emerald-priced map to one of the
 * placed cores. The trade is refreshed whenever a player interacts with them,
 * and is removed again when no cores are placed.
 */
@EventBusSubscriber(modid = "trcores")
public final class CoreMaps {
    /**
     * Key put on the map's custom data; find uses it to locate this mod's offer among the
     * villager's trades.
     */
    private static final String MAP_TAG = "trcores_core_map";
    /**
     * These three keys live in the villager's persistent data and are written together only after
     * an offer has been built.
     */
    private static final String CORE = "trcores_map_core";
    private static final String SET = "trcores_map_set";
    private static final String AT = "trcores_map_at";
    /**
     * Preferred insert index, clamped to the list size, so a villager with 4 offers gets it at
     * index 4.
     */
    private static final int SLOT = 6;

    private CoreMaps() {
    }

    /**
     * Refreshes the core map trade when a player interacts with an adult
     * cartographer of level 3 or higher.
     */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Trades are only changed on the server.
        if (event.getLevel().isClientSide()) return;
        if (!(event.getTarget() instanceof Villager villager)) return;
        if (villager.isBaby() || villager.getVillagerData().getProfession() != VillagerProfession.CARTOGRAPHER) return;
        // Refresh reads placed cores and the map price from the config, so nothing is done before
        // it is loaded.
        if (villager.getVillagerData().getLevel() < 3 || !CoresConfig.SPEC.isLoaded()) return;
        refresh(villager);
    }

    /**
     * Whether the cartographer, after a refresh, offers a core map.
     */
    static boolean offerFor(Villager villager) {
        if (villager.isBaby() || villager.getVillagerData().getProfession() != VillagerProfession.CARTOGRAPHER) return false;
        if (villager.getVillagerData().getLevel() < 3 || !CoresConfig.SPEC.isLoaded()) return false;
        refresh(villager);
        // Refresh can still leave no offer, when no cores are placed or the core's map cannot be
        // built.
        return find(villager.getOffers()) >= 0;
    }

    static void refresh(Villager villager) {
        // Building the map needs a server level.
        if (!(villager.level() instanceof ServerLevel level)) return;

        Map<String, CoresConfig.Place> placed = CoresConfig.placedCores();
        MerchantOffers offers = villager.getOffers();
        CompoundTag data = villager.getPersistentData();
        int index = find(offers);

        // With no placed cores, the offer and all remembered keys are dropped.
        if (placed.isEmpty()) {
            if (index >= 0) offers.remove(index);
            data.remove(CORE);
            data.remove(SET);
            data.remove(AT);
            return;
        }

        // The set is compared as a joined string, so it depends on the keys' iteration order as
        // well as their content.
        String set = String.join(",", placed.keySet());
        String core = data.getString(CORE);
        if (!set.equals(data.getString(SET)) || !placed.containsKey(core)) {
            List<String> ids = new ArrayList<>(placed.keySet());
            core = ids.get(villager.getRandom().nextInt(ids.size()));
        }
        CoresConfig.Place place = placed.get(core);

        // Same core at the same place as before: keep the existing offer.
        if (index >= 0 && core.equals(data.getString(CORE)) && place.toString().equals(data.getString(AT))) return;

        MerchantOffer offer = offer(level, core, place);
        if (offer == null) return;  // no target level or marker for this core
        // An existing offer is replaced in place so its slot stays the same.
        if (index >= 0) offers.set(index, offer);
        else offers.add(Math.min(SLOT, offers.size()), offer);

        // A failed build returns before this, so the old record stays and the next interaction
        // tries again.
        data.putString(CORE, core);
        data.putString(SET, set);
        data.putString(AT, place.toString());
    }

    private static int find(MerchantOffers offers) {
        for (int i = 0; i < offers.size(); i++) {
            CustomData custom = offers.get(i).getResult().get(DataComponents.CUSTOM_DATA);
            if (custom != null && custom.contains(MAP_TAG)) return i;
        }
        return -1;
    }

    private static MerchantOffer offer(ServerLevel level, String core, CoresConfig.Place place) {
        ServerLevel target = level.getServer().getLevel(place.dimension());
        DeferredHolder<MapDecorationType, MapDecorationType> marker = CoreRegistry.MAP_MARKERS.get(core);
        // No offer when the core's dimension is not loaded or the core has no registered map
        // marker.
        if (target == null || marker == null) return null;

        // Map is centered on the core's x and z at scale 2.
        ItemStack map = MapItem.create(target, place.x(), place.z(), (byte) 2, true, true);
        MapItem.renderBiomePreviewMap(target, map);
        // Marks the core's exact position on the map with the core's own decoration.
        MapItemSavedData.addTargetDecoration(map, new BlockPos(place.x(), place.y(), place.z()), "+", marker);
        map.set(DataComponents.ITEM_NAME, Component.translatable("filled_map.trcores.core",
                Component.translatable("block.trcores." + core)));

        CompoundTag tag = new CompoundTag();
        tag.putString(MAP_TAG, core);
        map.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

        // Costs the configured number of emeralds plus one compass; 12 uses, 10 villager
        // experience per trade and a 0.2 price multiplier.
        return new MerchantOffer(
                new ItemCost(Items.EMERALD, CoresConfig.MAP_PRICE.get()),
                Optional.of(new ItemCost(Items.COMPASS)),
                map, 12, 10, 0.2f);
    }
}
