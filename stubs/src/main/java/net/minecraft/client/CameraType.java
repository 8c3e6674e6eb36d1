// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.client;

/** Where the camera sits. */
public enum CameraType { FIRST_PERSON, THIRD_PERSON_BACK }
