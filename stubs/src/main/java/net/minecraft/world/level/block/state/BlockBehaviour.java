// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        boolean occlusion = true;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        float destroyTime, explosionResistance;

        public static Properties of() { return new Properties(); }

        /** A copy of another block's properties. */
        public static Properties ofLegacyCopy(BlockBehaviour block) {
            Properties p = new Properties(), o = block.properties;
            p.mapColor = o.mapColor;
            p.occlusion = o.occlusion;
            p.lightEmission = o.lightEmission;
            p.destroyTime = o.destroyTime;
            p.explosionResistance = o.explosionResistance;
            return p;
        }

        public static Properties ofFullCopy(BlockBehaviour block) { return ofLegacyCopy(block); }

        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        public Properties noOcclusion() { occlusion = false; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
        public Properties strength(float destroy, float resist) { destroyTime = destroy; explosionResistance = resist; return this; }
        public Properties strength(float s) { return strength(s, s); }
    }
}
