// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.fml.event;

/** Marks events that are posted on a mod's own bus. */
public interface IModBusEvent {}
