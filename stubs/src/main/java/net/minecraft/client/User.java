// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client;

import java.util.UUID;

/** The signed-in player. */
public class User {
    private final UUID profileId;

    public User(UUID profileId) { this.profileId = profileId; }

    public UUID getProfileId() { return profileId; }
}
