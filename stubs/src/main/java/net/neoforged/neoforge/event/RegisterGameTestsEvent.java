// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the classes holding game tests. */
public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final List<Class<?>> holders = new ArrayList<>();

    public void register(Class<?> holder) { holders.add(holder); }

    /**
     * This getter is stub-only; it lists the classes in call order.
     */
    public List<Class<?>> getHolders() { return holders; }
}
