// Stand-in for Minecraft (blaze3d): only what this project calls; no game logic.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /**
     * Empty formats, lacking Minecraft's vertex elements.
     */
    public static final VertexFormat BLOCK = new VertexFormat();
    public static final VertexFormat PARTICLE = new VertexFormat();
    public static final VertexFormat POSITION_COLOR = new VertexFormat();
    public static final VertexFormat POSITION_TEX = new VertexFormat();
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat();
}
