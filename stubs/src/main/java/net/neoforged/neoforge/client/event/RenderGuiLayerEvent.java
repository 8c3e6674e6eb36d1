// Stand-in for NeoForge: only what this project calls; no game logic.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderGuiLayerEvent extends Event {
    private final GuiGraphics graphics;
    /**
     * Unlike NeoForge, no partial tick or layer object is carried, only the graphics and the
     * layer's id.
     */
    private final ResourceLocation name;

    protected RenderGuiLayerEvent(GuiGraphics graphics, ResourceLocation name) {
        this.graphics = graphics;
        this.name = name;
    }

    public GuiGraphics getGuiGraphics() { return graphics; }
    public ResourceLocation getName() { return name; }

    /** Before a layer is drawn; cancelling skips it. */
    public static class Pre extends RenderGuiLayerEvent implements ICancellableEvent {
        public Pre(GuiGraphics graphics, ResourceLocation name) { super(graphics, name); }
    }

    public static class Post extends RenderGuiLayerEvent {
        public Post(GuiGraphics graphics, ResourceLocation name) { super(graphics, name); }
    }
}
