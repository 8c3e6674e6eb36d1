// Stand-in for Traveler's Titles: only what this project calls; no game logic.
package com.yungnickyoung.minecraft.travelerstitles;

import com.yungnickyoung.minecraft.travelerstitles.render.TitleRenderManager;

public class TravelersTitlesCommon {
    public static TitleRenderManager titleManager = new TitleRenderManager();
}
