// Stand-in for Minecraft (brigadier): only what this project calls; no game logic.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> list) {}
