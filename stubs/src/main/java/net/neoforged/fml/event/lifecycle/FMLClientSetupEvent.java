// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {}
