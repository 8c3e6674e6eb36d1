// Stand-in for GeckoLib: only what this project calls; no game logic.
package software.bernie.geckolib.animation;

import java.util.LinkedHashMap;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;

/** A named animation track with its triggerable animations. */
public class AnimationController<T extends GeoAnimatable> {
    private final String name;
    private final int transitionTicks;
    private final Handler<T> handler;
    private final Map<String, RawAnimation> triggerable = new LinkedHashMap<>();
    private double speed = 1;
    private RawAnimation current;
    private String triggered;

    /**
     * The handler is stored but never called, unlike GeckoLib, which runs it every frame to pick
     * the animation.
     */
    public AnimationController(T animatable, String name, int transitionTicks, Handler<T> handler) {
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.handler = handler;
    }

    public String getName() { return name; }

    public AnimationController<T> setAnimationSpeed(double speed) { this.speed = speed; return this; }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerable.put(name, animation);
        return this;
    }

    public void setAnimation(RawAnimation animation) { current = animation; }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation a = triggerable.get(animName);
        if (a == null) return false;
        triggered = animName;
        current = a;
        return true;
    }

    public void stopTriggeredAnimation() { triggered = null; }

    @FunctionalInterface
    public interface Handler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
