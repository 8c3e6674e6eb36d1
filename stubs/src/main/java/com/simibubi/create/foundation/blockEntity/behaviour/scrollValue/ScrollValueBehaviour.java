// Stand-in for Create: only what this project calls; no game logic.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A value knob on a block entity, within a range, telling a callback of each change. */
public class ScrollValueBehaviour extends BlockEntityBehaviour {
    public int value;
    private int min, max = 1;
    private Consumer<Integer> callback = v -> {};
    protected final Component label;
    protected final ValueBoxTransform slot;

    public ScrollValueBehaviour(Component label, BlockEntity be, ValueBoxTransform slot) {
        this.label = label;
        this.slot = slot;
    }

    public ScrollValueBehaviour between(int min, int max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public ScrollValueBehaviour withCallback(Consumer<Integer> callback) {
        this.callback = callback;
        return this;
    }

    public int getValue() { return value; }

    /**
     * Unlike Create's, no change is saved or sent to clients, and the block entity given to the
     * constructor is never kept.
     */
    public void setValue(int v) {
        v = Mth.clamp(v, min, max);
        if (v == value) return;
        value = v;
        callback.accept(v);
    }
}
