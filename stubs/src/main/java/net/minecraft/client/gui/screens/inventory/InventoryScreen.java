// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The inventory screen; only its entity drawing is used. */
public class InventoryScreen {
    /**
     * Draws nothing here; Minecraft renders the entity in the given pose.
     */
    public static void renderEntityInInventory(GuiGraphics graphics, float x, float y, float scale, Vector3f translate,
            Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {}
}
