// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.core.particles;

public final class ParticleTypes {
    /**
     * None of these is registered in BuiltInRegistries.PARTICLE_TYPE, whereas Minecraft registers
     * each under its name.
     */
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType(false);
    public static final SimpleParticleType REVERSE_PORTAL = new SimpleParticleType(false);
    public static final SimpleParticleType SONIC_BOOM = new SimpleParticleType(true);

    private ParticleTypes() {}
    public static final SimpleParticleType SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType CLOUD = new SimpleParticleType(false);
    public static final SimpleParticleType COMPOSTER = new SimpleParticleType(false);
    public static final SimpleParticleType DRAGON_BREATH = new SimpleParticleType(false);
    public static final SimpleParticleType ENCHANT = new SimpleParticleType(false);
    public static final SimpleParticleType ENCHANTED_HIT = new SimpleParticleType(false);
    public static final SimpleParticleType END_ROD = new SimpleParticleType(false);
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType(false);
    public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType(false);
    public static final SimpleParticleType FALLING_OBSIDIAN_TEAR = new SimpleParticleType(false);
    public static final SimpleParticleType FLAME = new SimpleParticleType(false);
    public static final SimpleParticleType FLASH = new SimpleParticleType(false);
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType(false);
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType(false);
    public static final SimpleParticleType LAVA = new SimpleParticleType(false);
    public static final SimpleParticleType PORTAL = new SimpleParticleType(false);
    public static final SimpleParticleType SCULK_CHARGE_POP = new SimpleParticleType(false);
    public static final SimpleParticleType SCULK_SOUL = new SimpleParticleType(false);
    public static final SimpleParticleType SMALL_FLAME = new SimpleParticleType(false);
    public static final SimpleParticleType SNOWFLAKE = new SimpleParticleType(false);
    public static final SimpleParticleType SPORE_BLOSSOM_AIR = new SimpleParticleType(false);
    public static final SimpleParticleType SQUID_INK = new SimpleParticleType(false);
    public static final ParticleType<BlockParticleOption> BLOCK = BlockParticleOption.type();
    public static final ParticleType<BlockParticleOption> FALLING_DUST = BlockParticleOption.type();
}
