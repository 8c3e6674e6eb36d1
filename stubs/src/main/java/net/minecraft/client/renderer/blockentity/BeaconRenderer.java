// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.resources.ResourceLocation;

public class BeaconRenderer {
    public static final ResourceLocation BEAM_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/beacon_beam.png");
}
