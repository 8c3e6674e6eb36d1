/*
 * Registers the blocks, items, block entity type, creative tab, sounds, particle types, map
 * decorations and data attachments of the Cores content under the trcores namespace, using
 * NeoForge deferred registers. Entries are added to their registers while the class initializes,
 * in textual field order. A field that reads another field must therefore stay below it:
 * MAP_MARKERS needs MAP_DECORATIONS, and HEART_SOUNDS needs HEART_SOUND_KEYS and SOUNDS. The core
 * blocks come from a loop over CoreSize and CoreColor pairs, which blockId turns into paths, and
 * CORES and CORE_ITEMS then feed the block entity type and the creative tab. register must then be
 * called with the mod event bus so each register creates its entries when the game fires the
 * registry events.
 */
package fun.zalvelio.cores;

import com.mojang.serialization.MapCodec;

import fun.zalvelio.cores.activation.ActivatedCores;
import fun.zalvelio.cores.block.CandidateCoreBlock;
import fun.zalvelio.cores.block.CoreBlock;
import fun.zalvelio.cores.block.CoreBlockEntity;
import fun.zalvelio.cores.block.HeartCoreBlock;
import fun.zalvelio.cores.heart.HeartCoverBlock;
import fun.zalvelio.cores.particle.EnergyParticleOptions;
import fun.zalvelio.cores.particle.MoteParticleOptions;
import fun.zalvelio.cores.unlock.CoreUnlocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** All Cores registrations. */
public final class CoreRegistry {
    private CoreRegistry() {}

