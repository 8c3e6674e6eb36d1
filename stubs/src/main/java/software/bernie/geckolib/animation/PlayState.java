// Stand-in for GeckoLib: only what this project calls; no game logic.
package software.bernie.geckolib.animation;

public enum PlayState { CONTINUE, STOP }
