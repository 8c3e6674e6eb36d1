// Stand-in for Create: only what this project calls; no game logic.
package com.simibubi.create.foundation.blockEntity.behaviour;

/** A piece of behaviour attached to a block entity. */
public abstract class BlockEntityBehaviour {}
