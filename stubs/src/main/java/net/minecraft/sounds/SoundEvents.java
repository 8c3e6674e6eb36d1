// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent AMETHYST_CLUSTER_BREAK = of("block.amethyst_cluster.break");
    public static final SoundEvent BEACON_ACTIVATE = of("block.beacon.activate");
    public static final SoundEvent ENDERMAN_SCREAM = of("entity.enderman.scream");
    public static final SoundEvent ENDERMAN_TELEPORT = of("entity.enderman.teleport");
    public static final SoundEvent ENDER_DRAGON_GROWL = of("entity.ender_dragon.growl");
    public static final SoundEvent END_PORTAL_FRAME_FILL = of("block.end_portal_frame.fill");
    public static final SoundEvent FIRECHARGE_USE = of("item.firecharge.use");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = Holder.direct(of("entity.generic.explode"));
    public static final SoundEvent RESPAWN_ANCHOR_CHARGE = of("block.respawn_anchor.charge");
    public static final SoundEvent SCULK_CLICKING = of("block.sculk_sensor.clicking");
    public static final SoundEvent SCULK_SHRIEKER_SHRIEK = of("block.sculk_shrieker.shriek");
    public static final SoundEvent SHIELD_BLOCK = of("item.shield.block");
    public static final SoundEvent WARDEN_ROAR = of("entity.warden.roar");
    public static final SoundEvent WITHER_SPAWN = of("entity.wither.spawn");

    private SoundEvents() {}

    /**
     * Only builds the event, whereas Minecraft also registers each sound in its sound registry.
     */
    private static SoundEvent of(String path) { return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(path)); }
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = of("ui.toast.challenge_complete");
    public static final SoundEvent FIRE_EXTINGUISH = of("block.fire.extinguish");
    /**
     * From here on, each id is the field name in lower case, not Minecraft's dotted path such as
     * block.amethyst_block.chime, so getLocation differs from the game's.
     */
    public static final SoundEvent AMETHYST_BLOCK_CHIME = of("amethyst_block_chime");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = of("amethyst_block_resonate");
    public static final SoundEvent BEACON_DEACTIVATE = of("beacon_deactivate");
    public static final SoundEvent ENDER_EYE_DEATH = of("ender_eye_death");
    public static final SoundEvent WARDEN_HEARTBEAT = of("warden_heartbeat");
    public static final SoundEvent WARDEN_SONIC_BOOM = of("warden_sonic_boom");
    public static final SoundEvent END_GATEWAY_SPAWN = of("end_gateway_spawn");
    public static final SoundEvent BEACON_AMBIENT = of("beacon_ambient");
    public static final SoundEvent BEACON_POWER_SELECT = of("beacon_power_select");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = of("enchantment_table_use");
    public static final SoundEvent END_PORTAL_SPAWN = of("end_portal_spawn");
    public static final SoundEvent PORTAL_TRIGGER = of("portal_trigger");
    public static final SoundEvent WARDEN_SONIC_CHARGE = of("warden_sonic_charge");
    public static final SoundEvent AMETHYST_BLOCK_BREAK = of("amethyst_block_break");
    public static final SoundEvent AMETHYST_CLUSTER_PLACE = of("amethyst_cluster_place");
    public static final SoundEvent ANVIL_LAND = of("anvil_land");
    public static final SoundEvent AZALEA_LEAVES_BREAK = of("azalea_leaves_break");
    public static final SoundEvent AZALEA_LEAVES_HIT = of("azalea_leaves_hit");
    public static final SoundEvent AZALEA_LEAVES_PLACE = of("azalea_leaves_place");
    public static final SoundEvent BELL_BLOCK = of("bell_block");
    public static final SoundEvent BELL_RESONATE = of("bell_resonate");
    public static final SoundEvent BONE_MEAL_USE = of("bone_meal_use");
    public static final SoundEvent BOOK_PAGE_TURN = of("book_page_turn");
    public static final SoundEvent CHAIN_HIT = of("chain_hit");
    public static final SoundEvent CHAIN_PLACE = of("chain_place");
    public static final SoundEvent CHERRY_LEAVES_PLACE = of("cherry_leaves_place");
    public static final SoundEvent DEEPSLATE_BREAK = of("deepslate_break");
    public static final SoundEvent ELYTRA_FLYING = of("elytra_flying");
    public static final SoundEvent ENDER_DRAGON_FLAP = of("ender_dragon_flap");
    public static final SoundEvent ENDER_EYE_LAUNCH = of("ender_eye_launch");
    public static final SoundEvent EVOKER_CAST_SPELL = of("evoker_cast_spell");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = of("experience_orb_pickup");
    public static final SoundEvent GLASS_BREAK = of("glass_break");
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = of("lightning_bolt_impact");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = of("lightning_bolt_thunder");
    public static final SoundEvent PHANTOM_FLAP = of("phantom_flap");
    public static final SoundEvent PHANTOM_SWOOP = of("phantom_swoop");
    public static final SoundEvent SCULK_BLOCK_SPREAD = of("sculk_block_spread");
    public static final SoundEvent SCULK_CATALYST_BLOOM = of("sculk_catalyst_bloom");
    public static final SoundEvent AMETHYST_BLOCK_STEP = of("amethyst_block_step");
    public static final SoundEvent ELDER_GUARDIAN_CURSE = of("elder_guardian_curse");
    public static final SoundEvent PORTAL_AMBIENT = of("portal_ambient");
    public static final Holder<SoundEvent> AMBIENT_CAVE = Holder.direct(of("ambient_cave"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BASEDRUM = Holder.direct(of("note_block_basedrum"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = Holder.direct(of("note_block_bell"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT = Holder.direct(of("note_block_bit"));
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = Holder.direct(of("note_block_chime"));
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = Holder.direct(of("note_block_hat"));
    public static final Holder<SoundEvent> RESPAWN_ANCHOR_DEPLETE = Holder.direct(of("respawn_anchor_deplete"));
    public static final Holder<SoundEvent> SOUL_ESCAPE = Holder.direct(of("soul_escape"));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(of("ui_button_click"));
    public static final Holder<SoundEvent> WIND_CHARGE_BURST = Holder.direct(of("wind_charge_burst"));
    public static final SoundEvent ENDERMAN_AMBIENT = of("enderman_ambient");
    public static final SoundEvent ENDERMAN_STARE = of("enderman_stare");
    public static final SoundEvent FLOWERING_AZALEA_PLACE = of("flowering_azalea_place");
    public static final SoundEvent PLAYER_LEVELUP = of("player_levelup");
    public static final SoundEvent SHULKER_CLOSE = of("shulker_close");
    public static final SoundEvent SHULKER_OPEN = of("shulker_open");
}
