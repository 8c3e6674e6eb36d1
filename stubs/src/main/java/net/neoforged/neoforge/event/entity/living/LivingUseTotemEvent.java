// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Unlike NeoForge's event, this stub records no hand holding the totem.
 */
public class LivingUseTotemEvent extends LivingEvent implements ICancellableEvent {
    private final DamageSource source;
    private final ItemStack totem;

    public LivingUseTotemEvent(LivingEntity entity, DamageSource source, ItemStack totem) {
        super(entity);
        this.source = source;
        this.totem = totem;
    }

    public DamageSource getSource() { return source; }
    public ItemStack getTotem() { return totem; }
}
