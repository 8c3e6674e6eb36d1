// Stand-in for Create (catnip): only what this project calls; no game logic.
package net.createmod.catnip.render;

/** A model's vertices, ready to transform and draw; nothing is drawn here. */
public class SuperByteBuffer {}
