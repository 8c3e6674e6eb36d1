// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Loads structure templates. */
public class StructureTemplateManager {}
