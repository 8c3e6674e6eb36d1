// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.level.Level;
import java.util.Optional;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;

/** A kind of entity, which can make new ones. */
public final class EntityType<T extends Entity> {
    public static final EntityType<EnderMan> ENDERMAN = new EntityType<>(EnderMan::new);
    public static final EntityType<EnderDragon> ENDER_DRAGON = new EntityType<>(EnderDragon::new);
    public static final EntityType<Warden> WARDEN = new EntityType<>(Warden::new);

    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(BiFunction<EntityType<T>, Level, T> factory) { this.factory = factory; }

    public T create(Level level) { return factory.apply(this, level); }

    /** A new entity at the position (here not added to the level). */
    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        T e = create(level);
        e.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        return e;
    }
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = new EntityType<>(LightningBolt::new);
    public static final EntityType<ThrownEnderpearl> ENDER_PEARL = new EntityType<>(ThrownEnderpearl::new);
    /**
     * The factory returns null, so create() and spawn() on ITEM and EXPERIENCE_ORB give null here,
     * and spawn() then throws on moveTo.
     */
    public static final EntityType<Entity> ITEM = new EntityType<>((type, level) -> null);
    public static final EntityType<Entity> EXPERIENCE_ORB = new EntityType<>((type, level) -> null);
    /**
     * Always empty here, for any id.
     */
    public static Optional<EntityType<?>> byString(String id) { return Optional.empty(); }
    /**
     * MISC for every type here, so WARDEN and ENDERMAN report MISC rather than MONSTER.
     */
    public MobCategory getCategory() { return MobCategory.MISC; }
    public static final EntityType<net.minecraft.world.entity.vehicle.Boat> BOAT = new EntityType<>((type, level) -> new net.minecraft.world.entity.vehicle.Boat(level, 0, 0, 0));
    /**
     * The same key for every type, so toShortString() always gives "entity".
     */
    public static net.minecraft.resources.ResourceLocation getKey(EntityType<?> type) { return net.minecraft.resources.ResourceLocation.withDefaultNamespace("entity"); }
    public String toShortString() { return getKey(this).getPath(); }
}
