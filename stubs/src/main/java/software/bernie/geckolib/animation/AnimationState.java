// Stand-in for GeckoLib: only what this project calls; no game logic.
package software.bernie.geckolib.animation;

/** What a controller's handler sees each frame. */
public class AnimationState<T extends software.bernie.geckolib.animatable.GeoAnimatable> {
    private final AnimationController<T> controller;

    public AnimationState(AnimationController<T> controller) { this.controller = controller; }

    /** Plays the animation and continues. */
    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
