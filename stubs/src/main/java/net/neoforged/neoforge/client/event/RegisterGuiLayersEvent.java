// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the GUI layers mods register, with where each goes. */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    /** A layer and its place: "above", "below" or "above all", relative to {@code other}. */
    public record Layer(ResourceLocation id, String place, ResourceLocation other, LayeredDraw.Layer layer) {}

    /**
     * Calls are only recorded, in call order, with the place as text; no layer stack is ever built
     * from them.
     */
    private final List<Layer> layers = new ArrayList<>();

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) { layers.add(new Layer(id, "above", other, layer)); }
    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) { layers.add(new Layer(id, "below", other, layer)); }
    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) { layers.add(new Layer(id, "above all", null, layer)); }
    public List<Layer> getLayers() { return layers; }
}
