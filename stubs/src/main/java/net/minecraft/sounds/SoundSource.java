// Stand-in for Minecraft: only what this project calls; no game logic.
package net.minecraft.sounds;

/**
 * Lacks NEUTRAL and orders constants differently, so ordinals differ from Minecraft's.
 */
public enum SoundSource { MUSIC, RECORDS, BLOCKS, HOSTILE, PLAYERS, AMBIENT, MASTER, VOICE, WEATHER }
