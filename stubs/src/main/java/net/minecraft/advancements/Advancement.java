// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.advancements;

import java.util.Map;
import java.util.Optional;

/** An advancement's display and its criteria by name. */
public record Advancement(Optional<DisplayInfo> display, Map<String, Object> criteria) {}
