// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.phys.AABB;

/** An entity: here its id, level, position and rotation. */
public abstract class Entity {
    private final UUID uuid = UUID.randomUUID();
    protected Level level;
    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot;
    private boolean shiftKeyDown;

    protected Entity(Level level) { this.level = level; }

    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    /**
     * Always 0 here, so getEyePosition() and getEyeY() give the feet position.
     */
    public float getEyeHeight() { return 0; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        position = new Vec3(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed, silent, onGround;
    private final CompoundTag persistentData = new CompoundTag();
    private final AttachmentHolder attachments = new AttachmentHolder() {};
    private Component customName;
    public boolean hurtMarked;
    public float fallDistance;
    public boolean isInPowderSnow;

    /**
     * Derived from the UUID hash, unlike Minecraft's counter-assigned ids, so two entities can
     * share an id.
     */
    public int getId() { return uuid.hashCode(); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void push(double x, double y, double z) { deltaMovement = deltaMovement.add(x, y, z); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setYRot(float v) { yRot = v; }
    public void setXRot(float v) { xRot = v; }
    /**
     * Does nothing, so xo, yo and zo keep whatever was assigned to them directly.
     */
    public void setOldPosAndRot() {}
    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }
    public Vec3 getLookAngle() {
        float p = xRot * (float) (Math.PI / 180), y = -yRot * (float) (Math.PI / 180);
        return new Vec3(Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }
    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position); }
    public float distanceTo(Entity e) { return (float) position.distanceTo(e.position); }
    /**
     * The same 0.6 by 1.8 box for every entity here, whatever its type.
     */
    public float getBbWidth() { return 0.6f; }
    public float getBbHeight() { return 1.8f; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    public boolean isAlive() { return !removed; }
    public boolean isSilent() { return silent; }
    public boolean isSpectator() { return false; }
    public boolean isSteppingCarefully() { return isShiftKeyDown(); }
    public boolean isSprinting() { return false; }
    public boolean onGround() { return onGround; }
    public boolean isPassenger() { return false; }
    public void ejectPassengers() {}
    public Entity getRootVehicle() { return this; }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    /**
     * Deals no damage and always reports false.
     */
    public boolean hurt(DamageSource source, float amount) { return false; }
    public CompoundTag getPersistentData() { return persistentData; }
    public int getTicksFrozen() { return 0; }
    public int getTicksRequiredToFreeze() { return 140; }
    public Component getName() { return Component.literal(getClass().getSimpleName()); }
    public Component getDisplayName() { return customName != null ? customName : getName(); }
    public void setCustomName(Component name) { customName = name; }
    public <T> T getData(java.util.function.Supplier<net.neoforged.neoforge.attachment.AttachmentType<T>> type) { return attachments.getData(type); }

    public net.minecraft.util.RandomSource getRandom() { return level.random; }
    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }
    public double xo, yo, zo;
    public int tickCount;
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }
    /**
     * Ignores partialTick and gives the current position with no interpolation.
     */
    public Vec3 getPosition(float partialTick) { return position; }
    public Vec3 getViewVector(float partialTick) { return getLookAngle(); }
    public double getEyeY() { return position.y + getEyeHeight(); }
    private final Set<String> tags = new HashSet<>();
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public Entity getControllingPassenger() { return null; }
    public Entity getVehicle() { return null; }
    /**
     * Always null here, while Minecraft never returns null for a live entity.
     */
    public EntityType<?> getType() { return null; }
    public AABB getBoundingBox() { return new AABB(getX() - getBbWidth() / 2, getY(), getZ() - getBbWidth() / 2, getX() + getBbWidth() / 2, getY() + getBbHeight(), getZ() + getBbWidth() / 2); }
    public DamageSources damageSources() { return level.damageSources(); }
    public boolean isInWater() { return false; }
    public boolean isUnderWater() { return false; }
    public int getBlockX() { return blockPosition().getX(); }
    public int getBlockY() { return blockPosition().getY(); }
    public int getBlockZ() { return blockPosition().getZ(); }
    public void sendSystemMessage(Component message) {}
    public void tick() {}
    public void baseTick() {}
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z, yRot, xRot); }
    public boolean isControlledByLocalInstance() { return false; }
    /**
     * Does nothing, so only setPos, moveTo and teleportTo change the position here.
     */
    public void move(MoverType type, Vec3 motion) {}
    public boolean startRiding(Entity vehicle, boolean force) { return false; }
    public void stopRiding() {}
}