    /**
     * Block and item registers share the trcores namespace. Each core item is registered under the
     * same path as its block, so a core block's path and its item's path always match.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("trcores");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("trcores");
    /**
     * Must be assigned before MAP_MARKERS, because that field's initializer calls register on this
     * register during class initialization. Moved below it, this field would still be null at that
     * point and class loading would fail with a NullPointerException.
     */
    private static final DeferredRegister<MapDecorationType> MAP_DECORATIONS =
            DeferredRegister.create(Registries.MAP_DECORATION_TYPE, "trcores");
    /**
     * Built once when the class loads, from the configured core list as it stands at that moment.
     * Each key is a core id and each value is the map decoration registered under that same id.
     * Later changes to the config add no markers.
     */
    public static final Map<String, DeferredHolder<MapDecorationType, MapDecorationType>> MAP_MARKERS = mapMarkers();
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "trcores");
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "trcores");
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "trcores");
    private static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "trcores");
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "trcores");

    /** All Cores, keyed by registry path. */
    public static final Map<String, DeferredBlock<CoreBlock>> CORES = new LinkedHashMap<>();

    /**
     * Block items for every core block, in the same order as CORES: sizes outer and colors inner,
     * both in enum order. The creative tab lists exactly these items. HEART_COVER has no item
     * registered here, so it is not listed there.
     */
    private static final List<DeferredItem<BlockItem>> CORE_ITEMS = new ArrayList<>();

    static {
        // Runs after CORES and CORE_ITEMS are assigned, since static initializers run in textual
        // order. The size-outer, color-inner nesting sets the iteration order of both collections.
        for (CoreSize size : CoreSize.values()) {
            for (CoreColor color : CoreColor.values()) {
                // Skip rule. For a solo size, only colors whose solo() returns that size pass. For
                // a non-solo size, only colors whose solo() is null pass. SMALL is skipped
                // whatever the color. Example: with size HEART, a color whose solo() is HEART
                // passes and one whose solo() is null is skipped. With a non-solo size other than
                // SMALL, the reverse holds.
                if ((size.solo() ? color.solo() != size : color.solo() != null) || size == CoreSize.SMALL) {
                    continue;
                }
                // The path drops the namespace that blockId adds, and it serves as the CORES key,
                // the block name and the item name. For solo sizes the path ignores color. If two
                // colors named the same solo size, both would produce core_<size id>, and
                // DeferredRegister would reject the second registration as a duplicate name.
                String id = blockId(size, color).getPath();
                // The factory picks HeartCoreBlock for HEART, CandidateCoreBlock for other solo
                // sizes and CoreBlock otherwise, so both subclasses must be CoreBlock types to fit
                // in CORES. A negative destroy time makes the block unbreakable by hand, and the
                // huge resistance withstands explosions. PushReaction.BLOCK stops pistons from
                // moving it. No loot table means nothing drops if it is removed by other means.
                DeferredBlock<CoreBlock> block = BLOCKS.registerBlock(
                        id,
                        props -> size == CoreSize.HEART ? new HeartCoreBlock(props)
                                : size.solo() ? new CandidateCoreBlock(size, color, props) : new CoreBlock(size, color, props),
                        BlockBehaviour.Properties.of()
                                .mapColor(MapColor.GOLD)
                                .sound(SoundType.METAL)
                                .strength(-1.0F, 3_600_000.0F)
                                .noLootTable()
                                .noOcclusion()
                                .isValidSpawn((state, level, pos, type) -> false)
                                .pushReaction(PushReaction.BLOCK)
                                // Light level depends on the core size.
                                .lightLevel(state -> size.lightLevel));
                // Keyed by the bare path, so lookups such as the tab icon's use strings like
                // core_large_purple without a namespace.
                CORES.put(id, block);
                // Each core gets a plain block item sharing its block's path, and the item is kept
                // in CORE_ITEMS for the creative tab.
                CORE_ITEMS.add(ITEMS.registerSimpleBlockItem(id, block,
                        new Item.Properties().rarity(size == CoreSize.SMALL ? Rarity.RARE : Rarity.EPIC)));
            }
        }
    }

    /** Cover block for the Heart core. */
    public static final DeferredBlock<HeartCoverBlock> HEART_COVER = BLOCKS.registerBlock(
            "heart_cover",
            HeartCoverBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .sound(SoundType.GLASS)
                    .strength(-1.0F, 3_600_000.0F)
                    .noLootTable()
                    .lightLevel(state -> 7)
                    .noOcclusion()
                    .isRedstoneConductor((state, level, pos) -> false)
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos) -> false)
                    .isValidSpawn((state, level, pos, type) -> false)
                    .pushReaction(PushReaction.BLOCK));

    /**
     * Valid for every block in CORES, heart and candidate cores included, but not for HEART_COVER.
     * The supplier runs only when the block entity registry fires, which comes after blocks are
     * registered, so each DeferredHolder::get resolves. build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CoreBlockEntity>> CORE_BLOCK_ENTITY =
            BLOCK_ENTITIES.register(
                    "core",
                    () -> BlockEntityType.Builder.of(
                            CoreBlockEntity::new,
                            CORES.values().stream().map(DeferredHolder::get).toArray(Block[]::new))
                            .build(null));

    /**
     * The icon is resolved lazily and looks up core_large_purple in CORES. That key exists only if
     * the loop produced that size and color pair. The display items are every entry of CORE_ITEMS,
     * in list order.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("cores",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.trcores.cores"))
                    .icon(() -> new ItemStack(CORES.get("core_large_purple").get()))
                    .displayItems((params, output) -> CORE_ITEMS.forEach(item -> output.accept(item.get())))
                    .build());

    /**
     * codec handles the data form of the options, and streamCodec carries them over the network to
     * clients. Both codecs come from EnergyParticleOptions. The false argument leaves the client's
     * particle limiter in force for this type.
     */
    public static final DeferredHolder<ParticleType<?>, ParticleType<EnergyParticleOptions>> ENERGY_PARTICLE =
            PARTICLES.register("energy", () -> new ParticleType<>(false) {
                @Override
                public MapCodec<EnergyParticleOptions> codec() {
                    return EnergyParticleOptions.CODEC;
                }

                @Override
                public StreamCodec<? super RegistryFriendlyByteBuf,
                        EnergyParticleOptions> streamCodec() {
                    return EnergyParticleOptions.STREAM_CODEC;
                }
            });

    /**
     * Same shape as ENERGY_PARTICLE, with MoteParticleOptions supplying both the data codec and
     * the network codec.
     */
    public static final DeferredHolder<ParticleType<?>, ParticleType<MoteParticleOptions>> MOTE_PARTICLE =
            PARTICLES.register("mote", () -> new ParticleType<>(false) {
                @Override
                public MapCodec<MoteParticleOptions> codec() {
                    return MoteParticleOptions.CODEC;
                }

                @Override
                public StreamCodec<? super RegistryFriendlyByteBuf,
                        MoteParticleOptions> streamCodec() {
                    return MoteParticleOptions.STREAM_CODEC;
                }
            });

    /**
     * Each holder gets a new CoreUnlocks.Unlocked from the default supplier the first time the
     * attachment is read. serialize saves it through its codec with the holder's data, and
     * copyOnDeath carries it over to a player's respawned entity.
     */
    public static final Supplier<AttachmentType<CoreUnlocks.Unlocked>> UNLOCKED_CORES =
            ATTACHMENTS.register("unlocked_cores", () -> AttachmentType.builder(() -> new CoreUnlocks.Unlocked())
                    .serialize(CoreUnlocks.Unlocked.CODEC)
                    .copyOnDeath()
                    .build());

    /**
     * Same persistence rules as UNLOCKED_CORES, applied to ActivatedCores. The value is saved
     * through its codec and copied across death, and each holder starts from a fresh instance.
     */
    public static final Supplier<AttachmentType<ActivatedCores>> ACTIVATED_CORES =
            ATTACHMENTS.register("activated_cores", () -> AttachmentType.builder(() -> new ActivatedCores())
                    .serialize(ActivatedCores.CODEC)
                    .copyOnDeath()
                    .build());

    // Registers a variable-range sound event under the mod's namespace.
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        // Each call adds a new entry to SOUNDS, so every name passed here must be unique across
        // the whole class, or DeferredRegister rejects the repeat. The event's location is built
        // from the same name by ZalveLioCores.id. A variable-range event's hearing range grows
        // with the volume it is played at.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(ZalveLioCores.id(name)));
    }

    /**
     * Each constant registers the sound whose path is its dotted string. The dots are part of the
     * path, not separate namespaces. A sound plays only if the resource pack defines that path in
     * its sound definitions.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_AWAKEN = sound("core.activate.awaken");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_OMEN = sound("core.activate.omen");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_CHARGE = sound("core.activate.charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_SURGE = sound("core.activate.surge");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_INHALE = sound("core.activate.inhale");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_BURST = sound("core.activate.burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_THUNDER = sound("core.activate.thunder");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_BOOM = sound("core.activate.boom");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_SHIMMER = sound("core.activate.shimmer");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_SETTLE = sound("core.activate.settle");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_HUM = sound("core.hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_DESERT_AWAKEN = sound("core.desert.awaken");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_DESERT_HORN = sound("core.desert.horn");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_DESERT_SANDS = sound("core.desert.sands");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_DESERT_CHANT = sound("core.desert.chant");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_DESERT_FIRE = sound("core.desert.fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_DESERT_SURGE = sound("core.desert.surge");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_DESERT_INHALE = sound("core.desert.inhale");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_DESERT_BURST = sound("core.desert.burst");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_DESERT_RADIANCE = sound("core.desert.radiance");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_DESERT_GONG = sound("core.desert.gong");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_DESERT_IGNITE = sound("core.desert.ignite");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_DESERT_BLAZE = sound("core.desert.blaze");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_DESERT_BELL = sound("core.desert.bell");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_DESERT_COOL = sound("core.desert.cool");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FROST_AWAKEN = sound("core.frost.awaken");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FROST_WIND = sound("core.frost.wind");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FROST_WHIRL = sound("core.frost.whirl");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FROST_CREAK = sound("core.frost.creak");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FROST_GROW = sound("core.frost.grow");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FROST_CHIME = sound("core.frost.chime");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FROST_INHALE = sound("core.frost.inhale");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FROST_SHATTER = sound("core.frost.shatter");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FROST_GUST = sound("core.frost.gust");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FROST_BREAK = sound("core.frost.break");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FROST_AURORA = sound("core.frost.aurora");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FROST_RING = sound("core.frost.ring");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FROST_SINK = sound("core.frost.sink");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_ALREADY = sound("core.already");

    /**
     * The epic. group. The _scene and _scene_small names below are distinct events, so each one
     * needs its own sound definition.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_BLUE_CHARGE = sound("epic.blue_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_BLUE_IMPACT = sound("epic.blue_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_GREEN_BED = sound("epic.green_bed");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_GREEN_BLOOM = sound("epic.green_bloom");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_STORM_CHOIR = sound("epic.storm_choir");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_STORM_TEAR = sound("epic.storm_tear");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FROST_CHARGE = sound("epic.frost_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FROST_IMPACT = sound("epic.frost_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_SUN_CHARGE = sound("epic.sun_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_SUN_IMPACT = sound("epic.sun_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_CLASSIC_CHARGE = sound("epic.classic_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_CLASSIC_IMPACT = sound("epic.classic_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_GRAY_DRONE = sound("epic.gray_drone");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_GRAY_IMPACT = sound("epic.gray_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_BLUE_PEAK = sound("epic.blue_peak");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_GREEN_PEAK = sound("epic.green_peak");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_CLOCK_TICK = sound("epic.clock_tick");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_CLOCK_NOON = sound("epic.clock_noon");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_MATRIX_CHARGE = sound("epic.matrix_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_MATRIX_OPEN = sound("epic.matrix_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_MATRIX_CLOSE = sound("epic.matrix_close");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_DESERT_CALL = sound("epic.desert_call");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_MATRIX_INDEX = sound("epic.matrix_index");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_SCULK_IMPULSE = sound("epic.sculk_impulse");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_SCULK_LISTEN = sound("epic.sculk_listen");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_SCULK_CHARGE = sound("epic.sculk_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_SCULK_BOOM = sound("epic.sculk_boom");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_SCULK_HEARTBEAT = sound("epic.sculk_heartbeat");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FORGE_CHARGE = sound("epic.forge_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FORGE_OPEN = sound("epic.forge_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FORGE_IMPACT = sound("epic.forge_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FORGE_CLOSE = sound("epic.forge_close");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FORGE_PULSE = sound("epic.forge_pulse");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_ORBIT_LOCK = sound("epic.orbit_lock");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_ORBIT_RELEASE = sound("epic.orbit_release");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FORGE_STEAM = sound("epic.forge_steam");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_BLUE_CHARGE_SCENE = sound("epic.blue_charge_scene");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_STORM_CHOIR_SCENE = sound("epic.storm_choir_scene");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FROST_CHARGE_SCENE = sound("epic.frost_charge_scene");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_SUN_CHARGE_SCENE = sound("epic.sun_charge_scene");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_CLASSIC_CHARGE_SCENE = sound("epic.classic_charge_scene");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_CLOCK_TICK_SCENE = sound("epic.clock_tick_scene");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_MATRIX_CHARGE_SCENE = sound("epic.matrix_charge_scene");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FORGE_CHARGE_SCENE = sound("epic.forge_charge_scene");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_GREEN_BED_SCENE = sound("epic.green_bed_scene");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FORGE_REACTOR = sound("epic.forge_reactor");
    // Smaller variants of the scene sounds.
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_BLUE_CHARGE_SCENE_SMALL = sound("epic.blue_charge_scene_small");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_STORM_CHOIR_SCENE_SMALL = sound("epic.storm_choir_scene_small");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FROST_CHARGE_SCENE_SMALL = sound("epic.frost_charge_scene_small");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_SUN_CHARGE_SCENE_SMALL = sound("epic.sun_charge_scene_small");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_CLASSIC_CHARGE_SCENE_SMALL = sound("epic.classic_charge_scene_small");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_CLOCK_TICK_SCENE_SMALL = sound("epic.clock_tick_scene_small");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_MATRIX_CHARGE_SCENE_SMALL = sound("epic.matrix_charge_scene_small");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_FORGE_CHARGE_SCENE_SMALL = sound("epic.forge_charge_scene_small");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_GREEN_BED_SCENE_SMALL = sound("epic.green_bed_scene_small");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_PRISM_SCENE = sound("epic.prism_scene");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_PRISM_SCENE_SMALL = sound("epic.prism_scene_small");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_PRISM_IMPACT = sound("epic.prism_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_ENCHANT_SCENE = sound("epic.enchant_scene");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_ENCHANT_SCENE_SMALL = sound("epic.enchant_scene_small");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_ENCHANT_IMPACT = sound("epic.enchant_impact");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_HEART_SCENE = sound("epic.heart_scene");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_HEART_SCENE_HARD = sound("epic.heart_scene_hard");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_HEART_SCENE_ABSOLUTE = sound("epic.heart_scene_absolute");

    /** Twelve numbered heart beam sounds. */
    public static final List<DeferredHolder<SoundEvent, SoundEvent>> HEART_BEAMS = IntStream.range(0, 12)
            .mapToObj(i -> sound("heart.beam." + i)).toList();
    /** Keys of the heart sounds, registered under "heart.". */
    public static final List<String> HEART_SOUND_KEYS = List.of(
            "battle", "passed", "failed",
            "laser_loop", "laser_ignite", "laser_charge",
            "blaster_charge", "blaster_fire",
            "meteor_fall", "meteor_impact", "strike",
            "lock", "alarm", "wave", "wall",
            "pulse_blue", "pulse_orange",
            "flood", "burn",
            "cover_rise", "cover_melt",
            "eclipse_charge", "eclipse_release",
            "conduits_charge", "conduits_release",
            "battle_hard",
            "extreme_charge", "extreme_release",
            "battle_absolute",
            "battle_1a", "battle_1b", "battle_2a", "battle_2b", "battle_3a", "battle_3b", "battle_cyber");

    /**
     * Registers prefix + key for each key and maps the bare key to its holder. The LinkedHashMap
     * keeps list order, and the returned map cannot be modified. Example: key lock with prefix
     * heart. registers heart.lock under map key lock. A key repeated in the list would overwrite
     * its map entry but still call sound twice, so the second registration would be rejected.
     */
    private static Map<String, DeferredHolder<SoundEvent, SoundEvent>> keyed(List<String> keys, String prefix) {
        Map<String, DeferredHolder<SoundEvent, SoundEvent>> out = new LinkedHashMap<>();
        for (String key : keys) out.put(key, sound(prefix + key));
        return Collections.unmodifiableMap(out);
    }

    /**
     * Must stay below HEART_SOUND_KEYS, which is still null until its own initializer runs. Names
     * here share the heart. prefix with HEART_BEAMS, whose entries end in digits, and with the
     * voice maps, whose entries continue with voice.
     */
    public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> HEART_SOUNDS = keyed(HEART_SOUND_KEYS, "heart.");

    /** Heart voice lines, including one per protocol kind. */
    public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> HEART_VOICES = keyed(Stream.concat(
            Stream.of("intro", "out", "passed", "failed", "rage",
                    "taunt_0", "taunt_1", "taunt_2", "taunt_3", "taunt_4", "taunt_5", "taunt_6", "taunt_7",
                    "crack", "punish"),
            Arrays.stream(HeartProtocol.Kind.values())
                    .map(HeartProtocol.Kind::key)).toList(), "heart.voice.");
    /** Glitched variants of the heart voice lines. */
    public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> HEART_GLITCH_VOICES = keyed(List.of(
            "intro", "out", "passed", "failed",
            "taunt_0", "taunt_1", "taunt_2", "taunt_3", "taunt_4", "taunt_5", "taunt_6", "taunt_7"), "heart.voice.glitch_");

    /** Ender dragon music tracks 1 to 3. */
    public static final List<DeferredHolder<SoundEvent, SoundEvent>> DRAGON_MUSIC = IntStream.rangeClosed(1, 3)
            .mapToObj(i -> sound("ender.dragon_" + i)).toList();
    /**
     * Further variants of epic.matrix_index. The field's position only sets the order in which
     * these entries are added to SOUNDS.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_MATRIX_INDEX_B = sound("epic.matrix_index_b");
    public static final DeferredHolder<SoundEvent, SoundEvent> SOUND_MATRIX_INDEX_C = sound("epic.matrix_index_c");

    // One map decoration per configured map core, tinted with its color (white if none matches).
    private static Map<String, DeferredHolder<MapDecorationType, MapDecorationType>> mapMarkers() {
        // Follows the order of the configured ids and keeps that order in the returned map.
        Map<String, DeferredHolder<MapDecorationType, MapDecorationType>> out = new LinkedHashMap<>();
        for (String id : CoresConfig.mapCores()) {
            // Example: core_large_purple gives purple, and core_heart gives heart. Any other id is
            // cut after its first 11 characters, the length of core_large_, so an id shorter than
            // that throws a StringIndexOutOfBoundsException here.
            String color = id.equals("core_heart") ? "heart" : id.substring("core_large_".length());
            // Takes the mid value of the first CoreColor whose id equals the extracted name. When
            // none matches, for instance heart unless some color has that id, the marker falls
            // back to white (0xFFFFFF).
            int rgb = Arrays.stream(CoreColor.values()).filter(c -> c.id().equals(color)).findFirst()
                    .map(c -> c.mid).orElse(0xFFFFFF);
            // Registered under the core id itself, with its asset id built from the same id by
            // ZalveLioCores.id. rgb is computed now and captured by the supplier, so the marker
            // color is fixed at class load.
            out.put(id, MAP_DECORATIONS.register(id,
                    () -> new MapDecorationType(ZalveLioCores.id(id), true, rgb, true, false)));
        }
        // The caller gets a read-only view, so MAP_MARKERS cannot gain or lose entries after
        // initialization.
        return Collections.unmodifiableMap(out);
    }

    /**
     * Attaches each deferred register to the mod event bus so its entries are created when the
     * game fires the matching registry events. Calling this method first initializes the class, so
     * every static field above has already queued its entries. Entries cannot be added to a
     * register once its registry event has fired.
     */
    public static void register(IEventBus modBus) {
        MAP_DECORATIONS.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        TABS.register(modBus);
        SOUNDS.register(modBus);
        PARTICLES.register(modBus);
        ATTACHMENTS.register(modBus);
    }

    /**
     * Solo sizes ignore color and give core_<size id>, while other sizes give core_<size
     * id>_<color id>. Example: a size with id large and a color with id purple give
     * core_large_purple, the form that the tab icon and mapMarkers expect. This method also builds
     * ids for pairs the registration loop skipped, and no block is registered under those.
     */
    public static ResourceLocation blockId(CoreSize size, CoreColor color) {
        return ZalveLioCores.id(size.solo() ? "core_" + size.id() : "core_" + size.id() + "_" + color.id());
    }

}
