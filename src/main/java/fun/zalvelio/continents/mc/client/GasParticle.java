package fun.zalvelio.continents.mc.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * One puff of the gas hanging in the air, drawn from the vanilla "big smoke"
 * set, full-bright and tinted to the gas itself.
 */
final class GasParticle extends TextureSheetParticle {

    private static final int FRAMES = 12;

    private final float peakAlpha;
    private final float baseSize;

    GasParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
        super(level, x, y, z);
        TextureAtlas atlas = (TextureAtlas) Minecraft.getInstance().getTextureManager()
                .getTexture(TextureAtlas.LOCATION_PARTICLES);
        // Picks one of big_smoke_0 … big_smoke_11 from the particle atlas.
        setSprite(atlas.getSprite(ResourceLocation.withDefaultNamespace("big_smoke_" + random.nextInt(FRAMES))));

        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.gravity = 0.0F;   // the gas neither falls nor rises on its own
        this.friction = 0.98F; // it coasts, very slowly slowing
        // Collides with blocks, so drifting puffs stop at walls instead of passing through.
        this.hasPhysics = true;
        this.lifetime = 80 + random.nextInt(60);
        this.baseSize = 0.9F + random.nextFloat() * 0.7F;
        this.quadSize = baseSize * 0.6F;
        this.peakAlpha = 0.32F + random.nextFloat() * 0.2F;
        // Starts invisible; tick() sets the real alpha from then on.
        this.alpha = 0.0F;
        float g = 0.78F + random.nextFloat() * 0.2F;
        setColor(0.30F + random.nextFloat() * 0.12F, g, 0.12F + random.nextFloat() * 0.10F);
    }

    @Override
    public void tick() {
        super.tick();
        float t = age / (float) lifetime;
        // Fades in and out over its life, swelling as it ages.
        alpha = peakAlpha * Mth.sin(t * Mth.PI);
        // Grows from 0.6 to 1.2 times baseSize, 0.54 to 1.92 overall.
        quadSize = baseSize * (0.6F + 0.6F * t);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /** Drawn at full brightness. */
    @Override
    protected int getLightColor(float partialTick) {
        // Block and sky light both packed at 15.
        return LightTexture.FULL_BRIGHT;
    }
}
