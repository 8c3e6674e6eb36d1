// Stand-in for GeckoLib: only what this project calls; no game logic.
package software.bernie.geckolib.animatable;

/** A block entity GeckoLib animates; triggered animations are named per controller. */
public interface GeoBlockEntity extends GeoAnimatable {
    /**
     * This triggers locally even on a server, where GeckoLib instead syncs the trigger to clients.
     */
    default void triggerAnim(String controllerName, String animName) {
        var c = getAnimatableInstanceCache().getManager().getController(controllerName);
        if (c != null) c.tryTriggerAnimation(animName);
    }

    default void stopTriggeredAnim(String controllerName, String animName) {
        var c = getAnimatableInstanceCache().getManager().getController(controllerName);
        if (c != null) c.stopTriggeredAnimation();
    }
}
