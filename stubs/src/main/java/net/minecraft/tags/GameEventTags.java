// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.gameevent.GameEvent;

public final class GameEventTags {
    public static final TagKey<GameEvent> VIBRATIONS = TagKey.create(Registries.GAME_EVENT, ResourceLocation.withDefaultNamespace("vibrations"));
    public static final TagKey<GameEvent> IGNORE_VIBRATIONS_SNEAKING =
        TagKey.create(Registries.GAME_EVENT, ResourceLocation.withDefaultNamespace("ignore_vibrations_sneaking"));

    private GameEventTags() {}
}
