// Stand-in for Traveler's Titles: only what this project calls; no game logic.
package com.yungnickyoung.minecraft.travelerstitles.render;

import net.minecraft.network.chat.Component;

public class TitleRenderer<T> {
    public int titleTimer = 0;
    public int cooldownTimer = 0;
    public String titleDefaultTextColor;

    /**
     * An empty body here, like setColor; the real renderer starts showing the title.
     */
    public void displayTitle(Component titleText, Component subtitleText) {
    }

    public void setColor(String textColor) {
    }
}
