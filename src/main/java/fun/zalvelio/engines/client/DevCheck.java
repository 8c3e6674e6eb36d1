package fun.zalvelio.engines.client;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;

import fun.zalvelio.engines.ModContent;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/// Scripted client check: with `-Dtakenrealm_engines.devcheck=<name>` set, it
/// builds a test layout, logs kinetic readings, saves screenshots to the game
/// directory and then stops the client.
final class DevCheck {
	/**
	 * Each log line starts with "DEVCHECK" so a run's readings can be filtered from the game log.
	 */
	private static final Logger LOGGER = LogUtils.getLogger();

	@Nullable
	private static final String NAME = System.getProperty("zalvelio_engines.devcheck");
	/// Optional step names, comma separated; "reload" only checks an existing
	/// layout instead of running the full script.
	private static final Set<String> PARTS =
			new HashSet<>(Arrays.asList(System.getProperty("zalvelio_engines.devcheck_steps", "").split(",")));
	private static final Deque<Runnable> STEPS = new ArrayDeque<>();
	private static final AtomicInteger PENDING = new AtomicInteger();

	/**
	 * Ticks left before the next step runs. It starts at 100 so the world can settle before the
	 * first step.
	 */
	private static int wait = 100;
	private static boolean started;
	@Nullable
	private static String pendingShot;
	private static int shotDelay;
	private static BlockPos origin = BlockPos.ZERO;

	private DevCheck() {
	}

