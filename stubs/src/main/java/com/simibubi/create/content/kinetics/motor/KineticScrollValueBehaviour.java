// Stand-in for Create: only what this project calls; no game logic.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;

/** The speed knob of a motor. */
public class KineticScrollValueBehaviour extends ScrollValueBehaviour {
    public KineticScrollValueBehaviour(Component label, BlockEntity be, ValueBoxTransform slot) { super(label, be, slot); }
}
