// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server.packs.resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** One file of a pack; empty here. */
public class Resource {
    public InputStream open() throws IOException { return new ByteArrayInputStream(new byte[0]); }
}