	/**
	 * Runs every client tick. A pending screenshot holds back all steps. Queued server work also
	 * holds them back, and `wait` only counts down once that work has run.
	 */
	static void tick() {
		if (NAME == null) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		// Needs an integrated server, so nothing happens on a connection to a dedicated server.
		if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) {
			return;
		}
		if (!started) {
			started = true;
			LOGGER.info("DEVCHECK start {} {}", NAME, PARTS);
			if (mc.getWindow().getWidth() < 1600) {
				mc.getWindow().setWindowed(1600, 900);
			}
			// Keeps an unfocused window from pausing the integrated server, which would stall
			// queued server work.
			mc.options.pauseOnLostFocus = false;
			script();
		}
		// Close only the pause screen, so other screens such as JEI's stay open.
		if (mc.screen instanceof PauseScreen) {
			mc.setScreen(null);
		}
		if (pendingShot != null) {
			// The camera move must be rendered before the grab, so the shot is taken only after a
			// few ticks. The short wait afterwards spaces out the next step.
			if (--shotDelay <= 0) {
				Screenshot.grab(mc.gameDirectory, NAME + "_" + pendingShot + ".png", mc.getMainRenderTarget(),
						msg -> LOGGER.info("DEVCHECK {}", msg.getString()));
				pendingShot = null;
				wait = 5;
			}
			return;
		}
		// `wait` is not decremented while server work is pending, because of the short-circuit.
		if (PENDING.get() > 0 || --wait > 0) {
			return;
		}
		Runnable step = STEPS.poll();
		// An empty queue ends the check by stopping the whole client.
		if (step == null) {
			LOGGER.info("DEVCHECK done");
			mc.stop();
			return;
		}
		step.run();
	}

	/// Bagua engine lying on its side, facing east, with two shafts.
	private static BlockPos lying() {
		return origin.offset(-3, 0, 4);
	}

	/// Create Fantasizing's yin-yang engine, for comparison.
	private static BlockPos yinYang() {
		return origin.offset(3, 0, 4);
	}

	/// Bagua engine facing up with one shaft above.
	private static BlockPos standing() {
		return origin.offset(0, 0, 7);
	}

	private static void script() {
		boolean reload = PARTS.contains("reload");
		// Take the player's position as origin and build the layout, unless
		// only checking an existing one.
		STEPS.add(() -> onServer(p -> {
			origin = p.blockPosition();
			LOGGER.info("DEVCHECK origin {}", origin);
			if (!reload) {
				build(p);
			}
		}, 60));
		if (reload) {
			// Log the existing layout and take one goggles shot.
			STEPS.add(() -> onServer(p -> {
				log(p.serverLevel(), "reload bagua lying", lying());
				log(p.serverLevel(), "reload yin_yang", yinYang());
				log(p.serverLevel(), "reload bagua standing", standing());
			}, 5));
			STEPS.add(() -> {
				Minecraft.getInstance().options.hideGui = false;
				goggles(lying());
			});
			STEPS.add(() -> shot("reload_goggles"));
			return;
		}
		// Initial readings of all three engines.
		STEPS.add(() -> onServer(p -> {
			log(p.serverLevel(), "bagua lying", lying());
			log(p.serverLevel(), "yin_yang", yinYang());
			log(p.serverLevel(), "bagua standing", standing());
		}, 5));
		// Step the motor at the lying engine's position through several
		// speeds, logging the readings after each.
		for (int speed : new int[] {1, 64, 256, -256, 32}) {
			STEPS.add(() -> onServer(p -> setSpeed(p.serverLevel(), lying(), speed), 40));
			STEPS.add(() -> onServer(p -> log(p.serverLevel(), "bagua lying at " + speed, lying()), 5));
		}
		// Goggle overlay shots of both engines.
		STEPS.add(() -> {
			Minecraft.getInstance().options.hideGui = false;
			goggles(lying());
		});
		STEPS.add(() -> shot("goggles"));
		STEPS.add(() -> goggles(yinYang()));
		STEPS.add(() -> shot("goggles_yin_yang"));
		// The whole row from the front, with the GUI hidden.
		STEPS.add(() -> {
			Minecraft.getInstance().options.hideGui = true;
			look(origin.getX() + 0.5, origin.getY() + 3.2, origin.getZ() - 1.5, origin.getX() + 0.5,
					origin.getY() + 0.5, origin.getZ() + 5.5, 60);
		});
		STEPS.add(() -> shot("row"));
		STEPS.add(() -> {
			BlockPos e = lying();
			look(e.getX() + 2.4, e.getY() + 1.7, e.getZ() - 1.6, e.getX() + 0.5, e.getY() + 0.5, e.getZ() + 0.5, 40);
		});
		STEPS.add(() -> shot("lying"));
		STEPS.add(() -> {
			BlockPos e = standing();
			look(e.getX() + 2.2, e.getY() + 2.4, e.getZ() - 1.8, e.getX() + 0.5, e.getY() + 0.6, e.getZ() + 0.5, 40);
		});
		STEPS.add(() -> shot("standing"));
		// EnginesJei is only reached inside this lambda, so its JEI types are touched only when
		// JEI is loaded.
		if (ModList.get().isLoaded("jei")) {
			STEPS.add(() -> {
				Minecraft.getInstance().options.hideGui = false;
				boolean shown = EnginesJei.showRecipes(new ItemStack(ModContent.BAGUA_ENGINE_ITEM.get()));
				LOGGER.info("DEVCHECK jei recipes shown {}", shown);
				// Gives the JEI screen time to open before the shot is queued.
				wait = 60;
			});
			STEPS.add(() -> shot("jei"));
			// Close JEI's screen again.
			STEPS.add(() -> {
				Minecraft.getInstance().setScreen(null);
				wait = 10;
			});
		}
		// Return the player to the origin.
		STEPS.add(() -> onServer(p -> p.teleportTo(p.serverLevel(), origin.getX() + 0.5, origin.getY(),
				origin.getZ() + 0.5, 0, 30), 20));
	}

	/// Sets up the player and the world and places the test layout. Runs on the
	/// server thread.
	private static void build(ServerPlayer p) {
		p.server.getPlayerList().op(p.getGameProfile());
		p.setGameMode(GameType.CREATIVE);
		p.getAbilities().flying = true;
		p.onUpdateAbilities();

		ServerLevel level = p.serverLevel();
		level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, p.server);
		level.getGameRules().getRule(GameRules.RULE_WEATHER_CYCLE).set(false, p.server);
		// Fixed noon and clear weather for consistent shots.
		level.setDayTime(6000);
		// Clear weather for 6000 ticks, with no rain and no thunder.
		level.setWeatherParameters(6000, 0, false, false);
		p.setItemSlot(EquipmentSlot.HEAD,
				new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("create:goggles"))));

		Block shaft = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create:shaft"));
		Block yinYang = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create_fantasizing:yin_yang_engine"));

		// Clear the test area.
		for (int x = -5; x <= 6; x++) {
			for (int z = 2; z <= 9; z++) {
				for (int y = 0; y < 4; y++) {
					// Flag 3 notifies neighbours and sends the change to clients.
					level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
				}
			}
		}

		// Lying engine facing east with two shafts east of it.
		BlockState engine = ModContent.BAGUA_ENGINE.get().defaultBlockState();
		// The engine block must have CreativeMotorBlock.FACING, or setValue throws.
		level.setBlock(lying(), engine.setValue(CreativeMotorBlock.FACING, Direction.EAST), 3);
		for (int i = 1; i <= 2; i++) {
			level.setBlock(lying().east(i), shaft.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X), 3);
		}

		// Yin-yang engine with one shaft, when Create Fantasizing is present.
		if (yinYang != Blocks.AIR) {
			level.setBlock(yinYang(), yinYang.defaultBlockState().setValue(CreativeMotorBlock.FACING, Direction.EAST), 3);
			level.setBlock(yinYang().east(), shaft.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X), 3);
		}

		// Standing engine facing up with one shaft above.
		level.setBlock(standing(), engine.setValue(CreativeMotorBlock.FACING, Direction.UP), 3);
		level.setBlock(standing().above(), shaft.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Y), 3);
		LOGGER.info("DEVCHECK built lying {} yin_yang {} standing {}", lying(), yinYang(), standing());
	}

	private static void setSpeed(ServerLevel level, BlockPos pos, int speed) {
		// Does nothing unless the block entity is a CreativeMotorBlockEntity.
		if (level.getBlockEntity(pos) instanceof CreativeMotorBlockEntity be) {
			be.generatedSpeed.setValue(speed);
		}
	}

	private static void log(ServerLevel level, String what, BlockPos pos) {
		if (level.getBlockEntity(pos) instanceof KineticBlockEntity be) {
			// Without a network, capacity, stress and member count are logged as 0.
			float capacity = be.hasNetwork() ? be.getOrCreateNetwork().calculateCapacity() : 0;
			float stress = be.hasNetwork() ? be.getOrCreateNetwork().calculateStress() : 0;
			LOGGER.info("DEVCHECK {}: {} speed {} rpm, network capacity {} su, stress {} su, per rpm {}, members {}", what,
					BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()), be.getSpeed(), capacity, stress,
					be.calculateAddedStressCapacity(), be.hasNetwork() ? be.getOrCreateNetwork().getSize() : 0);
		} else {
			LOGGER.info("DEVCHECK {}: no kinetic block entity at {} ({})", what, pos, level.getBlockState(pos));
		}
	}

	/// Looks at the block from above and to the side, close enough for the
	/// goggle overlay to show.
	private static void goggles(BlockPos e) {
		look(e.getX() - 0.6, e.getY() + 2.3, e.getZ() - 1.3, e.getX() + 0.5, e.getY() + 0.99, e.getZ() + 0.5, 60);
	}

	/// Teleports so the eyes are at (x, y, z) facing (tx, ty, tz), then waits
	/// at least `then` ticks.
	private static void look(double x, double y, double z, double tx, double ty, double tz, int then) {
		double dx = tx - x;
		double dy = ty - y;
		double dz = tz - z;
		// Entity yaw is 0 facing south and 90 facing west; positive pitch
		// looks down.
		float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
		float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
		// Yaw and pitch are computed on the client thread and captured by the server task.
		onServer(p -> {
			p.getAbilities().flying = true;
			p.onUpdateAbilities();
			// Feet go one eye height below y, so the eyes sit at y.
			p.teleportTo(p.serverLevel(), x, y - p.getEyeHeight(), z, yaw, pitch);
		}, then);
	}

	private static void shot(String name) {
		pendingShot = name;
		shotDelay = 3;
	}

	/// Runs the action for the player on the server thread; the next step
	/// waits until it has run and at least `then` ticks have passed.
	private static void onServer(Consumer<ServerPlayer> action, int then) {
		Minecraft mc = Minecraft.getInstance();
		IntegratedServer server = mc.getSingleplayerServer();
		// Without a server or player, the action is dropped and `wait` is left unchanged, but the
		// step still counts as done.
		if (server == null || mc.player == null) {
			return;
		}
		UUID id = mc.player.getUUID();
		// The count is raised before the task is queued, so tick() cannot move on before the task
		// runs. The finally block lowers it even if the action throws, or the script would stall
		// forever.
		PENDING.incrementAndGet();
		server.execute(() -> {
			try {
				// The player is looked up on the server thread, and the action is skipped if the
				// player is gone.
				ServerPlayer p = server.getPlayerList().getPlayer(id);
				if (p != null) {
					action.accept(p);
				}
			} finally {
				PENDING.decrementAndGet();
			}
		});
		// The larger wait wins, so an earlier, longer wait set by the same step is kept.
		wait = Math.max(wait, then);
	}
}
