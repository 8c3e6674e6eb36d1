// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {}

    /** Nothing is rendered here, so no file is written; the callback hears that. */
    public static void grab(File dir, String name, RenderTarget target, Consumer<Component> done) {
        done.accept(Component.literal("no screenshot: nothing is rendered (" + name + ")"));
    }
}
