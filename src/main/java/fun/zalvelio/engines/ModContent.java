/*
 * Sets up deferred registers for blocks, items and block entity types under the mod id, and
 * declares the engine block, its block item and its block entity type through them. The item and
 * block entity suppliers read the block holder, so they resolve only when the registry events run,
 * after the block exists. register has to receive the mod event bus during mod construction, or
 * none of these holders is ever bound.
 */
package fun.zalvelio.engines;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The engine block, its item, and its block entity — registered on the mod bus. */
public final class ModContent {

    private static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks(ZalveLioEngines.MOD_ID);
    private static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems(ZalveLioEngines.MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ZalveLioEngines.MOD_ID);

    /**
     * The Bagua Engine: netherite block properties, red map colour, no
     * occlusion, light level 13.
     */
    public static final DeferredBlock<BaguaEngineBlock> BAGUA_ENGINE =
        BLOCKS.register("bagua_engine", () -> new BaguaEngineBlock(
            BlockBehaviour.Properties.ofLegacyCopy(Blocks.NETHERITE_BLOCK)
                .mapColor(MapColor.COLOR_RED)
                .noOcclusion()
                .lightLevel(state -> 13)));

    /**
     * Shares the block's registry name, so the item id matches the block id.
     */
    public static final DeferredItem<BlockItem> BAGUA_ENGINE_ITEM =
        ITEMS.register("bagua_engine", () ->
            new BlockItem(BAGUA_ENGINE.get(), new Item.Properties().rarity(Rarity.EPIC)));

    /**
     * The factory reads BAGUA_ENGINE_ENTITY itself; that works because the lambda runs only when a
     * block entity is created, after this holder is bound.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BaguaEngineBlockEntity>> BAGUA_ENGINE_ENTITY =
        BLOCK_ENTITIES.register("bagua_engine", () ->
            BlockEntityType.Builder.of(
                (pos, state) -> new BaguaEngineBlockEntity(ModContent.BAGUA_ENGINE_ENTITY.get(), pos, state),
                BAGUA_ENGINE.get()).build(null));

    private ModContent() {}

    /** Called from the mod constructor. */
    static void register(IEventBus modBus) {
        // Attaching each deferred register to the bus is what submits its entries; a register left
        // out here would keep its holders unbound.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
    }
}
