/*
 * Drives each core's GeckoLib animations through two controllers on the block entity. A static
 * block prebuilds the idle, hold and activation sequences for every size, and for every style
 * within a size, from name strings. registerControllers reads the block's size and colour once and
 * uses them to pick the sequences each controller plays. The activation controller exposes the
 * prebuilt sequences as triggerable animations, and heart-size cores get four extra triggers.
 */
package fun.zalvelio.cores.block;

import fun.zalvelio.cores.ActivationStyle;
import fun.zalvelio.cores.CoreColor;
import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.CoreSize;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Renders the Core and runs its animations.
 *
 * <p>Two controllers do different jobs:
 * <ul>
 *   <li>{@code idle} loops continuously, at a speed that varies per core so a wall of them
 *       does not pulse in lockstep (see {@link #idleSpeed(BlockPos)}).</li>
 *   <li>{@code activation} holds by default and plays the triggered activation animations.</li>
 * </ul>
 */
public class CoreBlockEntity extends BlockEntity implements GeoBlockEntity {

    public static final String ACTIVATION_CONTROLLER = "activation";
    /**
     * Trigger name registered only on heart-size cores.
     */
    public static final String TRIAL_FALL = "trial_fall";

    /**
     * Animations per core size, built once by substituting the size into the animation name.
     */
    private static final Map<CoreSize, RawAnimation> IDLE = new EnumMap<>(CoreSize.class);
    private static final Map<CoreSize, RawAnimation> HOLD = new EnumMap<>(CoreSize.class);
    /**
     * Keyed by size, then style; every size gets an entry for every style value.
     */
    private static final Map<CoreSize, Map<ActivationStyle, RawAnimation>> ACTIVATION = new EnumMap<>(CoreSize.class);

    static {
        for (CoreSize size : CoreSize.values()) {
            // The prefix ends in a dot, so each animation name is the prefix followed directly by
            // a suffix such as idle or hold.
            String prefix = "animation.trcores.core_" + size.id() + ".";
            IDLE.put(size, RawAnimation.begin().thenLoop(prefix + "idle"));
            HOLD.put(size, RawAnimation.begin().thenLoop(prefix + "hold"));

            Map<ActivationStyle, RawAnimation> styles = new EnumMap<>(ActivationStyle.class);

            for (ActivationStyle style : ActivationStyle.values()) {
                RawAnimation animation = RawAnimation.begin().thenPlay(prefix + style.animation);

                // The heart style plays its activation once and then loops the trial animation, so
                // the core stays in the trial instead of returning to hold.
                if (style == ActivationStyle.HEART) {
                    animation = animation.thenLoop(prefix + "trial");
                }

                styles.put(style, animation);
            }

            ACTIVATION.put(size, styles);
        }
    }

    /**
     * Each block entity gets its own instance cache, which GeckoLib reads back through
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CoreBlockEntity(BlockPos pos, BlockState state) {
        super(CoreRegistry.CORE_BLOCK_ENTITY.get(), pos, state);
    }

    public CoreSize size() {
        // Falls back to SMALL when the current block state is not a CoreBlock.
        return this.getBlockState().getBlock() instanceof CoreBlock core ? core.size() : CoreSize.SMALL;
    }

    public CoreColor color() {
        // Falls back to BLUE when the current block state is not a CoreBlock.
        return this.getBlockState().getBlock() instanceof CoreBlock core ? core.color() : CoreColor.BLUE;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        CoreSize size = this.size();

        controllers.add(
                // Each core's idle runs at a slightly different speed so neighbouring cores
                // don't pulse in sync.
                new AnimationController<>(this, "idle", 0, state -> state.setAndContinue(IDLE.get(size)))
                        .setAnimationSpeed(idleSpeed(this.getBlockPos()))
        );

        // Only the style derived from this core's colour and size is registered as a trigger,
        // under that style's animation name.
        ActivationStyle style = this.color().style(size);

        AnimationController<CoreBlockEntity> activation = new AnimationController<>(
                this, ACTIVATION_CONTROLLER, size == CoreSize.HEART ? 6 : 0, state -> state.setAndContinue(HOLD.get(size))
        ).triggerableAnim(style.animation, ACTIVATION.get(size).get(style));

        // Heart-only triggers: two harder activations that each settle into the looping trial, the
        // trial on its own, and a one-shot trial fall.
        if (size == CoreSize.HEART) {
            activation.triggerableAnim("activate_heart_hard", RawAnimation.begin()
                    .thenPlay("animation.trcores.core_heart.activate_heart_hard")
                    .thenLoop("animation.trcores.core_heart.trial"));
            activation.triggerableAnim("activate_heart_absolute", RawAnimation.begin()
                    .thenPlay("animation.trcores.core_heart.activate_heart_absolute")
                    .thenLoop("animation.trcores.core_heart.trial"));
            activation.triggerableAnim("trial", RawAnimation.begin()
                    .thenLoop("animation.trcores.core_heart.trial"));
            activation.triggerableAnim(TRIAL_FALL, RawAnimation.begin()
                    .thenPlay("animation.trcores.core_heart.trial_fall"));
        }

        controllers.add(activation);

    }

    /** The idle speed, between 0.9 and 1.1, derived from the block's position. */
    private static double idleSpeed(BlockPos pos) {
        long seed = Mth.getSeed(pos);
        // Takes ten bits of the position seed starting at bit 16, giving 0 to 1023, and maps that
        // range linearly onto 0.9 to 1.1. For example, 0 gives 0.9, 1023 gives 1.1, and 512 gives
        // about 1.0001.
        return 0.9D + 0.2D * ((seed >>> 16) & 0x3FF) / 1023.0D;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
