// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** One file of a pack. */
public class Resource {
    public InputStream open() throws IOException { throw new IOException("no packs here"); }
}
