// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The loaded recipes. */
public class RecipeManager {
    /**
     * Nothing is ever added here.
     */
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public Collection<RecipeHolder<?>> getRecipes() { return recipes; }
}
