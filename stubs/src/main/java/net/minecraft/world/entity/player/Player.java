// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Abilities abilities = new Abilities();

    protected Player(Level level, GameProfile profile) {
        super(level);
        this.profile = profile;
    }

    public GameProfile getGameProfile() { return profile; }
    public Abilities getAbilities() { return abilities; }
    public void onUpdateAbilities() {}

    private final Inventory inventory = new Inventory();

    public Inventory getInventory() { return inventory; }
    /**
     * Always false here; Minecraft checks the player's game mode.
     */
    public boolean isCreative() { return false; }
    @Override public boolean isSpectator() { return false; }
    /**
     * Shows nothing here.
     */
    public void displayClientMessage(Component message, boolean actionBar) {}
    @Override public Component getName() { return Component.literal(profile.getName()); }
    /**
     * Always false here; Minecraft compares the player's permission level.
     */
    public boolean hasPermissions(int level) { return false; }
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = new net.minecraft.world.inventory.InventoryMenu();
    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();
    public net.minecraft.world.food.FoodData getFoodData() { return foodData; }
}
