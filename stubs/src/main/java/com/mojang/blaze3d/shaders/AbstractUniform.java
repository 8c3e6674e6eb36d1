// Stand-in for Minecraft (blaze3d): only what this project calls; no game logic.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

/** A shader uniform; values set here go nowhere. */
public class AbstractUniform {
    public void set(float x) {}
    public void set(float x, float y, float z) {}
    public void set(float x, float y, float z, float w) {}
    public void set(int x) {}
    public void set(Matrix4f m) {}
}
