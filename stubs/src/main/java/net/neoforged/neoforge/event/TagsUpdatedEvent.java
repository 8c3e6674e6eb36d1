// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/**
 * Unlike NeoForge's, carries no registry access or update cause.
 */
public class TagsUpdatedEvent extends Event {}
