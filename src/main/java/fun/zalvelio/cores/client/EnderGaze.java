package fun.zalvelio.cores.client;

import fun.zalvelio.cores.block.CoreBlockEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Where a core's eye is looking. It is shared by every placed core and by the
 * Keeper's phantom core, which gets its own state.
 *
 * <p>The eye follows the player, or the Keeper's gaze target for the phantom.
 * Every change of bearing is damped, so the eye never jumps.
 */
final class EnderGaze {

  /** Rate per game tick at which the eye closes on its target. */
  private static final float FOLLOW = 0.14f;

  private static final class State {
    float yaw;
    float pitch;
    /** {@code NaN} until the first frame, so a new target is faced, not chased. */
    float time = Float.NaN;
  }

  private static final Map<BlockPos, State> STATES = new HashMap<>();
  private static final State KEEPER = new State();
  private static ClientLevel world;

  private EnderGaze() {
  }

  /**
   * How far the eye has turned up, in [0, 1], over the activation progress. It
   * rises twice: a short lift, then a second one.
   */
  static float lookUp(float p) {
    if (p < 0f) {
      return 0f;
    }
    float low = Fx.in(p, 0.05f, 0.07f) * Fx.out(p, 0.42f, 0.025f);
    float up = Fx.in(p, 0.505f, 0.02f) * Fx.out(p, 0.66f, 0.04f);
    return low + up;
  }

  /**
   * Where this core is looking, as a yaw and a pitch in radians, written to
   * {@code out[0]} and {@code out[1]}.
   *
   * <p>The eye is steered rather than set: each frame it turns a fraction of the
   * way towards wherever the target now lies, so its motion stays continuous
   * whatever the target does.
   */
  static void aim(CoreBlockEntity core, float partial, float[] out) {
    Minecraft mc = Minecraft.getInstance();
    ClientLevel level = mc.level;
    // Bearings are kept per block position, so a new or reloaded level starts them afresh; the
    // Keeper's state is left as it is.
    if (level != world) {
      STATES.clear();
      world = level;
    }
    Player player = mc.player;
    boolean keeper = EnderKeeperClient.isPhantom(core);
    State state = keeper
        ? KEEPER
        : STATES.computeIfAbsent(core.getBlockPos().immutable(), b -> new State());
    // Without a level or a player, the last damped bearing is returned unchanged.
    if (level == null || player == null) {
      out[0] = state.yaw;
      out[1] = state.pitch;
      return;
    }
    float now = level.getGameTime() + partial;
    Vec3[] gaze = keeper ? EnderKeeperClient.gaze(partial) : null;
    Vec3 watched;
    if (gaze != null) {
      watched = gaze[1].subtract(gaze[0]);
    } else {
      watched = player.getEyePosition(partial).subtract(Vec3.atCenterOf(core.getBlockPos()));
    }
    float yaw = (float) Math.atan2(watched.x, watched.z);
    // Negated, so a target above the core gives a negative pitch; straight up is -π/2.
    float pitch = -(float) Math.atan2(watched.y, Math.sqrt(watched.x * watched.x
        + watched.z * watched.z));
    // Placed cores only: the activation lift pulls the pitch towards straight up, -π/2, weighted
    // by lookUp.
    if (gaze == null) {
      float progress = ActivationEffects.progress(core.getBlockPos(), partial);
      pitch = Mth.lerp(lookUp(progress), pitch, -(float) Math.PI / 2f);
    }
    if (Float.isNaN(state.time) || now - state.time > 40) {
      // First sighting, or a long gap since the last one: face the target at once.
      state.yaw = yaw;
      state.pitch = pitch;
    } else {
      // Damping by elapsed time keeps the turn speed independent of frame rate: one tick closes 1
      // - e^-0.14 ≈ 0.13 of the gap, five ticks about 0.50. A clock that steps back gives 0.
      float blend = 1f - (float) Math.exp(-Math.max(0f, now - state.time) * FOLLOW);
      // Wrap the yaw difference in degrees so the eye turns the short way round.
      state.yaw += Mth.wrapDegrees((yaw - state.yaw) * 57.295776f) * Mth.DEG_TO_RAD * blend;
      state.pitch += (pitch - state.pitch) * blend;
    }
    state.time = now;
    // A gaze held perfectly still reads as a prop; two slow waves keep it
    // alive without ever carrying it anywhere.
    float seed = core.getBlockPos().hashCode() * 0.37f;
    float alive = 0.035f;
    out[0] = state.yaw + alive * Mth.sin(now * 0.061f + seed);
    out[1] = state.pitch + 0.025f * Mth.sin(now * 0.093f + seed * 1.7f);
  }

}
