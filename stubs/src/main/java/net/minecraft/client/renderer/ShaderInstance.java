// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** A shader program, named by its id; nothing is compiled here. */
public class ShaderInstance {
    private final ResourceLocation id;

    /**
     * Loads nothing; Minecraft's constructor reads and compiles the shader.
     */
    public ShaderInstance(ResourceProvider provider, ResourceLocation id, VertexFormat format) throws IOException {
        this.id = id;
    }

    public ResourceLocation getId() { return id; }
    public AbstractUniform safeGetUniform(String name) { return new AbstractUniform(); }
}
