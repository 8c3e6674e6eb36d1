// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor COLOR_BLACK = new MapColor(29, 0x191919);
    public static final MapColor COLOR_RED = new MapColor(28, 0x993333);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }

    public static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    public static final MapColor GOLD = new MapColor(30, 0xFAEE4D);
}
