// Stand-in for Create: Diesel Generators: only what this project calls; no game logic.
package com.jesz.createdieselgenerators.world;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class OilChunksSavedData {
    public static int getBaseOilAmount(ServerLevel level, ChunkPos chunk) { return 0; }
}
