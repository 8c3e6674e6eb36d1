/*
 * Registers client-only hooks when the client loads: the core block entity renderer, sprite-set
 * providers for two particle types, two custom shaders and two GUI layers. Each handler only hands
 * factories or callbacks to its event; the drawing itself is done by the classes they reference.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.ZalveLioCores;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Client-only wiring: renderers, particles, shaders and GUI layers. */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class ClientSetup {

    private ClientSetup() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // CoreRenderer::new acts as the provider, so the game builds the renderer itself once it
        // has a renderer context.
        event.registerBlockEntityRenderer(CoreRegistry.CORE_BLOCK_ENTITY.get(), CoreRenderer::new);
    }

    @SubscribeEvent
    public static void registerParticles(RegisterParticleProvidersEvent event) {
        // registerSpriteSet gives each Provider the sprite set loaded for its particle type.
        event.registerSpriteSet(CoreRegistry.ENERGY_PARTICLE.get(), EnergyParticle.Provider::new);
        event.registerSpriteSet(CoreRegistry.MOTE_PARTICLE.get(), MoteParticle.Provider::new);
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        // Each shader is loaded with the vertex format its geometry uses: position and texture for
        // anime_impact, and position, texture and colour for echo_terrain. The callback passes the
        // loaded instance to its class. A loading failure propagates as IOException.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ZalveLioCores.id("anime_impact"), DefaultVertexFormat.POSITION_TEX), AnimeImpact::setShader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ZalveLioCores.id("echo_terrain"), DefaultVertexFormat.POSITION_TEX_COLOR), EchoTerrain::setShader);
    }

    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // The screen tint sits just above the vanilla camera overlays, while the trial HUD is
        // drawn above every other layer.
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS, ScreenTint.ID, ScreenTint::render);
        event.registerAboveAll(HeartTrialClient.HUD, HeartTrialClient::renderHud);
    }
}
