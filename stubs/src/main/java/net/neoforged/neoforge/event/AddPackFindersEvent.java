// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Asks the mods for packs of one type; keeps the sources they add. */
public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType type;
    private final List<RepositorySource> sources = new ArrayList<>();

    public AddPackFindersEvent(PackType type) { this.type = type; }

    public PackType getPackType() { return type; }

    public void addRepositorySource(RepositorySource source) { sources.add(source); }

    /**
     * This getter is stub-only; NeoForge passes each source on to the pack repository as it is
     * added.
     */
    public List<RepositorySource> getSources() { return sources; }
}
