// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
