// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public int hurtTime;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(Level level) { super(level); }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new java.util.HashMap<>();
    /**
     * Starts at 20 whatever the MAX_HEALTH attribute holds.
     */
    private float health = 20;

    public float getHealth() { return health; }
    public float getMaxHealth() { return (float) getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).getValue(); }
    public float getAbsorptionAmount() { return 0; }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }
    public boolean isBaby() { return false; }
    public boolean isFallFlying() { return false; }
    public void stopFallFlying() {}
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.computeIfAbsent(attribute, AttributeInstance::new); }
    /**
     * Reports success but stores nothing, so no effect is ever active.
     */
    public boolean addEffect(MobEffectInstance effect) { return true; }
    public boolean addEffect(MobEffectInstance effect, Entity source) { return true; }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }

    /**
     * Not clamped here, unlike Minecraft, which keeps health between 0 and the max health.
     */
    public void setHealth(float health) { this.health = health; }
    public boolean isUsingItem() { return false; }
    public boolean isSleeping() { return false; }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public float yBodyRot;
    public float yHeadRot;
    public float yHeadRotO;
}
