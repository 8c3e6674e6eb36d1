// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.food;

/** Hunger and saturation. */
public class FoodData {
    private int food = 20;
    private float saturation = 5;

    public void setFoodLevel(int food) { this.food = food; }
    public void setSaturation(float saturation) { this.saturation = saturation; }
}
