/*
 * Runs a scripted client session for screenshots and log checks when the system property
 * zalvelio_continents.devshot names a run. tick drives it: with no level it clicks through the
 * title, create-world and confirm screens, and once a player and the integrated server exist it
 * calls script once to queue the parts picked by zalvelio_continents.devshot_steps. A step runs
 * when the wait countdown reaches zero. Steps move the player through onServer tasks, send
 * commands, open the atlas and arm a pending shot, which tick counts down and saves before any
 * later step runs. Some steps push onto the queue's head to repeat or follow up; an empty queue
 * stops the client.
 */
package fun.zalvelio.continents.mc.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import fun.zalvelio.continents.core.Blizzard;
import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.ImportSlot;
import fun.zalvelio.continents.core.map.AtlasPainter;
import fun.zalvelio.continents.core.map.MapGrid;
import fun.zalvelio.continents.core.map.Mountains;
import fun.zalvelio.continents.mc.AcidRain;
import fun.zalvelio.continents.mc.ClientConfig;
import fun.zalvelio.continents.mc.ContinentsAccess;
import fun.zalvelio.continents.mc.CursedIsland;
import fun.zalvelio.continents.mc.ImportedIsland;
import fun.zalvelio.continents.mc.IslandGas;
import fun.zalvelio.continents.mc.IslandGuard;
import fun.zalvelio.continents.mc.IslandMoons;
import fun.zalvelio.continents.mc.MapMarkPayload;
import fun.zalvelio.continents.mc.MapMarkerEditPayload;
import fun.zalvelio.continents.mc.MapMarksPayload;
import fun.zalvelio.continents.mc.ModRegistries;
import fun.zalvelio.continents.mc.Ranks;
import fun.zalvelio.continents.mc.SableDevCheck;
import fun.zalvelio.continents.mc.StormState;
import fun.zalvelio.continents.mc.TabNames;
import fun.zalvelio.continents.mc.TeamPayload;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SculkShriekerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/** Scripted development run: creates a world, runs the chosen steps, saves
 *  screenshots and quits. Enabled only with
 *  {@code -Dtakenrealm_continents.devshot=NAME}; the steps are picked with
 *  {@code -Dtakenrealm_continents.devshot_steps}. */
final class DevShot {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once when the class loads. Null leaves tick doing nothing, and the value prefixes every
     * screenshot file name saved by shot.
     */
    private static final @Nullable String NAME = System.getProperty("zalvelio_continents.devshot");
    /**
     * Steps in run order. script appends to the tail. Steps that must run next, repeat themselves
     * or follow up at once push to the head with addFirst.
     */
    private static final Deque<Runnable> STEPS = new ArrayDeque<>();

    /** Ticks left before the next step runs. */
    private static int wait = 200;
    /**
     * Set on the first tick that has both a player and a server, so script queues the steps
     * exactly once.
     */
    private static boolean started;
    /**
     * Keeps the create-world screen from being opened from the title screen more than once.
     */
    private static boolean worldRequested;
    /**
     * Set just before the create button is pressed. It stops repeated presses and enables
     * accepting confirmation dialogs afterwards.
     */
    private static boolean createPressed;
    /** The shot taken once its delay has run out, if any. */
    private static @Nullable String pendingShot;
    /**
     * Ticks left before the pending shot is saved. tick only decrements it on ticks where the
     * shot's readiness condition holds, so waiting for tiles or the minimap does not use it up.
     */
    private static int shotDelay;
    /**
     * When true, the pending shot counts down only while an AtlasScreen is open and reports ready.
     * pending sets it; guiShot, plainShot and the hand-armed shots clear it.
     */
    private static boolean shotOfMap;
    /**
     * When true (only minimapShot sets it), a non-map shot counts down only while Minimap.ready()
     * holds. tick clears it once the shot is saved, so a later shot does not inherit the gate.
     */
    private static boolean shotOfMinimap;
    /** When the map was requested for the pending shot, to log how long the tiles took. */
    private static long requestedAt;
    /**
     * Ticks spent on the current pending shot, used to log a progress line every 200 ticks. It is
     * reset to zero when the shot is saved.
     */
    private static int waited;

    private DevShot() {}

    /**
     * Advances the run by one client tick in a fixed order: nothing without a run name, world
     * creation until a level exists, nothing while the player or server is missing, script on the
     * first ready tick, then either the pending shot or the step countdown. A pending shot blocks
     * every step, so a step that arms a shot never overlaps the next one.
     */
    static void tick() {
        if (NAME == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            createWorld(mc);
            return;
        }
        if (mc.player == null || mc.getSingleplayerServer() == null) {
            return; // still loading
        }
        if (!started) {
            started = true;
            script();
        }
        // While a shot is pending the step countdown is frozen, and this branch always returns.
        if (pendingShot != null) {
            // Every 200 ticks of waiting, the atlas's own state is logged, so a shot held back by
            // unfinished tiles shows what it is waiting on.
            if (++waited % 200 == 0 && mc.screen instanceof AtlasScreen atlas) {
                LOGGER.info("DEVSHOT {} still waiting: {}", pendingShot, atlas.devState());
            }
            if (shotOfMinimap && waited % 200 == 0) {
                LOGGER.info("DEVSHOT {} still waiting for the minimap: {}", pendingShot, Minimap.state());
            }
            // requestedAt is non-zero only after openAndShot. The time until the atlas is ready is
            // logged once, then requestedAt is zeroed so it is not logged again. For example,
            // 1,250,000,000 ns logs 1250 ms.
            if (requestedAt != 0 && mc.screen instanceof AtlasScreen atlas && atlas.ready()) {
                LOGGER.info("DEVSHOT {}: every tile in {} ms after the key",
                        pendingShot, (System.nanoTime() - requestedAt) / 1_000_000);
                requestedAt = 0;
            }
            // The delay only counts down once the atlas is ready, or, for other
            // shots, once the minimap is.
            boolean mapReady = mc.screen instanceof AtlasScreen atlas && atlas.ready();
            // Short-circuiting leaves shotDelay untouched until the gate opens: a map shot needs a
            // ready atlas, a minimap shot needs Minimap.ready(), and any other shot counts every
            // tick. Example: pending(name, 30) with the atlas ready from the 100th tick of waiting
            // saves the shot on the 129th.
            if ((!shotOfMap && (!shotOfMinimap || Minimap.ready()) || mapReady) && --shotDelay <= 0) {
                if (shotOfMinimap) {
                    LOGGER.info("DEVSHOT {}: minimap {}", pendingShot, Minimap.state());
                }
                // Both are reset here, so the next shot starts with fresh progress logging and no
                // minimap gate.
                waited = 0;
                shotOfMinimap = false;
                shot(pendingShot);
                pendingShot = null;
                // Ten ticks pass after each saved shot before the next step runs.
                wait = 10;
            }
            return;
        }
        // A step that does not set wait leaves it at zero or below, so the next step runs on the
        // following tick. This is how skipped or instant steps chain without delay.
        if (--wait > 0) {
            return;
        }
        Runnable step = STEPS.poll();
        // An empty queue ends the run and closes the client.
        if (step == null) {
            LOGGER.info("DEVSHOT done");
            mc.stop();
            return;
        }
        step.run();
    }

    /**
     * Moves through world creation one screen per tick, with each stage guarded by a flag so
     * nothing is done twice: open the create screen from the title screen, fill it in and press
     * create, then accept any confirmation dialog.
     */
    private static void createWorld(Minecraft mc) {
        if (!worldRequested && mc.screen instanceof TitleScreen) {
            worldRequested = true;
            CreateWorldScreen.openFresh(mc, mc.screen);
        } else if (!createPressed && mc.screen instanceof CreateWorldScreen screen) {
            WorldCreationUiState ui = screen.getUiState();
            ui.setName("devshot");
            // The seed text comes from zalvelio_continents.devshot_seed. The world is creative
            // with commands allowed, so later steps can send commands.
            ui.setSeed(System.getProperty("zalvelio_continents.devshot_seed", ""));
            ui.setGameMode(WorldCreationUiState.SelectedGameMode.CREATIVE);
            ui.setAllowCommands(true);
            // The flat check runs on a flat world.
            if ("flat".equals(System.getProperty("zalvelio_continents.devshot_steps", ""))) {
                // Searches both preset lists for the flat preset and selects the first match. With
                // no match the world type stays as it was, which the log line below shows.
                java.util.stream.Stream.concat(ui.getNormalPresetList().stream(),
                        ui.getAltPresetList().stream())
                        .filter(e -> e.preset() != null && e.preset().is(WorldPresets.FLAT))
                        .findFirst()
                        .ifPresent(ui::setWorldType);
                LOGGER.info("DEVSHOT world type {}", ui.getWorldType().describePreset().getString());
            }
            // The create button is found by its translation key, so this works in any game
            // language and with any layout.
            for (GuiEventListener child : screen.children()) {
                if (child instanceof Button b
                        && b.getMessage().getContents() instanceof TranslatableContents t
                        && t.getKey().equals("selectWorld.create")) {
                    // Flagged before pressing, so later ticks that are still on this screen while
                    // the world is prepared do not press it again.
                    createPressed = true;
                    LOGGER.info("DEVSHOT creating the world");
                    b.onPress();
                    return;
                }
            }
        } else if (createPressed && mc.screen instanceof ConfirmScreen confirm) {
            // Accept any confirmation shown while the world is being created.
            for (GuiEventListener child : confirm.children()) {
                // The yes button is picked by its translation key, the same way as the create
                // button.
                if (child instanceof Button b
                        && b.getMessage().getContents() instanceof TranslatableContents t
                        && t.getKey().equals("gui.yes")) {
                    LOGGER.info("DEVSHOT confirming {}", confirm.getTitle().getString());
                    b.onPress();
                    return;
                }
            }
        }
    }

    /**
     * True when devshot_steps is empty or lists the name exactly among its comma-separated
     * entries. Entries are not trimmed: spawn,sea runs both parts, but "spawn, sea" runs only
     * spawn, because its second entry begins with a space.
     */
    private static boolean part(String name) {
        String steps = System.getProperty("zalvelio_continents.devshot_steps", "");
        return steps.isEmpty() || Arrays.asList(steps.split(",")).contains(name);
    }

    /**
     * Appends the chosen parts in this fixed order, whatever order devshot_steps lists them in.
     * Every run starts with the set-up step below, and part is consulted for every part except
     * flat.
     */
    private static void script() {
        // Operator in creative, with the day and the weather locked.
        STEPS.add(() -> onServer(p -> {
            // 6000 day ticks is noon, and with the daylight rule off it stays noon.
            // setWeatherParameters gives 6000 ticks of clear weather with no rain or thunder.
            p.server.getPlayerList().op(p.getGameProfile());
            p.setGameMode(GameType.CREATIVE);
            p.serverLevel().setDayTime(6000);
            p.serverLevel().getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, p.server);
            p.serverLevel().setWeatherParameters(6000, 0, false, false);
        }, 40));
        if (part("spawn")) {
            STEPS.add(() -> openAndShot("1_spawn_walk"));
            STEPS.add(DevShot::close);
        }
        if (part("sea")) {
            // Goes to the nearest surrounded ocean cell at least 900 blocks away, flying at y 64,
            // then waits 300 ticks before the shot.
            STEPS.add(() -> travelTo(ContinentGenerator.Zone.OCEAN, 900, 64, 300));
            STEPS.add(() -> openAndShot("2_sea_boat"));
            STEPS.add(DevShot::close);

            // With minDistance 0, this is the nearest surrounded ocean cell of any distance,
            // flying higher at y 130.
            STEPS.add(() -> travelTo(ContinentGenerator.Zone.OCEAN, 0, 130, 60));
            STEPS.add(() -> openAndShot("3_sea_plane"));
            STEPS.add(DevShot::close);
        }
        if (part("continent")) {
            // A y of -1 means standing on the ground at the target's height.
            STEPS.add(() -> travelTo(ContinentGenerator.Zone.LOWLAND, 1500, -1, 360));
            STEPS.add(() -> openAndShot("4_continent_walk"));
            STEPS.add(DevShot::close);
        }
        if (part("world")) {
            STEPS.add(() -> {
                // The command is sent from the client. The shot is armed as a map shot, so it
                // waits until the atlas is open and ready.
                Minecraft.getInstance().player.connection.sendCommand("continents show");
                pending("5_world", 40);
                wait = 1;
            });
            STEPS.add(() -> {
                // Keeps the same open atlas, centred on the player at four times the fitting
                // scale.
                fitView(Minecraft.getInstance().player.getX(),
                        Minecraft.getInstance().player.getZ(), 4);
                pending("6_world_zoom", 20);
            });
            STEPS.add(DevShot::close);
        }
        if (part("storm")) {
            storm();
        }
        if (part("winter")) {
            winter();
        }
        if (part("desert")) {
            desert();
        }
        if (part("sandstorm")) {
            sandstorm();
        }
        if (part("wind")) {
            wind();
        }
        if (part("prsnow")) {
            particleRainSnow();
        }
        if (part("phase2")) {
            seaStormAndQuake();
        }
        if (part("turbulence")) {
            // Starts the test rafts on the server, then waits 60 ticks before the raft steps.
            STEPS.add(() -> onServer(p -> SableDevCheck.launch(p.server), 60));
            for (int i = 0; i < 2; i++) {
                // Each iteration gets its own copy for the lambdas. Raft 0 is named calm and raft
                // 1 storm, so the shots come out as t1_calm, t2_calm_later, t3_storm and
                // t4_storm_later.
                int raft = i;
                String name = raft == 0 ? "calm" : "storm";
                // To the raft, take up flight, to the raft again, then two shots
                // some time apart.
                STEPS.add(() -> toRaft(raft, 3));
                // Flight is switched on between the two teleports, so the player is in flight when
                // the second teleport places them by the raft.
                STEPS.add(() -> onServer(p -> {
                    p.getAbilities().flying = true;
                    p.onUpdateAbilities();
                }, 3));
                STEPS.add(() -> toRaft(raft, 100));
                STEPS.add(() -> plainShot("t" + (2 * raft + 1) + "_" + name));
                STEPS.add(() -> toRaft(raft, 60));
                STEPS.add(() -> plainShot("t" + (2 * raft + 2) + "_" + name + "_later"));
            }
            // A final 300-tick wait after the turbulence shots, before any later part.
            STEPS.add(() -> wait = 300);
        }
        if (part("atlas")) {
            atlas();
        }
        if (part("imported")) {
            imported();
        }
        if (part("importmap")) {
            importMap();
        }
        if (part("cursed")) {
            cursed();
        }
        if (part("guard")) {
            guard();
        }
        if (part("blast")) {
            blast();
        }
        if (part("ranks")) {
            ranks();
        }
        if (part("moonlight")) {
            moonlight();
        }
        if (part("moons")) {
            moons();
        }
        // Only when the flat check is asked for alone.
        if ("flat".equals(System.getProperty("zalvelio_continents.devshot_steps", ""))) {
            flat();
        }
        if (part("team")) {
            team();
        }
        if (part("acid")) {
            acid();
        }
        if (part("gas")) {
            gasCheck();
        }
        if (part("minimap")) {
            minimap();
        }
        if (part("importfloor")) {
            // importFloor also runs inside imported. Here it is queued on its own after a 20-tick
            // wait.
            STEPS.add(() -> wait = 20);
            importFloor();
        }
        // The tepui from the side, from above, then on the map.
        if (part("tepui")) {
            // The arguments are the distance past the rock's estimated radius, the height, the
            // pitch, and the ticks to wait after the second teleport. The side view waits 1400
            // ticks.
            STEPS.add(() -> toTepui(240, 150, -12f, 1400));
            STEPS.add(() -> plainShot("7_tepui_side"));
            STEPS.add(() -> toTepui(60, 250, 38f, 200));
            STEPS.add(() -> plainShot("7_tepui_above"));
            // plainShot hid the GUI for the tepui views, so it is shown again for the map.
            STEPS.add(() -> {
                Minecraft.getInstance().options.hideGui = false;
                openAndShot("8_tepui_map");
            });
            STEPS.add(DevShot::close);
        }
    }

    /** The atlas: every style, folded panels, marks, drawing, the menu and the
     *  dialogs, then every zoom in every style. */
    private static void atlas() {
        // The atlas is opened once here and reused by the style and panel steps up to the first
        // close.
        STEPS.add(() -> openAndShot("a1_open"));
        // Each lambda captures its own style. The order 1, 2, 3, 0 leaves the atlas on style 0 for
        // the steps after the loop.
        for (int style : new int[] {1, 2, 3, 0}) {
            STEPS.add(() -> {
                // The shot is armed whether or not the atlas is open. As a map shot, it only
                // counts down while an AtlasScreen is ready.
                if (Minecraft.getInstance().screen instanceof AtlasScreen atlas) {
                    atlas.devStyle(style);
                }
                pending("a2_style" + style, 20);
            });
        }
        STEPS.add(() -> {
            if (Minecraft.getInstance().screen instanceof AtlasScreen atlas) {
                // Both panels are folded for a3_folded. devPanels(true, true) later unfolds them
                // for drawing.
                atlas.devPanels(false, false);
            }
            pending("a3_folded", 30);
        });
        STEPS.add(DevShot::close);
        // Three marks around the player, sent through the real packet.
        STEPS.add(() -> {
            // Places three marks at fixed offsets from the player's block position, added on the
            // server through MapMarkPayload. The 20 ticks let them arrive before the edit step.
            LocalPlayer p = Minecraft.getInstance().player;
            int x = p.getBlockX(), z = p.getBlockZ();
            int[][] at = {{x + 60, z - 40}, {x - 90, z + 30}, {x + 20, z + 110}};
            for (int[] m : at) {
                PacketDistributor.sendToServer(new MapMarkPayload(true, m[0], m[1]));
            }
            wait = 20;
        });
        // Glyph, colour and title for each of them.
        STEPS.add(() -> {
            // The positions are recomputed from the player's block position, so they match the
            // marks just placed only if the player has not moved between the two steps. Each row
            // is {x, z, glyph, ARGB colour, title}, and MapMarksPayload.pack(x, z) names the mark
            // to edit.
            LocalPlayer p = Minecraft.getInstance().player;
            int x = p.getBlockX(), z = p.getBlockZ();
            Object[][] look = {
                {x + 60, z - 40, 2, 0xFFE39A33, "Дом у пристани"},
                {x - 90, z + 30, 6, 0xFFC8473B, "Обрыв"},
                {x + 20, z + 110, 8, 0xFF4D86D0, "Пещера с алмазами"}};
            for (Object[] m : look) {
                PacketDistributor.sendToServer(new MapMarkerEditPayload(
                        MapMarksPayload.pack((int) m[0], (int) m[1]),
                        (int) m[2], (int) m[3], (String) m[4]));
            }
            wait = 20;
        });
        // The atlas was closed after a3_folded, and reopening it shows the new marks.
        STEPS.add(() -> openAndShot("a4_marks"));
        STEPS.add(() -> {
            if (Minecraft.getInstance().screen instanceof AtlasScreen atlas) {
                atlas.devPanels(true, true);
                atlas.devStroke();
            }
            pending("a4_drawing", 30);
        });
        STEPS.add(() -> {
            if (Minecraft.getInstance().screen instanceof AtlasScreen atlas) {
                atlas.devMenu();
            }
            pending("a5_menu", 20);
        });
        STEPS.add(() -> {
            if (Minecraft.getInstance().screen instanceof AtlasScreen atlas) {
                atlas.devClose();
                atlas.devMarkerEditor();
            }
            pending("a6_marker_window", 20);
        });
        STEPS.add(() -> {
            if (Minecraft.getInstance().screen instanceof AtlasScreen atlas) {
                atlas.devClose();
                atlas.devPortraitEditor();
            }
            pending("a8_settings_window", 20);
        });
        STEPS.add(() -> {
            if (Minecraft.getInstance().screen instanceof AtlasScreen atlas) {
                atlas.devSettingsTab(1);
            }
            pending("a8_settings_panels", 20);
        });
        STEPS.add(DevShot::close);
        // The atlas is reopened with the show command for the zoom series, with a 40-tick delay
        // once it is ready.
        STEPS.add(() -> {
            Minecraft.getInstance().player.connection.sendCommand("continents show");
            pending("a9_world", 40);
            wait = 1;
        });
        // Every zoom in every style: a mountain range for the far zooms, a coast
        // for the close ones.
        for (double zoom : new double[] {0.12, 0.5, 2.0, 8.0}) {
            for (int style : new int[] {0, 1, 2, 3}) {
                STEPS.add(() -> {
                    // The spot is looked up when the step runs, from the cache at that moment. A
                    // null spot leaves the view unchanged, but the shot is still taken.
                    double[] c = zoom >= 2.0 ? zoneSpot(true) : rangeSpot();
                    if (Minecraft.getInstance().screen instanceof AtlasScreen atlas && c != null) {
                        atlas.devStyle(style);
                        atlas.view(c[0], c[1], zoom);
                    }
                    pending("b_z" + zoom + "_s" + style, 20);
                });
            }
        }
        STEPS.add(DevShot::close);
    }

    /** The non-desert peak nearest the world origin. */
    private static @Nullable double[] rangeSpot() {
        // Places the peaks from the cached map's zones, relief and glyphs, then keeps the
        // non-desert peak nearest to x 0, z 0 (not to the player). Returns null when there is no
        // cache or every peak is desert.
        ClientMap.Cache c = ClientMap.cache();
        if (c == null) {
            return null;
        }
        double[] out = null;
        for (Mountains.Peak p : Mountains.place(c.minX(), c.minZ(), c.cells(),
                c.zones(), c.relief(), c.glyphs(), c.id())) {
            if (!p.desert() && (out == null
                    || Math.hypot(p.x(), p.z()) < Math.hypot(out[0], out[1]))) {
                out = new double[] {p.x(), p.z()};
            }
        }
        return out;
    }

    /** With coast: the beach cell nearest the world origin that has water east
     *  of it; otherwise the centre of the reef cells. */
    private static @Nullable double[] zoneSpot(boolean coast) {
        // Loops over interior cells only, from 1 to n - 2, so the east neighbour read at i + 1
        // always exists. A cell's centre is minX + (i + 0.5) * 16; with minX -2048 and i 3 that is
        // -1992.
        ClientMap.Cache c = ClientMap.cache();
        if (c == null) {
            return null;
        }
        int n = c.cells();
        double sx = 0, sz = 0;
        int count = 0;
        double best = Double.POSITIVE_INFINITY;
        double[] out = null;
        for (int j = 1; j < n - 1; j++) {
            for (int i = 1; i < n - 1; i++) {
                // The low four bits index ContinentGenerator.Zone.values(). The 0x40 and 0x80 bits
                // are read separately by toTepui and stormRay.
                int b = c.zones()[j * n + i];
                double x = c.minX() + (i + 0.5) * 16;
                double z = c.minZ() + (j + 0.5) * 16;
                if (!coast) {
                    if (MapGrid.reef(b)) {
                        sx += x;
                        sz += z;
                        count++;
                    }
                } else if (ContinentGenerator.Zone.values()[b & 0xF] == ContinentGenerator.Zone.BEACH
                        && !ContinentGenerator.Zone.values()[c.zones()[j * n + i + 1] & 0xF].isLand()) {
                    // a beach cell with water behind it is a real coast
                    double d = Math.hypot(x, z);
                    if (d < best) {
                        best = d;
                        out = new double[] {x, z};
                    }
                }
            }
        }
        // Coast mode returns the nearest beach, or null if there is none. Reef mode returns the
        // mean of the reef cell centres, or null when there are no reef cells.
        return coast ? out : (count == 0 ? null : new double[] {sx / count, sz / count});
    }

    /** The storm island found on the map: its centre, and along the row east of
     *  it where the reefs, the storm ring and the open sea begin —
     *  {centre x, centre z, reefs x, ring x, open sea x}. */
    @Nullable
    private static double[] stormRay() {
        // Works in cell indices: the rounded mean index of all reef cells is the island's centre
        // cell, and one row is then scanned eastward from it.
        ClientMap.Cache c = ClientMap.cache();
        if (c == null) {
            return null;
        }
        double sx = 0, sz = 0;
        int n = 0;
        for (int j = 0; j < c.cells(); j++) {
            for (int i = 0; i < c.cells(); i++) {
                if (MapGrid.reef(c.zones()[j * c.cells() + i])) {
                    sx += i;
                    sz += j;
                    n++;
                }
            }
        }
        if (n == 0) {
            LOGGER.warn("DEVSHOT no storm island on the map");
            return null;
        }
        // Example: reef cells at i 10, 11 and 13 give sx 34 and n 3, and ci rounds 11.33 to 11.
        int ci = (int) Math.round(sx / n), cj = (int) Math.round(sz / n);
        // The ray runs east from the island centre: reefs, then ring, then seas.
        int reef = -1, ring = -1, out = -1;
        // Each boundary is the first cell that meets its test: the first reef, the first cell with
        // the 0x80 ring bit, then the first cell after the ring with that bit clear, which ends
        // the scan. For reef, reef, ring, ring, sea starting at ci, reef is ci, ring is ci + 2 and
        // out is ci + 4.
        for (int i = ci; i < c.cells(); i++) {
            int b = c.zones()[cj * c.cells() + i];
            if (reef < 0 && MapGrid.reef(b)) {
                reef = i;
            } else if (ring < 0 && (b & 0x80) != 0) {
                ring = i;
            } else if (ring >= 0 && (b & 0x80) == 0) {
                out = i;
                break;
            }
        }
        // Boundary x values are cell west edges (minX + i * 16), while the centre uses the cell
        // middle. A boundary that is never found stays -1 and comes out as minX - 16.
        double z = c.minZ() + (cj + 0.5) * 16;
        double cx = c.minX() + (ci + 0.5) * 16;
        LOGGER.info("DEVSHOT storm island at {} {}: reefs from x {}, ring from {}, open sea from {}",
                Math.round(cx), Math.round(z),
                c.minX() + reef * 16, c.minX() + ring * 16, c.minX() + out * 16);
        return new double[] {cx, z, c.minX() + reef * 16, c.minX() + ring * 16,
                c.minX() + out * 16};
    }

    /** Flies the player to a height above the ground at the point, loading its chunk first. */
    private static void flyAbove(double x, double z, int dy, float yaw, float pitch, int then) {
        // Runs as one server task. The chunk is loaded first so the MOTION_BLOCKING heightmap
        // holds real terrain, and flight is switched on so the player stays at ground + dy after
        // the teleport. The calling step then waits then ticks.
        onServer(p -> {
            ServerLevel level = p.serverLevel();
            level.getChunk((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                    (int) Math.floor(x), (int) Math.floor(z));
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            p.teleportTo(level, x, ground + dy, z, yaw, pitch);
        }, then);
    }

    /** Flies the player to the point. */
    private static void flyTo(double x, double y, double z, float yaw, float pitch,
                              int then) {
        // Teleports to an absolute point with flight switched on first. Unlike flyAbove, it loads
        // no chunk and reads no ground height.
        onServer(p -> {
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            p.teleportTo(p.serverLevel(), x, y, z, yaw, pitch);
        }, then);
    }

    /**
     * The storm island: the approach from the open sea, the storm ring with
     * lightning, the reefs with and without fog, the shore, the island in storm
     * and in clear weather, then the map.
     */
    private static void storm() {
        // A one-element holder: the ray is only known when the third step runs, and the lambdas
        // queued now read it later through ray[0]. Steps that need it skip their moves when it
        // stays null.
        final double[][] ray = new double[1][];
        STEPS.add(() -> {
            // The map is requested and its screen closed before stormRay reads ClientMap.cache()
            // in the step after.
            ClientMap.request();
            wait = 60;
        });
        STEPS.add(DevShot::close);
        STEPS.add(() -> {
            ray[0] = stormRay();
            if (ray[0] != null) {
                // Render distance 12 for the distant views. The first flyTo waits only 5 ticks.
                Minecraft.getInstance().options.renderDistance().set(12);
                // The teleport is repeated once the chunks around have loaded.
                flyTo(ray[0][4] + 90, 66, ray[0][1], 90f, 2f, 5);
                // Pushed to the head so it runs right after this step and holds for 260 ticks
                // before the approach shot.
                STEPS.addFirst(() -> flyTo(ray[0][4] + 90, 66, ray[0][1], 90f, 2f, 260));
            }
        });
        STEPS.add(() -> plainShot("9_storm_approach"));
        // The GUI is turned back on after the approach shot, for the walk toward the reefs and the
        // shot after it.
        STEPS.add(() -> {
            Minecraft.getInstance().options.hideGui = false;
            wait = 1;
        });
        // Westward in 25-block steps, stopping 60 blocks short of the reefs.
        for (int k = 0; k <= 50; k++) {
            final int step = k;
            STEPS.add(() -> {
                if (ray[0] == null) {
                    return;
                }
                double x = ray[0][4] + 60 - 25 * step;
                if (x < ray[0][2] + 60) {
                    return;
                }
                flyTo(x, 66, ray[0][1], 90f, 2f, 12);
            });
        }
        // A non-map shot armed by hand with the GUI still on, counting down every tick.
        STEPS.add(() -> {
            pendingShot = "10_advancement";
            shotDelay = 30;
            shotOfMap = false;
        });
        STEPS.add(() -> {
            if (ray[0] != null) {
                // Halfway between the ring boundary and the open sea.
                flyTo((ray[0][3] + ray[0][4]) / 2, 66, ray[0][1], 90f, 2f, 200);
            }
        });
        STEPS.add(() -> {
            Minecraft mc = Minecraft.getInstance();
            mc.options.hideGui = true;
            // Caret coordinates are relative to the view, so the bolt lands 40 blocks ahead and 8
            // to the right. The short 3-tick delay catches it.
            mc.player.connection.sendCommand("summon minecraft:lightning_bolt ^-8 ^ ^40");
            pendingShot = "11_storm_ring";
            shotDelay = 3;
            shotOfMap = false;
        });
        STEPS.add(() -> {
            if (ray[0] != null) {
                // 45% of the way from the reef boundary to the ring.
                flyTo(ray[0][2] + 0.45 * (ray[0][3] - ray[0][2]), 66, ray[0][1], 90f, 4f, 200);
            }
        });
        STEPS.add(() -> plainShot("12_reefs_fog"));
        STEPS.add(() -> {
            // devClearFog is set for the clear reef view and reset in the next move.
            StormClient.devClearFog = true;
            if (ray[0] != null) {
                // 75% of the way to the ring, 30 blocks south at y 100, looking down at 42
                // degrees.
                flyTo(ray[0][2] + 0.75 * (ray[0][3] - ray[0][2]), 100, ray[0][1] + 30,
                        110f, 42f, 80);
            }
        });
        STEPS.add(() -> plainShot("13_reefs_clear"));
        STEPS.add(() -> {
            StormClient.devClearFog = false;
            if (ray[0] != null) {
                // 30 blocks east of the reef boundary, at sea height.
                flyTo(ray[0][2] + 30, 66, ray[0][1], 90f, 2f, 200);
            }
        });
        STEPS.add(() -> plainShot("13b_shore_landing"));
        // The island itself in storm, then in clear weather.
        STEPS.add(() -> {
            Minecraft.getInstance().player.connection.sendCommand("continents weather storm");
            if (ray[0] != null) {
                // 60 blocks west of the reef boundary, toward the island centre, and 25 above the
                // ground there.
                flyAbove(ray[0][2] - 60, ray[0][1], 25, 90f, 12f, 240);
            }
        });
        STEPS.add(() -> plainShot("13c_island_storm"));
        STEPS.add(() -> {
            Minecraft.getInstance().player.connection.sendCommand("continents weather clear");
            // Gives the weather 200 ticks to change before the clear shot.
            wait = 200;
        });
        STEPS.add(() -> plainShot("13d_island_clear"));
        STEPS.add(() -> {
            // Sets the weather back to automatic, turns the GUI on, and opens the atlas for the
            // map shot.
            Minecraft.getInstance().player.connection.sendCommand("continents weather auto");
            Minecraft.getInstance().options.hideGui = false;
            openAndShot("14_storm_map");
        });
        STEPS.add(DevShot::close);
        STEPS.add(() -> {
            Minecraft.getInstance().player.connection.sendCommand("continents show");
            pending("15_storm_world", 40);
            wait = 1;
        });
        STEPS.add(() -> {
            if (ray[0] != null) {
                // Centres the world atlas on the island's centre at seven times the fitting scale.
                fitView(ray[0][0], ray[0][1], 7);
            }
            pending("16_storm_world_zoom", 20);
        });
        STEPS.add(DevShot::close);
    }

    /**
     * The winter continent: the blizzard over the sea, the coast and the land,
     * the cold stages in survival, a campfire, then a night shot.
     */
    private static void winter() {
        // Holder for winterPoints, read by later steps: {x, sea z, x, coast z, x, land z, land y}.
        // The server task runs after this step returns, 20 ticks pass before the next step reads
        // the result, and there is no retry.
        final double[][] at = new double[1][];
        STEPS.add(() -> onServer(p -> at[0] = winterPoints(p), 20));
        STEPS.add(() -> {
            if (at[0] == null) {
                LOGGER.warn("DEVSHOT no winter continent");
                return;
            }
            Minecraft.getInstance().options.hideGui = true;
            Minecraft.getInstance().options.renderDistance().set(12);
            // Over the blizzard sea at y 70 with yaw 0, which faces south, back toward the
            // continent. The copy at the head teleports again and waits 260 ticks.
            flyTo(at[0][0], 70, at[0][1], 0f, 4f, 5);
            STEPS.addFirst(() -> flyTo(at[0][0], 70, at[0][1], 0f, 4f, 260));
        });
        STEPS.add(() -> plainShot("17_blizzard_sea"));
        STEPS.add(() -> {
            if (at[0] != null) {
                // Moves to the coast point, 68 high.
                flyTo(at[0][2], 68, at[0][3], 0f, 6f, 200);
            }
        });
        STEPS.add(() -> plainShot("18_blizzard_coast"));
        STEPS.add(() -> {
            if (at[0] != null) {
                // Three blocks above the ground at the land point.
                flyTo(at[0][4], at[0][6] + 3, at[0][5], 0f, 8f, 200);
            }
        });
        STEPS.add(() -> plainShot("19_blizzard_land"));
        // On foot in survival with an empty inventory.
        STEPS.add(() -> {
            if (at[0] == null) {
                return;
            }
            // Flight off, survival and an empty inventory, standing one block above the land
            // ground, then 40 ticks.
            onServer(p -> {
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
                p.teleportTo(p.serverLevel(), at[0][4], at[0][6] + 1, at[0][5],
                        0f, 10f);
                p.setGameMode(GameType.SURVIVAL);
                p.getInventory().clearContent();
            }, 40);
        });
        // Cold stages set by command, with the GUI on.
        STEPS.add(() -> {
            Minecraft.getInstance().options.hideGui = false;
            // Sets cold level 70 through the mod command, with the shot 70 ticks later and the GUI
            // on.
            Minecraft.getInstance().player.connection.sendCommand("continents cold @s 70");
            pendingShot = "20_cold_frostbite";
            shotDelay = 70;
            shotOfMap = false;
        });
        STEPS.add(() -> {
            Minecraft.getInstance().player.connection.sendCommand("continents cold @s 160");
            pendingShot = "21_cold_deadly";
            shotDelay = 50;
            shotOfMap = false;
        });
        // A lit campfire two blocks east of the player, for the third cold shot.
        STEPS.add(() -> {
            Minecraft.getInstance().player.connection.sendCommand(
                    "setblock ~2 ~ ~ minecraft:campfire[lit=true]");
            pendingShot = "22_cold_campfire";
            shotDelay = 70;
            shotOfMap = false;
        });
        // 18000 day ticks is midnight. The player goes back to creative for the flight that
        // follows.
        STEPS.add(() -> onServer(p -> {
            p.setGameMode(GameType.CREATIVE);
            p.serverLevel().setDayTime(18000);
        }, 40));
        STEPS.add(() -> {
            if (at[0] != null) {
                flyTo(at[0][0], 70, at[0][1], 0f, 4f, 120);
            }
        });
        STEPS.add(() -> plainShot("23_blizzard_night"));
        // Sets noon again, as the set-up step left it.
        STEPS.add(() -> onServer(p -> p.serverLevel().setDayTime(6000), 5));
    }

    /**
     * The desert continent: from above, the heat stages in survival, cooling at
     * night, then the map and its edges.
     */
    private static void desert() {
        // Same holder pattern as winter, filled by desertPoint: {x, z, ground y, continent x,
        // continent z}.
        final double[][] at = new double[1][];
        // Counts the retries of the wait step below.
        final int[] tries = {0};
        STEPS.add(() -> onServer(p -> at[0] = desertPoint(p), 20));
        // Wait for the server's answer.
        STEPS.add(new Runnable() {
            @Override
            public void run() {
                if (at[0] == null && ++tries[0] < 30) {
                    STEPS.addFirst(this);
                    wait = 20;
                }
            }
        });
        STEPS.add(() -> {
            if (at[0] == null) {
                LOGGER.warn("DEVSHOT no desert continent");
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            mc.options.hideGui = true;
            mc.options.renderDistance().set(12);
            // Two server tasks are queued in order, noon first and then the flight. Each onServer
            // sets wait, so the later call's 5 ticks is what counts.
            onServer(p -> p.serverLevel().setDayTime(6000), 1);
            // Forty blocks above the ground at the point, looking down at 25 degrees. The copy at
            // the head repeats it and waits 300 ticks.
            flyAbove(at[0][0], at[0][1], 40, 0f, 25f, 5);
            STEPS.addFirst(() -> flyAbove(at[0][0], at[0][1], 40, 0f, 25f, 300));
        });
        STEPS.add(() -> plainShot("24_desert_above"));
        STEPS.add(() -> {
            if (at[0] == null) {
                return;
            }
            // On foot in survival with nothing in the inventory, one block above the ground y
            // found by desertPoint, then 60 ticks.
            onServer(p -> {
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
                p.setGameMode(GameType.SURVIVAL);
                p.getInventory().clearContent();
                p.teleportTo(p.serverLevel(), at[0][0], at[0][2] + 1, at[0][1], 0f,
                        5f);
            }, 60);
        });
        // Heat stages: {heat or eye state, shot, delay}.
        for (String[] st : new String[][] {
                {"35", "25_heat_light", "70"},
                {"80", "26_heat_dizzy", "70"},
                {"130", "27_heat_blackout", "60"},
                {"closing", "27_heat_eyes_closing", "0"},
                {"shut", "27_heat_eyes_shut", "0"},
                {"175", "28_heat_deadly", "30"}}) {
            // Each row is {heat level or eye state, shot name, delay}. The two eye-state rows wait
            // on HeatClient instead of sending a command, and their delay column is not used.
            if (st[0].equals("closing") || st[0].equals("shut")) {
                // Waits up to 400 ticks for the eyes to be half closed (0.4 to
                // 0.6) or shut (at least 0.97), then shoots.
                final float want = st[0].equals("shut") ? 0.97f : 0.5f;
                // A per-row counter, so each eye-state wait gets its own 400-tick limit.
                final int[] waited = {0};
                STEPS.add(new Runnable() {
                    @Override
                    public void run() {
                        // Retries every tick while the eyes are outside the wanted state. want 0.5
                        // accepts closedNow between 0.4 and 0.6, and want 0.97 accepts 0.97 and
                        // above. Example: 0.62 with want 0.5 retries, and 0.98 with want 0.97
                        // shoots.
                        float c = HeatClient.closedNow();
                        if ((want < 0.9f ? (c < 0.4f || c > 0.6f) : c < want)
                                && ++waited[0] < 400) {
                            STEPS.addFirst(this);
                            wait = 1;
                            return;
                        }
                        // Saved directly on this tick rather than through pendingShot, with the
                        // GUI state left by the previous heat stage. After 400 tries it shoots
                        // whatever state is shown.
                        shot(st[1]);
                        wait = 10;
                    }
                });
                continue;
            }
            // Sends the heat level through the mod command with the GUI on. The delay is parsed
            // from the row, so "70" means 70 ticks.
            STEPS.add(() -> {
                Minecraft.getInstance().options.hideGui = false;
                Minecraft.getInstance().player.connection
                        .sendCommand("continents heat @s " + st[0]);
                pendingShot = st[1];
                shotDelay = Integer.parseInt(st[2]);
                shotOfMap = false;
            });
        }
        // Midnight for the cooling shot. One tick later the next step arms it with a 60-tick
        // delay.
        STEPS.add(() -> onServer(p -> p.serverLevel().setDayTime(18000), 1));
        STEPS.add(() -> {
            pendingShot = "29_heat_cooling";
            shotDelay = 60;
            shotOfMap = false;
        });
        STEPS.add(() -> onServer(p -> {
            p.setGameMode(GameType.CREATIVE);
            p.serverLevel().setDayTime(6000);
        }, 40));
        // Opens the atlas through the show command for the desert map shots.
        STEPS.add(() -> {
            Minecraft.getInstance().player.connection.sendCommand("continents show");
            pending("30_desert_map", 40);
            wait = 1;
        });
        STEPS.add(() -> {
            if (at[0] != null) {
                // Centres on the continent centre (indices 3 and 4) at three times the fitting
                // scale.
                fitView(at[0][3], at[0][4], 3);
            }
            pending("31_desert_map_zoom", 20);
        });
        STEPS.add(() -> {
            // Centres on x 0, z 0 at 0.8 of the fitting scale, slightly wider than the fit.
            fitView(0, 0, 0.8);
            pending("32_map_edges", 20);
        });
        STEPS.add(DevShot::close);
    }

    /**
     * The sandstorm on the desert continent: the warning, the storm across and
     * into the wind, gust measurements, then a sandstone hut as shelter.
     */
    private static void sandstorm() {
        // Uses the same desert point and waiting step as desert. Here the player stands on the
        // ground in survival, wearing only a leather helmet.
        final double[][] at = new double[1][];
        final int[] tries = {0};
        STEPS.add(() -> onServer(p -> at[0] = desertPoint(p), 20));
        STEPS.add(new Runnable() {
            @Override
            public void run() {
                if (at[0] == null && ++tries[0] < 30) {
                    STEPS.addFirst(this);
                    wait = 20;
                }
            }
        });
        STEPS.add(() -> {
            if (at[0] == null) {
                LOGGER.warn("DEVSHOT no desert continent");
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            mc.options.hideGui = true;
            mc.options.renderDistance().set(12);
            // StormState.windAngle is in radians, and its degree value is used directly as the yaw
            // for the shot across the wind; the shot into the wind adds 90 degrees. The angle is
            // read on the client when the step runs.
            float yaw = (float) Math.toDegrees(StormState.windAngle);
            onServer(p -> {
                p.serverLevel().setDayTime(6000);
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
                p.setGameMode(GameType.SURVIVAL);
                p.getInventory().clearContent();
                p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
                p.teleportTo(p.serverLevel(), at[0][0], at[0][2] + 1, at[0][1], yaw,
                        0f);
            }, 100);
        });
        // command sends the command and sets the wait: 800 ticks in the warning phase, then 300 in
        // the storm.
        STEPS.add(() -> command("continents weather desert warn", 800));
        STEPS.add(() -> plainShot("33_sand_warning"));
        STEPS.add(() -> command("continents weather desert storm", 300));
        STEPS.add(() -> plainShot("34_sandstorm_across"));
        STEPS.add(() -> {
            float yaw = (float) Math.toDegrees(StormState.windAngle) + 90f;
            onServer(p -> p.teleportTo(p.serverLevel(), p.getX(), p.getY(),
                    p.getZ(), yaw, 0f), 40);
        });
        STEPS.add(() -> plainShot("35_sandstorm_into_wind"));
        // Measured pushes: standing with a 5-block wind command, then jumping with a 3-block one,
        // then up to 900 ticks for a natural gust.
        measureGust("standing, 5 blocks", "continents wind @s 5", false);
        measureGust("in a jump, 3 blocks", "continents wind @s 3", true);
        waitForGust("a natural sandstorm gust", 900);
        // A hollow sandstone hut with a torch.
        STEPS.add(() -> command("fill ~-2 ~-1 ~-2 ~2 ~3 ~2 minecraft:sandstone hollow", 5));
        STEPS.add(() -> command("setblock ~1 ~ ~1 minecraft:torch", 100));
        STEPS.add(() -> plainShot("36_sandstorm_shelter"));
        // Counts the gusts that start over 500 ticks inside the hut, before the weather goes back
        // to automatic.
        countGusts("in the hut", 500);
        STEPS.add(() -> command("continents weather desert auto", 5));
        STEPS.add(() -> onServer(p -> p.setGameMode(GameType.CREATIVE), 20));
    }

    /**
     * Wind at the winter continent: a boat on the icy sea in leather armour,
     * then the land in its blizzard and in its calm.
     */
    private static void wind() {
        // Uses the same winterPoints holder as winter, without waiting or retrying. It is read 20
        // ticks after the server task is queued.
        final double[][] at = new double[1][];
        STEPS.add(() -> onServer(p -> at[0] = winterPoints(p), 20));
        STEPS.add(() -> {
            if (at[0] == null) {
                LOGGER.warn("DEVSHOT no winter continent");
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            mc.options.hideGui = true;
            mc.options.renderDistance().set(12);
            float yaw = (float) Math.toDegrees(StormState.windAngle);
            onServer(p -> {
                ServerLevel level = p.serverLevel();
                level.setDayTime(6000);
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
                p.setGameMode(GameType.SURVIVAL);
                p.getInventory().clearContent();
                // Full leather armour, chosen per slot by the nested conditional.
                for (EquipmentSlot slot : new EquipmentSlot[] {
                        EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                        EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                    p.setItemSlot(slot, new ItemStack(slot == EquipmentSlot.HEAD
                            ? Items.LEATHER_HELMET
                            : slot == EquipmentSlot.CHEST ? Items.LEATHER_CHESTPLATE
                            : slot == EquipmentSlot.LEGS ? Items.LEATHER_LEGGINGS
                            : Items.LEATHER_BOOTS));
                }
                // The sea chunk is loaded before the teleport to one block above sea level at the
                // sea point.
                level.getChunk((int) Math.floor(at[0][0]) >> 4,
                        (int) Math.floor(at[0][1]) >> 4);
                p.teleportTo(level, at[0][0], level.getSeaLevel() + 1, at[0][1],
                        yaw, 5f);
                // Creates a boat at sea level under the player. startRiding with force true mounts
                // it at once. If create returns null, the player is left without a boat.
                Boat boat = EntityType.BOAT.create(level);
                if (boat != null) {
                    boat.moveTo(at[0][0], level.getSeaLevel(), at[0][1], yaw, 0f);
                    level.addFreshEntity(boat);
                    p.startRiding(boat, true);
                }
            }, 200);
        });
        STEPS.add(() -> plainShot("37_icy_sea_boat"));
        // While riding, mover() returns the boat, so the measurement tracks the boat.
        measureGust("a boat on the icy sea, 3 blocks", "continents wind @s 3", false);
        waitForGust("a natural icy sea gust", 900);
        // Off the boat and onto open ground on the continent, in its blizzard.
        STEPS.add(() -> {
            if (at[0] == null) {
                return;
            }
            Minecraft.getInstance().player.connection
                    .sendCommand("continents weather winter storm");
            onServer(p -> {
                // The boat is taken before stopRiding and discarded afterwards, so it does not
                // stay behind.
                Entity boat = p.getVehicle();
                p.stopRiding();
                if (boat != null) {
                    boat.discard();
                }
                // Moves to open ground near the land point, with no leaves above and no fluid
                // underfoot, keeping the current yaw.
                double[] open = openGround(p.serverLevel(), at[0][4], at[0][5]);
                p.teleportTo(p.serverLevel(), open[0], open[1], open[2],
                        p.getYRot(), 0f);
            }, 300);
        });
        STEPS.add(() -> plainShot("38_continent_blizzard"));
        measureGust("on the continent in its blizzard, 2 blocks", "continents wind @s 2", false);
        // Clear winter weather for 400 ticks, the calm shot, then gusts counted over 400 ticks.
        STEPS.add(() -> command("continents weather winter clear", 400));
        STEPS.add(() -> plainShot("39_continent_calm"));
        countGusts("the continent in its calm", 400);
        STEPS.add(() -> command("continents weather winter auto", 5));
        STEPS.add(() -> onServer(p -> p.setGameMode(GameType.CREATIVE), 20));
    }

    /** The nearest spot in rings of up to 40 blocks with no leaves on top and no
     *  fluid underfoot; the point itself when there is none. */
    private static double[] openGround(ServerLevel level, double x, double z) {
        // Searches rings every 2 blocks out to 40, each with max(1, 3r) samples spread evenly
        // around it: r 0 tests the point itself once, and r 10 tests 30 points 12 degrees apart.
        // The first match wins, so nearer rings take priority.
        for (int r = 0; r <= 40; r += 2) {
            for (int k = 0; k < Math.max(1, r * 3); k++) {
                double a = Math.TAU * k / Math.max(1, r * 3);
                int bx = (int) Math.floor(x + r * Math.cos(a));
                int bz = (int) Math.floor(z + r * Math.sin(a));
                // Loads the chunk so both heightmaps and the fluid check read real terrain.
                level.getChunk(bx >> 4, bz >> 4);
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
                // Equal MOTION_BLOCKING and MOTION_BLOCKING_NO_LEAVES heights mean there are no
                // leaves on top. top - 1 is the surface block, which must hold no fluid. The
                // result is the block centre at height top, where the player stands.
                if (top == level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz)
                        && level.getFluidState(new BlockPos(bx, top - 1, bz)).isEmpty()) {
                    return new double[] {bx + 0.5, top, bz + 0.5};
                }
            }
        }
        // The fallback is not centred: it is the given point at its MOTION_BLOCKING height,
        // whatever lies there.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(x), (int) Math.floor(z));
        return new double[] {x, y, z};
    }

    /** Vanilla thunder with particle rain off, then our calm and blizzard with
     *  it on. */
    private static void particleRainSnow() {
        // Unlike desert, the retry step asks winterPoints again each time, so a server task that
        // found nothing gets another chance. There are at most 29 retries, 20 ticks apart.
        final double[][] at = new double[1][];
        final int[] tries = {0};
        STEPS.add(() -> onServer(p -> at[0] = winterPoints(p), 20));
        STEPS.add(new Runnable() {
            @Override
            public void run() {
                if (at[0] == null && ++tries[0] < 30) {
                    STEPS.addFirst(this);
                    onServer(p -> at[0] = winterPoints(p), 20);
                }
            }
        });
        STEPS.add(() -> {
            if (at[0] == null) {
                LOGGER.warn("DEVSHOT no winter continent");
                return;
            }
            Minecraft.getInstance().options.renderDistance().set(12);
            onServer(p -> {
                p.serverLevel().setDayTime(6000);
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
                // On open ground near the land point at noon with flight off, then 200 ticks.
                double[] open = openGround(p.serverLevel(), at[0][4], at[0][5]);
                p.teleportTo(p.serverLevel(), open[0], open[1], open[2], 0f, 0f);
            }, 200);
        });
        STEPS.add(() -> {
            // The client option is switched off for vanilla thunder, then back on for the mod's
            // own weather. Each command sets a 300-tick wait.
            ClientConfig.PARTICLE_RAIN.set(false);
            command("weather thunder", 300);
        });
        STEPS.add(() -> plainShot("40_pr_vanilla_thunder"));
        STEPS.add(() -> {
            ClientConfig.PARTICLE_RAIN.set(true);
            // Vanilla weather is cleared first, then the winter weather is set to clear.
            Minecraft.getInstance().player.connection.sendCommand("weather clear");
            command("continents weather winter clear", 300);
        });
        STEPS.add(() -> plainShot("41_pr_our_calm"));
        STEPS.add(() -> command("continents weather winter storm", 300));
        STEPS.add(() -> plainShot("42_pr_our_blizzard"));
        STEPS.add(() -> command("continents weather winter auto", 5));
    }

    /** Teleports next to a Sable test raft, facing it; only waits when the raft
     *  is not there. */
    private static void toRaft(int i, int then) {
        // When SableDevCheck.at returns null, only the wait is set, so the shot steps still run.
        double[] at = SableDevCheck.at(i);
        if (at == null) {
            wait = then;
            return;
        }
        // Locale.ROOT keeps a dot as the decimal mark, so the command parses. Example: a raft at
        // 100, 70, -50 sends "tp @s 110.0 74.0 -40.0 facing 100.0 70.0 -50.0", which is 10 blocks
        // east, 10 south and 4 up, looking at the raft.
        command(String.format(java.util.Locale.ROOT,
                "tp @s %.1f %.1f %.1f facing %.1f %.1f %.1f",
                at[0] + 10, at[1] + 4, at[2] + 10, at[0], at[1], at[2]), then);
    }

    /** The imported island: shots at places inside it and along its seam, then
     *  checks of what the import left behind and of the ground around it. */
    private static void imported() {
        // Logs which slot is imported and its spawn, or none. Later steps each skip their work
        // when no island is active.
        STEPS.add(() -> onServer(p -> {
            ImportedIsland.Active island = ImportedIsland.active();
            LOGGER.info("DEVSHOT import {}", island == null ? "none"
                    : island.slot() + " spawn " + island.spawn());
        }, 5));
        // Map coordinates of the imported map.
        toImported("i1_lobby", true, -380, 316, 216, 180, 15f);
        // Map-coordinate shots go through island.fromMap. The relative ones add x to the slot's
        // west edge and z to its middle, and take y as it is.
        toImported("i2_hub_west", true, -519, 105, -160, 180, 30f);
        toImported("i3_city", true, 2854, 130, 380, 180, 35f);
        toImported("i4_hub_east", true, 1495, 105, -1030, 180, 30f);
        // Relative to the slot's west edge and middle: the seam from above and below.
        toImported("i5_seam", false, -40, 90, 0, -90, 30f);
        toImported("i6_seam_under", false, -24, 50, 0, -90, 8f);
        toImported("i7_seam_south", false, 600, 75, 2206, 180, 25f);
        toImported("i8_spawn", true, -536, 90, -200, 180, 25f);
        toImported("i9_seam_under_wide", false, -40, 54, 300, -60, 18f);
        // Both checks are queued after the last shot and only write to the log.
        importCheck();
        importFloor();
    }

    /** Logs the solid blocks, other than deepslate and mud, left in boxes of the
     *  imported map. */
    private static void importCheck() {
        // Only x and z go through fromMap (with y 0); the box's y range is used unchanged as world
        // height. Each column's chunk is fetched once and its block states are read from it.
        STEPS.add(() -> onServer(p -> {
            ImportedIsland.Active island = ImportedIsland.active();
            if (island == null) {
                return;
            }
            // {min x, min y, min z, max x, max y, max z} in map coordinates
            int[][] boxes = {
                    {-392, 290, 198, -368, 319, 230},
                    {-604, -63, -237, -529, -38, -206},
                    {1466, 43, -1095, 1526, 86, -1078},
                    {2788, 43, 176, 2805, 86, 236},
                    {-2418, 43, -81, -2358, 86, -64},
                    {-567, 43, -228, -507, 86, -211}};
            String[] names = {"lobby", "dev room", "boat east", "boat east_far",
                    "boat west_far", "boat west (cliffs around)"};
            for (int i = 0; i < boxes.length; i++) {
                int[] b = boxes[i];
                // The TreeMap keeps the block names sorted in the log line.
                Map<String, Integer> left = new java.util.TreeMap<>();
                for (int x = b[0]; x <= b[3]; x++) {
                    for (int z = b[2]; z <= b[5]; z++) {
                        BlockPos w = island.fromMap(x, 0, z);
                        var chunk = p.serverLevel().getChunk(w.getX() >> 4, w.getZ() >> 4);
                        for (int y = b[1]; y <= b[4]; y++) {
                            BlockState st = chunk.getBlockState(
                                    new BlockPos(w.getX(), y, w.getZ()));
                            // Counts blocks that are not air, not fluid, not deepslate and not
                            // mud, keyed by registry path.
                            if (!st.isAir() && st.getFluidState().isEmpty()
                                    && !st.is(Blocks.DEEPSLATE) && !st.is(Blocks.MUD)) {
                                left.merge(BuiltInRegistries.BLOCK.getKey(st.getBlock())
                                        .getPath(), 1, Integer::sum);
                            }
                        }
                    }
                }
                LOGGER.info("DEVSHOT import left in {}: {}", names[i], left);
            }
        }, 200));
    }

    /**
     * The atlas over the imported island in every style, once over the whole
     * island and once closer.
     */
    private static void importMap() {
        // Opens the atlas with the show command for the island shots.
        STEPS.add(() -> {
            Minecraft.getInstance().player.connection.sendCommand("continents show");
            pending("k2_atlas_world", 40);
            wait = 1;
        });
        // Eight shots, each style at two zooms. Zoom 0.2 is centred on the slot, and 0.7 is at 30%
        // of its width and 45% of its depth from its north-west corner. Names read like
        // k3_atlas_style2_close.
        for (int style : new int[] {0, 1, 2, 3}) {
            for (double zoom : new double[] {0.2, 0.7}) {
            STEPS.add(() -> {
                ImportedIsland.Active island = ImportedIsland.active();
                if (Minecraft.getInstance().screen instanceof AtlasScreen s && island != null) {
                    s.devStyle(style);
                    s.view(zoom < 0.5 ? island.slot().centerX()
                                    : island.slot().minX() + island.slot().width() * 0.3,
                           zoom < 0.5 ? island.slot().centerZ()
                                    : island.slot().minZ() + island.slot().depth() * 0.45,
                            zoom);
                }
                pending("k3_atlas_style" + style + "_"
                                + (zoom < 0.5 ? "island" : "close"), 40);
            });
            }
        }
        STEPS.add(DevShot::close);
    }

    /** Logs the ocean floor height across each side of the import slot, at five
     *  points per side: 8 blocks inside, then 0 to 96 blocks outside, with the
     *  worst step within the first 32 blocks, and the import's own counts. */
    private static void importFloor() {
        // Samples the OCEAN_FLOOR height across each slot side at five points spaced at sixths of
        // the side's length. Integer division means a 1200-block side gives points 200, 400, 600,
        // 800 and 1000 from its start.
        STEPS.add(() -> onServer(p -> {
            ImportedIsland.Active island = ImportedIsland.active();
            if (island == null) {
                return;
            }
            ServerLevel level = p.serverLevel();
            ImportSlot slot = island.slot();
            String[] sides = {"west", "east", "north", "south"};
            int worst = 0;
            for (int side = 0; side < 4; side++) {
                StringBuilder line = new StringBuilder();
                for (int k = 1; k <= 5; k++) {
                    int along = side < 2 ? slot.minZ() + slot.depth() * k / 6
                            : slot.minX() + slot.width() * k / 6;
                    line.append(" |");
                    int inside = 0;
                    // d runs -8, 0, 8, 16, 24, 32, 64, 96: steps of 8 below 32, then steps of 32.
                    // A negative d is inside the slot.
                    for (int d = -8; d <= 96; d += d < 32 ? 8 : 32) {
                        int x, z;
                        switch (side) {
                            // minX - 1 - d and minZ - 1 - d put d 0 on the first column outside
                            // the west and north edges. maxX + d and maxZ + d put d 0 on maxX or
                            // maxZ itself.
                            case 0 -> { x = slot.minX() - 1 - d; z = along; }
                            case 1 -> { x = slot.maxX() + d; z = along; }
                            case 2 -> { x = along; z = slot.minZ() - 1 - d; }
                            default -> { x = along; z = slot.maxZ() + d; }
                        }
                        // The height at d -8 is the inside reference. Every height from d 0 to 32
                        // is compared with it, and the largest difference over all sides is the
                        // worst step.
                        int h = floor(level, x, z);
                        if (d < 0) {
                            inside = h;
                        } else if (d <= 32) {
                            worst = Math.max(worst, Math.abs(h - inside));
                        }
                        line.append(' ').append(h);
                        // The block names at d -8 and 0 are appended in brackets, read at the
                        // height the heightmap returned.
                        if (d == -8 || d == 0) {
                            line.append('(').append(BuiltInRegistries.BLOCK
                                    .getKey(level.getBlockState(new BlockPos(x, h, z))
                                            .getBlock()).getPath()).append(')');
                        }
                    }
                }
                LOGGER.info("DEVSHOT import seam {} (inside -8, outside 0 8 16 24 32 64 96):{}",
                        sides[side], line);
            }
            LOGGER.info("DEVSHOT import seam worst step over the first 32 blocks outside: {}", worst);
            LOGGER.info("DEVSHOT import chunks copied {} flat {} failed {}, command blocks walled up {}, blocks cut out {}",
                    island.copiedChunks(), island.flatChunks(), island.failedChunks(),
                    island.removedCommandBlocks(), island.cutBlocks());
        }, 5));
    }

    /**
     * x & 15 and z & 15 give the column inside the chunk fetched by x >> 4 and z >> 4. Example: x
     * -17 is in chunk -2, at local column 15.
     */
    private static int floor(ServerLevel level, int x, int z) {
        return level.getChunk(x >> 4, z >> 4)
                .getHeight(Heightmap.Types.OCEAN_FLOOR, x & 15, z & 15);
    }

    /** A shot at map coordinates of the imported island, or at coordinates
     *  relative to the slot's west edge and middle. */
    private static void toImported(String name, boolean map, int x, int y, int z,
                                   float yaw, float pitch) {
        // One lambda is run twice: a 3-tick teleport, flight switched on, then the same teleport
        // again with 400 ticks before the shot. Each run adds 12000 ticks of night vision, neither
        // ambient nor visible.
        PlayerAction go = p -> {
            ImportedIsland.Active island = ImportedIsland.active();
            if (island == null) {
                return;
            }
            // In relative mode, the slot's centre z is cast to int before z is added.
            BlockPos at = map ? island.fromMap(x, y, z)
                    : new BlockPos(island.slot().minX() + x, y,
                    (int) island.slot().centerZ() + z);
            // Empty relative set: absolute position and rotation.
            p.teleportTo(p.serverLevel(), at.getX() + 0.5, at.getY(),
                    at.getZ() + 0.5, Set.of(), yaw, pitch);
            p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 12000, 0,
                    false, false));
        };
        STEPS.add(() -> onServer(go, 3));
        STEPS.add(() -> onServer(p -> {
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
        }, 3));
        STEPS.add(() -> onServer(go, 400));
        STEPS.add(() -> plainShot(name));
    }

    /**
     * Moon zones of the imported island at night: a shot per zone with the
     * Enhanced Celestials event seen by the client and the server, the monsters
     * in the red zone, and a wheat harvest in two zones.
     */
    private static void moons() {
        // Night at 15000 day ticks, with 12000 ticks of clear weather, before the zone shots.
        STEPS.add(() -> onServer(p -> {
            p.serverLevel().setDayTime(15_000);
            p.serverLevel().setWeatherParameters(12_000, 0, false, false);
        }, 5));
        String[] names = {"m0_outside", "m1_green", "m2_red", "m3_wheat", "m4_white"};
        // Index k is both the zone number for toMoonZone and the index into names. Zone 0 is the
        // world spawn, outside the island.
        for (int k = 0; k < names.length; k++) {
            int zone = k;
            // 25 blocks above the ground with a pitch of -35, which looks upward. The teleport is
            // repeated after flight is switched on, then 300 ticks pass.
            STEPS.add(() -> onServer(p -> toMoonZone(p, zone, 25, -35f), 3));
            STEPS.add(() -> onServer(p -> {
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
            }, 3));
            STEPS.add(() -> onServer(p -> toMoonZone(p, zone, 25, -35f), 300));
            STEPS.add(() -> {
                Minecraft mc = Minecraft.getInstance();
                LOGGER.info("DEVSHOT moon {}: client sees {}", names[zone], ecEvent(mc.level));
                // The server's event with the player's place entered, then without.
                onServer(p -> {
                    // enter sets the player's place for IslandMoons before the read, and finally
                    // makes sure leave runs even if the log call throws. The second log line shows
                    // the event with no place set.
                    IslandMoons.enter(p.blockPosition());
                    try {
                        LOGGER.info("DEVSHOT moon {}: server at {} zone {} event {}",
                                names[zone], p.blockPosition().toShortString(),
                                IslandMoons.zoneAt(p.serverLevel(), p.getBlockX(),
                                        p.getBlockZ()), ecEvent(p.serverLevel()));
                    } finally {
                        IslandMoons.leave();
                    }
                    LOGGER.info("DEVSHOT moon {}: server without a place {}",
                            names[zone], ecEvent(p.serverLevel()));
                }, 5);
            });
            STEPS.add(() -> plainShot(names[zone]));
        }
        // On the ground in the red zone for a while, then count the monsters
        // around and which of them have the island moon health boost.
        STEPS.add(() -> onServer(p -> {
            // One block above the ground in the red zone with flight off, then 1200 ticks before
            // the monsters are counted.
            toMoonZone(p, 2, 1, -10f);
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }, 1200));
        STEPS.add(() -> onServer(p -> {
            java.util.Map<String, String> seen = new java.util.TreeMap<>();
            int stronger = 0, all = 0;
            // Covers every entity implementing Enemy within 128 blocks of the player's box. Those
            // whose MAX_HEALTH carries the island_moon modifier count as stronger. Each type maps
            // to entries like "+30 -20", where the sign marks the boost and the number is the max
            // health.
            for (Entity e : p.serverLevel().getEntities(
                    p, p.getBoundingBox().inflate(128.0),
                    e -> e instanceof net.minecraft.world.entity.monster.Enemy)) {
                LivingEntity mob = (LivingEntity) e;
                AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
                boolean boosted = health != null
                        && health.hasModifier(ModRegistries.id("island_moon"));
                all++;
                stronger += boosted ? 1 : 0;
                seen.merge(EntityType.getKey(e.getType()).getPath(),
                        (boosted ? "+" : "-") + (int) mob.getMaxHealth(),
                        (a, b) -> a + " " + b);
            }
            LOGGER.info("DEVSHOT moon monsters in the red zone: {} of {} stronger: {}",
                    stronger, all, seen);
        }, 5));
        STEPS.add(() -> plainShot("m5_red_ground"));
        // Ten ripe wheat broken in the wheat and the green zone, drops counted.
        for (int zone : new int[] {3, 1}) {
            STEPS.add(() -> onServer(p -> toMoonZone(p, zone, 1, 30f), 100));
            STEPS.add(() -> onServer(p -> {
                ServerLevel level = p.serverLevel();
                BlockPos at = p.blockPosition().offset(2, 0, 0);
                java.util.Map<String, Integer> drops = new java.util.TreeMap<>();
                // Ten wheat blocks in a row along z, two blocks east of the player, each on
                // farmland at age 7 and broken with drops. Flag 3 updates neighbours and sends the
                // change to clients.
                for (int i = 0; i < 10; i++) {
                    BlockPos pos = at.offset(0, 0, i);
                    level.setBlock(pos.below(), Blocks.FARMLAND.defaultBlockState(), 3);
                    level.setBlock(pos, Blocks.WHEAT.defaultBlockState()
                            .setValue(CropBlock.AGE, 7), 3);
                    level.destroyBlock(pos, true);
                }
                // The box is at's block inflated by 4, 4 and 14, so it covers all ten positions
                // along z. Counted items are discarded, so they are not counted again.
                for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                        new AABB(at).inflate(4, 4, 14))) {
                    drops.merge(BuiltInRegistries.ITEM.getKey(
                            item.getItem().getItem()).getPath(),
                            item.getItem().getCount(), Integer::sum);
                    item.discard();
                }
                LOGGER.info("DEVSHOT moon harvest in zone {} ({}): 10 ripe wheat dropped {}",
                        zone, IslandMoons.zoneAt(level, at.getX(), at.getZ()), drops);
            }, 40));
        }
    }

    /**
     * Teleports above the ground at a point in the given zone, facing east (yaw -90) with no
     * relative flags.
     */
    private static void toMoonZone(ServerPlayer p, int zone, int above,
                                   float pitch) {
        ImportedIsland.Active island = ImportedIsland.active();
        final double x, z;
        // Zone 0, or no active island, falls back to the world spawn.
        if (zone == 0 || island == null) {
            // Outside: the world spawn.
            BlockPos s = p.serverLevel().getSharedSpawnPos();
            x = s.getX();
            z = s.getZ();
        } else {
            // Zones 1 to 4 match by the event path at the same index. Index 0 is never looked up,
            // because zone 0 takes the branch above.
            String[] events = {"", "island_green_moon", "island_blood_moon",
                    "island_harvest_moon", "island_super_moon"};
            // Sample the slot every 48 blocks and stand at the sample of the
            // zone nearest to the centroid of its samples.
            java.util.List<double[]> in = new java.util.ArrayList<>();
            double sx = 0, sz = 0;
            // Samples the slot every 48 blocks, keeps the samples in the zone, then picks the kept
            // sample nearest to their centroid. The centroid itself may fall outside the zone, but
            // the chosen point is always a sample inside it.
            for (int bx = island.slot().minX(); bx < island.slot().maxX(); bx += 48) {
                for (int bz = island.slot().minZ(); bz < island.slot().maxZ(); bz += 48) {
                    IslandMoons.Zone m = island.moonZone(bx, bz);
                    if (m != null && m.event().getPath().equals(events[zone])) {
                        in.add(new double[] {bx, bz});
                        sx += bx;
                        sz += bz;
                    }
                }
            }
            // When the zone has no sample, this logs a warning and returns without moving the
            // player.
            if (in.isEmpty()) {
                LOGGER.warn("DEVSHOT moon zone {} not found", zone);
                return;
            }
            double cx = sx / in.size(), cz = sz / in.size();
            double[] best = in.get(0);
            for (double[] q : in) {
                if (Math.hypot(q[0] - cx, q[1] - cz) < Math.hypot(best[0] - cx, best[1] - cz)) {
                    best = q;
                }
            }
            x = best[0] + 0.5;
            z = best[1] + 0.5;
        }
        // Loads the chunk so MOTION_BLOCKING gives the real terrain height, and the player is
        // placed above blocks above it.
        p.serverLevel().getChunk((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
        double at = p.serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(x), (int) Math.floor(z)) + above;
        p.teleportTo(p.serverLevel(), x, at, z, Set.of(), -90f, pitch);
    }

    /** The current Enhanced Celestials lunar event of the level, read by reflection. */
    private static String ecEvent(@Nullable net.minecraft.world.level.Level level) {
        // The class is looked up by name on every call, so when the mod is absent only a message
        // comes back. The static lunarForecastWorldData(Level) returns an Optional, and when it
        // holds data the current holder's registry key location is returned, or ? when the holder
        // has no key.
        try {
            Class<?> ec = Class.forName("dev.corgitaco.enhancedcelestials.EnhancedCelestials");
            Object data = ((java.util.Optional<?>) ec.getMethod("lunarForecastWorldData",
                    net.minecraft.world.level.Level.class).invoke(null, level)).orElse(null);
            if (data == null) {
                return "no EC data";
            }
            Object holder = data.getClass().getMethod("currentLunarEventHolder").invoke(data);
            return ((net.minecraft.core.Holder<?>) holder).unwrapKey()
                    .map(k -> k.location().toString()).orElse("?");
        } catch (ReflectiveOperationException | LinkageError e) {
            // LinkageError also covers classes that are found but fail to load or link.
            return "no EC (" + e + ")";
        }
    }

    /**
     * Protection checks on the imported island and outside it: breaking,
     * placing, opening a chest, an explosion, a fire and right clicks.
     */
    private static void guard() {
        // The checks run in the wheat zone (3) and then at the world spawn (zone 0), each 200
        // ticks after the move.
        STEPS.add(() -> onServer(p -> toMoonZone(p, 3, 1, 30f), 200));
        STEPS.add(() -> onServer(p -> guardChecks(p, "island"), 100));
        // The fire lit by the island check, five seconds later.
        STEPS.add(() -> onServer(p -> {
            // Runs 100 ticks, five seconds at 20 ticks a second, after guardChecks. It counts
            // fire-tagged blocks in the 5 x 4 x 5 box around guardFire and reads the block below
            // it.
            ServerLevel level = p.serverLevel();
            int burning = 0;
            for (BlockPos pos : BlockPos.betweenClosed(
                    guardFire.offset(-2, -1, -2), guardFire.offset(2, 2, 2))) {
                if (level.getBlockState(pos).is(BlockTags.FIRE)) {
                    burning++;
                }
            }
            LOGGER.info("DEVSHOT guard island fire: after 5 s {} fire blocks, planks under it {}",
                    burning, level.getBlockState(guardFire.below()).getBlock());
        }, 5));
        STEPS.add(() -> onServer(p -> toMoonZone(p, 0, 1, 30f), 200));
        STEPS.add(() -> onServer(p -> guardChecks(p, "outside"), 100));
    }

    /** Where the last guard check lit its fire. */
    private static BlockPos guardFire = BlockPos.ZERO;

    /** Rank prefix and status per player shown in the tab list by the test listener. */
    private static final java.util.Map<java.util.UUID, String[]> DEV_PREFIX =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Set once, so the NameFormat listener is registered a single time however often ranks runs.
     */
    private static boolean rankListener;

    /**
     * Tab list ranks: the player and five made-up players, each with a rank
     * prefix, a dimension and a status, then the tab list shot.
     */
    private static void ranks() {
        // The listener formats a tab name only for UUIDs found in DEV_PREFIX, from {prefix,
        // status}. A status containing away or downed sets the matching icons next to the
        // dimension.
        STEPS.add(() -> onServer(p -> {
            if (!rankListener) {
                rankListener = true;
                NeoForge.EVENT_BUS.addListener((PlayerEvent.NameFormat e) -> {
                    String[] state = DEV_PREFIX.get(e.getEntity().getUUID());
                    if (state != null) {
                        e.setDisplayName(TabNames.name(state[0],
                                Component.literal(e.getEntity().getGameProfile().getName()),
                                TabNames.icons(e.getEntity().level().dimension(),
                                        state[1].contains("away"), state[1].contains("downed"))));
                    }
                });
            }
            // The player's own entry gets the default prefix and an empty status.
            // refreshTabListName makes the name be formatted again.
            DEV_PREFIX.put(p.getUUID(), new String[] {Ranks.defaultPrefix("default"), ""});
            p.refreshTabListName();
            // The made-up players exist only in the info packet sent to this player.
            FakePlayer fake = FakePlayerFactory.getMinecraft(p.serverLevel());
            // The listed players are ServerPlayer objects that are never added to the player list,
            // and each borrows the fake player's connection.
            java.util.List<ServerPlayer> others = new java.util.ArrayList<>();
            // {name, rank, dimension, status}
            String[][] who = {
                    {"Kapitan", "admin", "overworld", ""},
                    {"Bocman", "moderator", "nether", "away"},
                    {"Strannik", "pioneer", "end", ""},
                    {"Mecenat", "sponsor", "overworld", "downed"},
                    {"Tihon", "default", "overworld", "away"}};
            for (String[] w : who) {
                // Name-based UUIDs keep each entry's id the same across runs. The id is also the
                // DEV_PREFIX key.
                java.util.UUID id = java.util.UUID.nameUUIDFromBytes(
                        ("devshot rank " + w[0]).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                // The dimension string picks the player's level. Anything other than nether or end
                // gives the overworld.
                ServerPlayer other = new ServerPlayer(p.server, p.server.getLevel(switch (w[2]) {
                    case "nether" -> Level.NETHER;
                    case "end" -> Level.END;
                    default -> Level.OVERWORLD;
                }),
                        new GameProfile(id, w[0]), ClientInformation.createDefault());
                other.connection = fake.connection;
                DEV_PREFIX.put(id, new String[] {Ranks.defaultPrefix(w[1]), w[3]});
                others.add(other);
            }
            // Sent only to this player's connection. The entries are added and listed, with
            // display names, game modes and latency, so they appear in its tab list.
            p.connection.send(new ClientboundPlayerInfoUpdatePacket(java.util.EnumSet.of(
                    ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY), others));
        }, 60));
        // Logs each listed entry's tab name as the client received it, then holds the player list
        // key so the tab list is on screen. The key is released in the next step, which only runs
        // after the shot is saved.
        STEPS.add(() -> {
            Minecraft mc = Minecraft.getInstance();
            for (PlayerInfo info : mc.getConnection().getListedOnlinePlayers()) {
                LOGGER.info("DEVSHOT ranks {}: tab name {}", info.getProfile().getName(),
                        info.getTabListDisplayName() == null ? "(none)"
                                : info.getTabListDisplayName().getString());
            }
            mc.options.keyPlayerList.setDown(true);
            guiShot("7_tab");
        });
        STEPS.add(() -> {
            Minecraft.getInstance().options.keyPlayerList.setDown(false);
            wait = 5;
        });
    }

    /** Moon light at night with wool and a sword in hand: first and third
     *  person in the red zone, third person outside, with the light map sample
     *  logged. */
    private static void moonlight() {
        // Night with clear weather, white wool in the main hand and an iron sword in the off hand.
        STEPS.add(() -> onServer(p -> {
            p.serverLevel().setDayTime(15_000);
            p.serverLevel().setWeatherParameters(12_000, 0, false, false);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHITE_WOOL));
            p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.IRON_SWORD));
        }, 5));
        // {zone, shot, camera}
        String[][] shots = {
                {"2", "ml1_hand", "first"},
                {"2", "ml2_back", "back"},
                {"0", "ml3_outside", "back"},
        };
        // Each row is {zone, shot, camera}. "first" means first person; anything else means third
        // person from behind.
        for (String[] shot : shots) {
            int zone = Integer.parseInt(shot[0]);
            // One block above the ground with pitch 20 and flight off, then 300 ticks.
            STEPS.add(() -> onServer(p -> {
                toMoonZone(p, zone, 1, 20f);
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
            }, 300));
            STEPS.add(() -> {
                Minecraft mc = Minecraft.getInstance();
                mc.options.setCameraType(shot[2].equals("first")
                        ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK);
                // MoonLight.sample() gives two packed values, printed as eight hex digits each, or
                // null, which is logged as no split.
                int[] s = MoonLight.sample();
                LOGGER.info("DEVSHOT moonlight {}: zone event {}, light map full sky: terrain {} rest {}",
                        shot[1], ecEvent(mc.level),
                        s == null ? "(no split)" : String.format("%08X", s[0]),
                        s == null ? "-" : String.format("%08X", s[1]));
                guiShot(shot[1]);
            });
        }
        // Puts the camera back in first person for later parts.
        STEPS.add(() -> {
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
            wait = 5;
        });
    }

    /** Explosives, projectiles and glue at six cubes, on the imported island
     *  and outside it, then a block broken by the operator by hand. */
    private static void blast() {
        // Runs the same test in the wheat zone and at spawn: build and fire at six cubes, count
        // the changes 80 ticks later, then have the operator break a block in survival.
        for (String where : new String[] {"island", "outside"}) {
            int zone = "island".equals(where) ? 3 : 0;
            STEPS.add(() -> onServer(p -> toMoonZone(p, zone, 1, 30f), 200));
            STEPS.add(() -> onServer(p -> blastSetUp(p, where), 80));
            STEPS.add(() -> onServer(p -> blastCount(p, where), 5));
            STEPS.add(() -> onServer(p -> {
                // Two above the fifth cube's centre is the cube's top layer, since the cube spans
                // -2 to +2. Survival is set only for this one destroyBlock call.
                BlockPos top = BLAST_CUBES[4].above(2);
                Block before = p.serverLevel().getBlockState(top).getBlock();
                p.setGameMode(GameType.SURVIVAL);
                boolean broke = p.gameMode.destroyBlock(top);
                p.setGameMode(GameType.CREATIVE);
                LOGGER.info("DEVSHOT blast {}: the operator ({}) breaks {} by hand: {} -> {}",
                        where, p.hasPermissions(2), before, broke,
                        p.serverLevel().getBlockState(top).getBlock());
            }, 5));
        }
    }

    /**
     * Names in cube order: index i labels BLAST_CUBES[i] in the logs.
     */
    private static final String[] BLAST_NAMES = {"tnt", "cbc_shell_explosion",
            "cbc_solid_shot", "cbc_autocannon", "glue", "ntgl_explosion"};
    /**
     * Cube centres, filled by blastSetUp and read by blastCount and the hand-break step, which run
     * as separate steps.
     */
    private static final BlockPos[] BLAST_CUBES = new BlockPos[6];
    /**
     * Block states around every cube before the shots, keyed by immutable positions. The map is
     * cleared at each set-up, so only the latest place is compared.
     */
    private static final java.util.Map<BlockPos, BlockState> BLAST_BEFORE =
            new java.util.HashMap<>();

    /** Six 5x5x5 cubes 16 blocks around the player and 6 above, one explosive,
     *  projectile or glue each; the blocks around them are remembered. Mods that
     *  are missing are logged and skipped. */
    private static void blastSetUp(ServerPlayer p, String where) {
        // Cube i is centred 6 above the player at the table's {x, z} offset, 16 blocks apart. Cube
        // 3 is glass and the rest are stone, each filling -2 to +2. Each explosive or projectile
        // below is wrapped in its own try, so a missing mod only logs a warning.
        ServerLevel level = p.serverLevel();
        BlockPos ground = p.blockPosition();
        int[][] offsets = {
                {0, -16}, {0, 16}, {16, 0}, {16, 16}, {-16, 0}, {-16, -16}};
        BLAST_BEFORE.clear();
        for (int i = 0; i < 6; i++) {
            BlockPos c = ground.offset(offsets[i][0], 6, offsets[i][1]);
            BLAST_CUBES[i] = c;
            Block block = i == 3 ? Blocks.GLASS : Blocks.STONE;
            for (BlockPos q : BlockPos.betweenClosed(c.offset(-2, -2, -2), c.offset(2, 2, 2))) {
                level.setBlockAndUpdate(q, block.defaultBlockState());
            }
            // Snapshots the 11 x 11 x 11 region around each cube, 1331 positions. immutable() is
            // needed because betweenClosed reuses one mutable position.
            for (BlockPos q : BlockPos.betweenClosed(c.offset(-5, -5, -5), c.offset(5, 5, 5))) {
                BLAST_BEFORE.put(q.immutable(), level.getBlockState(q));
            }
        }
        // Protection is looked up at the player's column and only logged as present or not.
        IslandGuard.Protection protection = ImportedIsland.active() == null ? null
                : ImportedIsland.active().protectionAt(ground.getX(), ground.getZ());
        LOGGER.info("DEVSHOT blast {}: protected {}, cubes around {}", where,
                protection != null, ground);
        for (int i = 0; i < 6; i++) {
            LOGGER.info("DEVSHOT blast {} {}: items lying around before: {}",
                    where, BLAST_NAMES[i], blastItems(level, BLAST_CUBES[i]));
        }
        // NTGL projectile explosion over the sixth cube.
        try {
            // The config keys are read from the class's static fields, and the config is built
            // from the tag by its static create.
            Class<?> config = Class.forName("com.nukateam.ntgl.common.data.config.weapon.ExplosionConfig");
            CompoundTag tag = new CompoundTag();
            tag.putFloat((String) config.getField("EXPLOSION_RADIUS").get(null), 4f);
            tag.putFloat((String) config.getField("DAMAGE").get(null), 4f);
            tag.putBoolean((String) config.getField("DESTROY_BLOCKS").get(null), true);
            Object cfg = config.getMethod("create", CompoundTag.class).invoke(null, tag);
            BlockPos n = BLAST_CUBES[5];
            // Placed three above the sixth cube's centre, one above its top face. explode works
            // out the affected blocks, and finalizeExplosion(true) applies them with effects.
            Explosion explosion = (Explosion) Class.forName(
                    "com.nukateam.ntgl.common.util.world.ProjectileExplosion").getConstructor(
                    Level.class, Entity.class, DamageSource.class,
                    ExplosionDamageCalculator.class,
                    config, Vec3.class, Explosion.BlockInteraction.class)
                    .newInstance(level, null, level.damageSources().explosion(null, null),
                            new ExplosionDamageCalculator(), cfg,
                            new Vec3(n.getX() + 0.5, n.getY() + 3.0, n.getZ() + 0.5),
                            Explosion.BlockInteraction.DESTROY);
            explosion.explode();
            explosion.finalizeExplosion(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // InvocationTargetException wraps whatever the called code threw, so its cause is
            // logged instead.
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ite
                    ? ite.getCause() : e;
            LOGGER.warn("DEVSHOT blast {}: no NTGL explosion: {}", where, String.valueOf(cause));
        }
        // Vanilla TNT with a two-tick fuse over the first cube.
        BlockPos tntAt = BLAST_CUBES[0].above(3);
        // A two-tick fuse, so the TNT goes off long before blastCount runs 80 ticks later.
        PrimedTnt tnt = new PrimedTnt(level, tntAt.getX() + 0.5, tntAt.getY(), tntAt.getZ() + 0.5, null);
        tnt.setFuse(2);
        level.addFreshEntity(tnt);
        // Create Big Cannons shell explosion over the second cube.
        try {
            BlockPos c = BLAST_CUBES[1];
            // Built through its constructor signature three above the second cube, with DESTROY as
            // the block interaction.
            Object explosion = Class.forName("rbasamoyai.createbigcannons.munitions.ShellExplosion")
                    .getConstructor(Level.class, Entity.class, DamageSource.class,
                            double.class, double.class, double.class, float.class, float.class,
                            boolean.class, Explosion.BlockInteraction.class)
                    .newInstance(level, null, level.damageSources().explosion(null, null),
                            c.getX() + 0.5, c.getY() + 3.0, c.getZ() + 0.5,
                            6f, 6f, false, Explosion.BlockInteraction.DESTROY);
            ((Explosion) explosion).explode();
            ((Explosion) explosion).finalizeExplosion(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("DEVSHOT blast {}: no shell explosion: {}", where, e.toString());
        }
        // The ap_shot entity is fired east at the third cube at speed 4.
        blastProjectile(level, where, "createbigcannons:ap_shot", BLAST_CUBES[2], 4.0);
        // Three autocannon rounds at the glass cube.
        for (int k = -2; k <= 2; k += 2) {
            // k of -2, 0 and 2 give offsets (0, -1, -2), (0, 0, 0) and (0, 1, 2): three rounds at
            // the glass cube along a diagonal through its centre.
            blastProjectile(level, where, "createbigcannons:ap_autocannon",
                    BLAST_CUBES[3].offset(0, k / 2, k), 4.0);
        }
        // Create super glue and Simulated honey glue over the fifth cube.
        BlockPos g = BLAST_CUBES[4];
        // Spans from the centre of the corner block at -2 to that at +2, inflated by 0.5, which is
        // exactly the block bounds of the 5 x 5 x 5 cube. With the centre at 0 it spans -2 to 3.
        AABB box = new AABB(g.offset(-2, -2, -2).getCenter(),
                g.offset(2, 2, 2).getCenter()).inflate(0.5);
        for (String glue : new String[] {
                "com.simibubi.create.content.contraptions.glue.SuperGlueEntity",
                "dev.simulated_team.simulated.content.entities.honey_glue.HoneyGlueEntity"}) {
            try {
                // Each glue class is tried on its own, so a missing one does not stop the other.
                // The log shows addFreshEntity's result.
                Entity entity = (Entity) Class.forName(glue).getConstructor(
                        Level.class, AABB.class).newInstance(level, box);
                LOGGER.info("DEVSHOT blast {}: {} added {}", where,
                        glue.substring(glue.lastIndexOf('.') + 1),
                        level.addFreshEntity(entity));
            } catch (ReflectiveOperationException | RuntimeException e) {
                LOGGER.warn("DEVSHOT blast {}: no {}: {}", where, glue, e.toString());
            }
        }
        // Physics assembly of the glued cube; a refusal is logged with its message.
        try {
            // The static assembly is started with the block above the fifth cube and the cube's
            // top layer. A refusal comes back as an InvocationTargetException whose cause may
            // carry a component field holding the readable message.
            Object result = Class.forName("dev.simulated_team.simulated.util.SimAssemblyHelper")
                    .getMethod("assembleFromSingleBlock", Level.class, BlockPos.class,
                            BlockPos.class, boolean.class, boolean.class)
                    .invoke(null, level, g.above(3), g.above(2), true, true);
            LOGGER.info("DEVSHOT blast {}: physics assembly done: {}", where, result);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            String message = t.getMessage();
            try {
                Object component = t.getClass().getField("component").get(t);
                message = ((Component) component).getString();
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
            LOGGER.info("DEVSHOT blast {}: physics assembly refused: {} \"{}\"",
                    where, t.getClass().getSimpleName(), message);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("DEVSHOT blast {}: no physics assembly: {}", where, e.toString());
        }
    }

    /** Spawns a projectile entity eight blocks west of the target, flying east. */
    private static void blastProjectile(ServerLevel level, String where, String type,
                                        BlockPos target, double speed) {
        // Unknown ids give no type and a warning. The entity starts 8 blocks west of the target at
        // its block centre, with yaw -90 facing east and a velocity of speed along x.
        EntityType<?> entityType = EntityType.byString(type).orElse(null);
        Entity entity = entityType == null ? null : entityType.create(level);
        if (entity == null) {
            LOGGER.warn("DEVSHOT blast {}: no {}", where, type);
            return;
        }
        entity.moveTo(target.getX() - 8 + 0.5, target.getY() + 0.5, target.getZ() + 0.5, -90f, 0f);
        entity.setDeltaMovement(speed, 0, 0);
        LOGGER.info("DEVSHOT blast {}: {} fired: {}", where, type, level.addFreshEntity(entity));
    }

    /**
     * Returns the item count first, then one entry per item such as "3xstone@10, 64, -5 age 40",
     * over the cube's block box inflated by 7.
     */
    private static String blastItems(ServerLevel level, BlockPos c) {
        java.util.List<ItemEntity> list = level.getEntitiesOfClass(
                ItemEntity.class, new AABB(c).inflate(7));
        StringBuilder b = new StringBuilder().append(list.size());
        for (ItemEntity item : list) {
            b.append(' ').append(item.getItem().getCount()).append('x')
                    .append(BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).getPath())
                    .append('@').append(item.blockPosition().toShortString())
                    .append(" age ").append(item.getAge());
        }
        return b.toString();
    }

    /**
     * Compares every snapshot position around each cube with its current state; positions missing
     * from the snapshot are skipped. Glue is counted by entity type path within 7 blocks.
     */
    private static void blastCount(ServerPlayer p, String where) {
        ServerLevel level = p.serverLevel();
        for (int i = 0; i < 6; i++) {
            BlockPos c = BLAST_CUBES[i];
            int changed = 0;
            for (BlockPos q : BlockPos.betweenClosed(c.offset(-5, -5, -5), c.offset(5, 5, 5))) {
                BlockState was = BLAST_BEFORE.get(q.immutable());
                if (was != null && !level.getBlockState(q).equals(was)) {
                    changed++;
                }
            }
            AABB around = new AABB(c).inflate(7);
            String items = blastItems(level, c);
            int glue = level.getEntities((Entity) null, around, e -> {
                String id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
                return id.equals("super_glue") || id.equals("honey_glue");
            }).size();
            LOGGER.info("DEVSHOT blast {} {}: {} blocks changed, items lying around now: {}, {} glue",
                    where, BLAST_NAMES[i], changed, items, glue);
        }
    }

    /**
     * Breaking, placing and opening the chest go through the fake player's gameMode as survival
     * actions. The set-up blocks around them are written directly with setBlockAndUpdate.
     */
    private static void guardChecks(ServerPlayer host, String where) {
        ServerLevel level = host.serverLevel();
        // A fake survival player at the host's position does the checks.
        ServerPlayer p = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("7a3c6e1e-0000-4000-8000-00000000c0de"),
                "guard_test"));
        // The fake player only takes the host's position. The host itself does none of the checks.
        p.setPos(host.getX(), host.getY(), host.getZ());
        p.setGameMode(GameType.SURVIVAL);
        // Break the block underfoot.
        BlockPos ground = p.blockPosition().below();
        BlockState before = level.getBlockState(ground);
        // broke is the call's own result. The block read afterwards shows whether the ground
        // actually changed.
        boolean broke = p.gameMode.destroyBlock(ground);
        BlockState afterBreak = level.getBlockState(ground);
        // Place cobblestone on a support two blocks east.
        BlockPos east = ground.east(2);
        BlockState support = level.getBlockState(east);
        // Stone goes two blocks east only when that spot is air. The block above is cleared so the
        // placed cobblestone can be read there.
        if (support.isAir()) {
            level.setBlockAndUpdate(east, Blocks.STONE.defaultBlockState());
        }
        level.setBlockAndUpdate(east.above(), Blocks.AIR.defaultBlockState());
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COBBLESTONE, 16));
        // Uses the cobblestone on the support's top face, hitting its top centre. placed reads
        // what ends up above it.
        p.gameMode.useItemOn(p, level, p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(east).add(0, 0.5, 0),
                        Direction.UP, east, false));
        BlockState placed = level.getBlockState(east.above());
        // Open a chest two blocks west with an empty hand.
        BlockPos chest = ground.west(2).above();
        // A chest two blocks west and one up, on fresh stone. opened is true when the use switched
        // containerMenu away from the inventory menu.
        level.setBlockAndUpdate(chest.below(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.gameMode.useItemOn(p, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(chest), Direction.UP, chest, false));
        boolean opened = p.containerMenu != p.inventoryMenu;
        p.closeContainer();
        // An explosion ten blocks north, counting the non-air blocks around it.
        BlockPos blast = ground.north(10);
        int solidBefore = 0;
        // Counts non-air blocks in the 9 x 9 x 9 box around a point ten blocks north, before and
        // after a power 4 TNT-type explosion. The difference is the number of blocks taken.
        for (BlockPos q : BlockPos.betweenClosed(blast.offset(-4, -4, -4), blast.offset(4, 4, 4))) {
            solidBefore += level.getBlockState(q).isAir() ? 0 : 1;
        }
        level.explode(null, blast.getX() + 0.5, blast.getY() + 0.5, blast.getZ() + 0.5,
                4f, Level.ExplosionInteraction.TNT);
        int solidAfter = 0;
        for (BlockPos q : BlockPos.betweenClosed(blast.offset(-4, -4, -4), blast.offset(4, 4, 4))) {
            solidAfter += level.getBlockState(q).isAir() ? 0 : 1;
        }
        // A fire on planks ten blocks south, read by a later step.
        guardFire = ground.south(10).above(3);
        // Planks under a fire, three up and ten south. guardFire keeps the spot for guard's step
        // that reads it 100 ticks later.
        level.setBlockAndUpdate(guardFire.below(), Blocks.OAK_PLANKS.defaultBlockState());
        level.setBlockAndUpdate(guardFire, Blocks.FIRE.defaultBlockState());
        LOGGER.info("DEVSHOT guard {}: protected {}; break {} -> {} ({}); cobblestone placed on top: {}; chest opened {}; explosion took {} of {} blocks",
                where, ImportedIsland.active() == null ? "no island"
                        : ImportedIsland.active().protectionAt(ground.getX(), ground.getZ()) != null,
                before.getBlock(), afterBreak.getBlock(), broke,
                placed.getBlock(), opened, solidBefore - solidAfter, solidBefore);
        // Logs whether the fake player has permission level 2.
        LOGGER.info("DEVSHOT guard {}: the tester is an operator: {}", where, p.hasPermissions(2));
        // Right clicks on the chest with an empty hand and on TNT with flint and
        // steel, through the NeoForge event.
        level.setBlockAndUpdate(chest.above(), Blocks.TNT.defaultBlockState());
        // The hook posts the right-click event and returns it; it is used only for its fields, so
        // the log shows what listeners decided. The TNT above the chest is removed afterwards.
        for (BlockPos at : new BlockPos[] {chest, chest.above()}) {
            p.setItemInHand(InteractionHand.MAIN_HAND,
                    at.equals(chest) ? ItemStack.EMPTY : new ItemStack(Items.FLINT_AND_STEEL));
            var e = CommonHooks.onRightClickBlock(p, InteractionHand.MAIN_HAND, at,
                    new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
            LOGGER.info("DEVSHOT guard {}: right click on {}: use block {}, use item {}, cancelled {}",
                    where, level.getBlockState(at).getBlock(), e.getUseBlock(), e.getUseItem(),
                    e.isCanceled());
        }
        level.setBlockAndUpdate(chest.above(), Blocks.AIR.defaultBlockState());
    }

    /**
     * The cursed island: from the sea, from the shore and from above, a survey
     * of the sculk, leaves and mobs around its middle, then the map.
     */
    private static void cursed() {
        // Logs the island centre and land radius, with airShare at its middle, 330 blocks past the
        // land radius to the east and 600 past it, then sets noon.
        STEPS.add(() -> onServer(p -> {
            CursedIsland.State s = CursedIsland.state();
            LOGGER.info("DEVSHOT cursed {}", s == null ? "none"
                    : "at " + Math.round(s.island().x()) + " " + Math.round(s.island().z())
                    + ", land r " + Math.round(s.landRadius())
                    + ", air over it " + CursedIsland.airShare(p.serverLevel(),
                            s.island().x(), s.island().z())
                    + ", at the edge of the margin " + CursedIsland.airShare(p.serverLevel(),
                            s.island().x() + s.landRadius() + 330, s.island().z())
                    + ", 600 out " + CursedIsland.airShare(p.serverLevel(),
                            s.island().x() + s.landRadius() + 600, s.island().z()));
            p.serverLevel().setDayTime(6000);
        }, 5));
        STEPS.add(() -> {
            Minecraft.getInstance().options.renderDistance().set(12);
            wait = 5;
        });
        // Shots along the 200-degree ray: 140 blocks out to sea, 40 blocks inside the coast, then
        // straight above the middle.
        toCursed("c1_from_sea", 200, 140, 18, true);
        toCursed("c2_shore", 200, -40, 3, true);
        toCursed("c3_above", 120, 0, 45, false);
        // Sculk and leaves in 96 x 96 blocks around the middle, near the surface
        // (the top 40 blocks) and deeper, shriekers that can summon, and mobs.
        STEPS.add(() -> onServer(p -> {
            // Scans columns from 48 blocks below to 47 above the middle on both axes, at every
            // height from the build floor up to WORLD_SURFACE. Blocks named sculk* or *leaves
            // count as surface within the top 40 blocks, otherwise as deeper.
            CursedIsland.State s = CursedIsland.state();
            if (s == null) {
                return;
            }
            ServerLevel level = p.serverLevel();
            int cx = (int) Math.floor(s.island().x());
            int cz = (int) Math.floor(s.island().z());
            java.util.Map<String, Integer> surface = new java.util.TreeMap<>();
            java.util.Map<String, Integer> under = new java.util.TreeMap<>();
            int summon = 0;
            for (int x = cx - 48; x < cx + 48; x++) {
                for (int z = cz - 48; z < cz + 48; z++) {
                    level.getChunk(x >> 4, z >> 4);
                    int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                    for (int y = level.getMinBuildHeight(); y < top; y++) {
                        BlockState st = level.getBlockState(new BlockPos(x, y, z));
                        String n = BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath();
                        if (n.startsWith("sculk") || n.endsWith("leaves")) {
                            (y > top - 40 ? surface : under).merge(n, 1, Integer::sum);
                            // Shriekers whose can_summon state is true are counted separately.
                            if (st.is(Blocks.SCULK_SHRIEKER) && st.getValue(SculkShriekerBlock.CAN_SUMMON)) {
                                summon++;
                            }
                        }
                    }
                }
            }
            // Mobs are counted in a box reaching 96 blocks on each side and 64 up and down, around
            // the middle at its surface height.
            BlockPos centre = new BlockPos(cx, level.getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz), cz);
            int mobs = level.getEntities((Entity) null, new AABB(centre).inflate(96, 64, 96),
                    e -> e instanceof Mob).size();
            LOGGER.info("DEVSHOT cursed biome at the middle {}, 96 x 96 blocks around it: near the surface {}, deeper {}, shriekers that summon {}, mobs within 96 {}",
                    level.getBiome(centre).unwrapKey().map(k -> k.location().toString()).orElse("?"),
                    surface, under, summon, mobs);
        }, 20));
        // Opens the atlas through the show command with the GUI on. 40 ticks later it is centred
        // on the island at six times the fitting scale.
        STEPS.add(() -> {
            Minecraft.getInstance().options.hideGui = false;
            Minecraft.getInstance().player.connection.sendCommand("continents show");
            wait = 40;
        });
        STEPS.add(() -> {
            CursedIsland.State s = CursedIsland.state();
            if (s != null) {
                fitView(s.island().x(), s.island().z(), 6);
            }
            pending("c4_map", 30);
        });
        STEPS.add(DevShot::close);
        STEPS.add(() -> {
            Minecraft.getInstance().player.connection.sendCommand("continents cursed");
            wait = 20;
        });
    }

    /** A shot of the cursed island: at the given angle, out blocks beyond its
     *  coast and facing the middle, or straight above the middle looking down. */
    private static void toCursed(String name, double angle, double out, int above,
                                 boolean facingMiddle) {
        // Uses the same teleport, flight, teleport pattern as toImported, with 600 ticks before
        // the shot.
        PlayerAction go = p -> {
            CursedIsland.State s = CursedIsland.state();
            if (s == null) {
                return;
            }
            // Walk out along the angle in 8-block steps until the island ends.
            double coast, r = 0;
            // A loop with an empty body: coast advances in 8-block steps while the point 8 blocks
            // further along the ray is still on the island, capped at landRadius + 64. Example: if
            // land ends between 232 and 240 blocks out, coast stops at 232.
            for (coast = 0; coast < s.landRadius() + 64
                    && s.generator().onCursedIsland(s.generator().sample(
                    s.island().x() + (coast + 8) * Math.cos(Math.toRadians(angle)),
                    s.island().z() + (coast + 8) * Math.sin(Math.toRadians(angle)))); coast += 8) {
            }
            // A negative out places the player inside the coast.
            r = coast + out;
            double x = s.island().x() + r * Math.cos(Math.toRadians(angle));
            double z = s.island().z() + r * Math.sin(Math.toRadians(angle));
            // When not facing the middle, the player goes straight over it with yaw 0 and pitch
            // 70.
            if (!facingMiddle) {
                x = s.island().x();
                z = s.island().z();
            }
            p.serverLevel().getChunk((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
            // Uses sea level when the ground is lower, so points over the sea stand above the
            // water.
            double y = Math.max(p.serverLevel().getSeaLevel(),
                    p.serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING,
                            (int) Math.floor(x), (int) Math.floor(z))) + above;
            double tx = s.island().x() - x, tz = s.island().z() - z;
            // atan2(-tx, tz) in degrees is the yaw that looks from the player to the middle: yaw 0
            // faces south (+z) and 90 faces west.
            float yaw = facingMiddle ? (float) Math.toDegrees(Math.atan2(-tx, tz)) : 0f;
            p.teleportTo(p.serverLevel(), x, y, z, Set.of(), yaw,
                    facingMiddle ? 8f : 70f);
        };
        STEPS.add(() -> onServer(go, 3));
        STEPS.add(() -> onServer(p -> {
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
        }, 3));
        STEPS.add(() -> onServer(go, 600));
        STEPS.add(() -> plainShot(name));
    }

    /** Sends a command and waits the given ticks. */
    private static void command(String command, int then) {
        // The command goes out from the client, and the wait starts now rather than when the
        // server applies the command.
        Minecraft.getInstance().player.connection.sendCommand(command);
        wait = then;
    }

    /** The player's vehicle, or the player. */
    private static Entity mover() {
        // Measurements track the boat while the player is riding it.
        Minecraft mc = Minecraft.getInstance();
        return mc.player.getVehicle() != null ? mc.player.getVehicle() : mc.player;
    }

    /** Counts the gusts that start over the given ticks. */
    private static void countGusts(String where, int ticks) {
        // seen[0] counts rising edges of StormState.gust above zero, and seen[1] counts ticks. The
        // step re-queues itself with wait 1 every tick until ticks runs have passed, so ticks 500
        // gives 500 runs.
        int[] seen = {0, 0};
        boolean[] was = {false};
        STEPS.add(new Runnable() {
            @Override
            public void run() {
                boolean now = StormState.gust > 0f;
                if (now && !was[0]) {
                    seen[0]++;
                }
                was[0] = now;
                if (++seen[1] < ticks) {
                    STEPS.addFirst(this);
                    wait = 1;
                    return;
                }
                LOGGER.info("DEVSHOT gusts {} over {} ticks: {}", where, ticks, seen[0]);
            }
        });
    }

    /** Notes where the mover is, sends a wind command (jumping if asked), and
     *  logs how far it moved 54 ticks later. */
    private static void measureGust(String what, String command, boolean jump) {
        // from holds x, y, z and WindClient.received at the start. The jump key is held for 4
        // ticks, then released, and 50 more ticks pass: 54 in all before logMove.
        double[] from = new double[4];
        STEPS.add(() -> {
            Minecraft mc = Minecraft.getInstance();
            Entity e = mover();
            from[0] = e.getX();
            from[1] = e.getY();
            from[2] = e.getZ();
            from[3] = WindClient.received;
            if (jump) {
                mc.options.keyJump.setDown(true);
            }
            mc.player.connection.sendCommand(command);
            wait = 4;
        });
        STEPS.add(() -> {
            Minecraft.getInstance().options.keyJump.setDown(false);
            wait = 50;
        });
        STEPS.add(() -> logMove(what, from));
    }

    /** Waits up to the given ticks for a natural gust, then logs how far the
     *  mover went over the next 50 ticks. */
    private static void waitForGust(String what, int ticks) {
        // While no gust is active the start is re-recorded every tick, so the logged move begins
        // at the tick the gust starts.
        double[] from = new double[4];
        int[] waited = {0};
        STEPS.add(() -> {
            Entity e = mover();
            from[0] = e.getX();
            from[1] = e.getY();
            from[2] = e.getZ();
            from[3] = WindClient.received;
            wait = 1;
        });
        STEPS.add(new Runnable() {
            @Override
            public void run() {
                Entity e = mover();
                if (StormState.gust <= 0f && ++waited[0] < ticks) {
                    from[0] = e.getX();
                    from[1] = e.getY();
                    from[2] = e.getZ();
                    from[3] = WindClient.received;
                    STEPS.addFirst(this);
                    wait = 1;
                    return;
                }
                // When the ticks run out, it warns and logs no move.
                if (waited[0] >= ticks) {
                    LOGGER.warn("DEVSHOT no gust ({}) in {} ticks", what, ticks);
                    return;
                }
                // Once a gust is found, logMove is pushed to the head and runs after 50 ticks.
                wait = 50;
                STEPS.addFirst(() -> logMove(what + " after " + waited[0] + " ticks", from));
            }
        });
    }

    /**
     * along projects the move onto the wind's unit vector (cos and sin of windAngle): dx 3 and dz
     * 4 with angle 0 give 3. The gust count is the rise in WindClient.received since the start,
     * and Locale.ROOT keeps dot decimals.
     */
    private static void logMove(String what, double[] from) {
        Entity e = mover();
        double dx = e.getX() - from[0], dz = e.getZ() - from[2];
        // Distance along the wind direction; positive is with the wind.
        double along = dx * Math.cos(StormState.windAngle) + dz * Math.sin(StormState.windAngle);
        LOGGER.info("DEVSHOT gust {}: moved {} blocks ({} along the wind, dy {}), {}, gusts {} (last {} blocks)",
                what, String.format(java.util.Locale.ROOT, "%.2f", Math.hypot(dx, dz)),
                String.format(java.util.Locale.ROOT, "%.2f", along),
                String.format(java.util.Locale.ROOT, "%.2f", e.getY() - from[1]),
                e.getType().toShortString(), WindClient.received - (int) from[3],
                String.format(java.util.Locale.ROOT, "%.2f", WindClient.lastBlocks));
    }

    /** A point more than 400 blocks inside the desert continent's coast, searched
     *  outward from its centre: {x, z, ground y, continent x, continent z}. */
    @Nullable
    private static double[] desertPoint(ServerPlayer p) {
        // Returns null when the generator is missing or no desert continent index is set.
        var gen = ContinentsAccess.overworld(p.serverLevel());
        if (gen == null || gen.desertContinent() < 0) {
            return null;
        }
        var c = gen.continents().get(gen.desertContinent());
        // Searches rings every 16 blocks up to the continent's extent, each in eight directions 45
        // degrees apart; r 0 tests the centre eight times. The first point whose desert coast
        // distance is below -400 wins.
        for (double r = 0; r < c.extent(); r += 16) {
            for (int k = 0; k < 8; k++) {
                double a = k * Math.PI / 4;
                double x = c.x() + r * Math.cos(a), z = c.z() + r * Math.sin(a);
                if (gen.desertCoastDistance(x, z) < -400) {
                    ServerLevel level = p.serverLevel();
                    // The chunk is loaded so the ground height at the point is real.
                    level.getChunk((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            (int) Math.floor(x), (int) Math.floor(z));
                    LOGGER.info("DEVSHOT desert continent at {} {}: land at {} {} y {}",
                            Math.round(c.x()), Math.round(c.z()),
                            Math.round(x), Math.round(z), y);
                    return new double[] {x, z, y, c.x(), c.z()};
                }
            }
        }
        return null;
    }

    /** Land, coast and blizzard sea going north from the winter continent's
     *  centre: {x, sea z, x, coast z, x, land z, land y}. */
    @Nullable
    private static double[] winterPoints(ServerPlayer p) {
        // Returns null when the generator is missing or no winter continent index is set.
        var gen = ContinentsAccess.overworld(p.serverLevel());
        if (gen == null || gen.winterContinent() < 0) {
            return null;
        }
        var c = gen.continents().get(gen.winterContinent());
        double land = Double.NaN, coast = Double.NaN, sea = Double.NaN;
        // Walks north from the centre, with z decreasing in 8-block steps, up to extent + 3000.
        // land is the last sample with coast distance between -350 and -150 before the coast is
        // found. coast is the first later sample at 30 or more. sea is the first sample after that
        // at 550 or more with blizzard snow of at least 0.99.
        for (double r = 0; r < c.extent() + 3000; r += 8) {
            double z = c.z() - r;
            double d = gen.winterCoastDistance(c.x(), z);
            if (Double.isNaN(coast) && d < -150 && d > -350) {
                land = z;
            }
            if (!Double.isNaN(land) && Double.isNaN(coast) && d >= 30) {
                coast = z;
            }
            if (!Double.isNaN(coast) && d >= 550
                    && Blizzard.snow(d, gen.winter(c.x(), z, d)) >= 0.99) {
                sea = z;
                break;
            }
        }
        // Without a qualifying sea point there is no result, even if land and coast were found.
        if (Double.isNaN(sea)) {
            return null;
        }
        ServerLevel level = p.serverLevel();
        level.getChunk((int) Math.floor(c.x()) >> 4, (int) Math.floor(land) >> 4);
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(c.x()), (int) Math.floor(land));
        LOGGER.info("DEVSHOT winter continent: sea at z {}, coast at z {}, land at z {} y {} (x {})",
                Math.round(sea), Math.round(coast), Math.round(land), y, Math.round(c.x()));
        return new double[] {c.x(), sea, c.x(), coast, c.x(), land, y};
    }

    /** The first sea storm from outside, on entering and inside, then a quake
     *  at the spawn. */
    private static void seaStormAndQuake() {
        // Storm x, z and radius, written by the first server task. They stay zero when there is no
        // storm.
        final double[] at = new double[3];
        STEPS.add(() -> onServer(p -> {
            var gen = ContinentsAccess.overworld(p.serverLevel());
            var seas = gen == null ? null : ContinentsAccess.seaStorms(gen);
            if (seas == null || seas.storms().isEmpty()) {
                LOGGER.warn("DEVSHOT no sea storms");
                return;
            }
            var st = seas.storms().get(0);
            LOGGER.info("DEVSHOT sea storm at {} {} r {}", Math.round(st.x()),
                    Math.round(st.z()), Math.round(st.radius()));
            at[0] = st.x();
            at[1] = st.z();
            at[2] = st.radius();
            p.serverLevel().setDayTime(6000);
            // 150 blocks past the storm's east edge at y 72, with yaw 90 facing west toward it.
            p.teleportTo(p.serverLevel(), st.x() + st.radius() + 150, 72, st.z(),
                    90f, 0f);
        }, 5));
        // fly repeats the teleport: the first waits 5 ticks, and the copy at the head waits 150.
        STEPS.add(() -> fly(at[0] + at[2] + 150, 72, at[1], 90f, 150));
        STEPS.add(() -> plainShot("40_sea_storm_outside"));
        // At 0.6 of the radius east of the centre, inside the storm. The two GUI shots that follow
        // are about 20 ticks apart.
        STEPS.add(() -> fly(at[0] + at[2] * 0.6, 72, at[1], 90f, 12));
        STEPS.add(() -> guiShot("41_sea_storm_enter_a"));
        STEPS.add(() -> guiShot("41_sea_storm_enter_b"));
        STEPS.add(() -> wait = 250);
        STEPS.add(() -> fly(at[0] + at[2] * 0.6, 72, at[1], 90f, 5));
        STEPS.add(() -> plainShot("42_sea_storm_inside"));
        // On foot in survival at the world spawn.
        STEPS.add(() -> onServer(p -> {
            // Survival on foot at the world spawn, then 120 ticks before the quake starts.
            BlockPos spawn = p.serverLevel().getSharedSpawnPos();
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
            p.setGameMode(GameType.SURVIVAL);
            p.teleportTo(p.serverLevel(), spawn.getX() + 0.5, spawn.getY(),
                    spawn.getZ() + 0.5, 0f, 15f);
        }, 120));
        STEPS.add(() -> command("continents quake start", 12));
        // The client's quake intensity is logged before the first shot and after the second.
        STEPS.add(() -> {
            LOGGER.info("DEVSHOT quake on the client: {}", QuakeClient.intensity());
            guiShot("43_quake_a");
        });
        STEPS.add(() -> guiShot("43_quake_b"));
        STEPS.add(() -> {
            LOGGER.info("DEVSHOT quake on the client: {}", QuakeClient.intensity());
            command("continents quake auto", 20);
        });
    }

    /** Flies the player to the point, then does it once more before the next step. */
    private static void fly(double x, double y, double z, float yaw, int then) {
        // The second teleport is pushed to the head so it runs right after this step, and only
        // that one waits then ticks.
        onServer(p -> {
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            p.teleportTo(p.serverLevel(), x, y, z, yaw, 0f);
        }, 5);
        STEPS.addFirst(() -> onServer(p -> {
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            p.teleportTo(p.serverLevel(), x, y, z, yaw, 0f);
        }, then));
    }

    /** A shot with the GUI on. */
    private static void guiShot(String name) {
        // Counts down every tick from 10, because shotOfMap is false.
        Minecraft.getInstance().options.hideGui = false;
        pendingShot = name;
        shotDelay = 10;
        shotOfMap = false;
    }

    /** A shot with the GUI off; the weather state is logged first. */
    private static void plainShot(String name) {
        // The particle count is read by reflection from another mod's static field. It stays -1
        // when that class or field is absent.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.player != null) {
            int particles = -1;
            try {
                particles = Class.forName("pigcart.particlerain.ParticleSpawner")
                        .getField("particleCount").getInt(null);
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
            BlockPos pos = mc.player.blockPosition();
            LOGGER.info("DEVSHOT weather before {}: level rain {} thunder {}, ours rain {} snow {} sand {} wind {}, particle rain {} ({} particles), precipitation {}",
                    name, mc.level.getRainLevel(1f), mc.level.getThunderLevel(1f),
                    StormState.levelRain, StormState.clientSnow, StormState.clientSand,
                    StormState.clientWind, StormState.particleRain, particles,
                    mc.level.getBiome(pos).value().getPrecipitationAt(pos));
        }
        Minecraft.getInstance().options.hideGui = true;
        pendingShot = name;
        shotDelay = 20;
        shotOfMap = false;
    }

    /** Flies to the west of the tepui cells on the map, facing east, at the
     *  given distance from the rock's estimated radius. */
    private static void toTepui(double distance, int y, float pitch, int then) {
        // Tepui cells carry the 0x40 bit. Their centres are averaged, and the radius is that of a
        // disc with the same area, n cells of 256 square blocks each. Example: 50 cells give
        // sqrt(50 / pi) * 16, about 64 blocks.
        ClientMap.Cache c = ClientMap.cache();
        if (c == null) {
            return;
        }
        // Centroid of the tepui cells.
        double sx = 0, sz = 0;
        int n = 0;
        for (int j = 0; j < c.cells(); j++) {
            for (int i = 0; i < c.cells(); i++) {
                if ((c.zones()[j * c.cells() + i] & 0x40) != 0) {
                    sx += c.minX() + (i + 0.5) * 16;
                    sz += c.minZ() + (j + 0.5) * 16;
                    n++;
                }
            }
        }
        if (n == 0) {
            LOGGER.warn("DEVSHOT no tepui on the map");
            return;
        }
        double cx = sx / n, cz = sz / n;
        double r = Math.sqrt(n / Math.PI) * 16;
        // West of the rock by its radius plus distance, at the centroid's z, facing east (yaw
        // -90).
        double x = cx - r - distance;
        LOGGER.info("DEVSHOT tepui at {} {}, rock r ~{}",
                Math.round(cx), Math.round(cz), Math.round(r));
        // Render distance 20. The first teleport does not switch flight on; the second, at the
        // head, does.
        Minecraft.getInstance().options.renderDistance().set(20);
        onServer(p -> p.teleportTo(p.serverLevel(), x, y, cz, -90f, pitch), 5);
        // Once more in flight before the next step.
        STEPS.addFirst(() -> onServer(p -> {
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            p.teleportTo(p.serverLevel(), x, y, cz, -90f, pitch);
        }, then));
    }

    /** A standing spot in the island's gas and the open spot just past the gas
     *  in some direction: {{x, y, z}, {x, y, z, yaw}}; if no open spot is found,
     *  the first gas spot twice. */
    @Nullable
    private static int[][] gasSpot(ServerLevel level) {
        // Room bounds are read as {x0, y0, z0, x1, y1, z1} in map coordinates, and toWorld maps
        // the room's horizontal middle.
        ImportedIsland.Active island = ImportedIsland.active();
        if (island == null || island.gas() == null || island.gas().rooms().isEmpty()) {
            return null;
        }
        List<int[]> rooms = island.gas().rooms();
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        float[] yaws = {90, -90, 180, 0};
        int[][] fallback = null;
        for (int k = 0; k < rooms.size(); k++) {
            // Starts from the middle of the room list.
            int[] r = rooms.get((rooms.size() / 2 + k) % rooms.size());
            int[] c = island.toWorld((r[0] + r[3]) / 2, (r[2] + r[5]) / 2);
            // Tries up to 12 blocks east of the middle, at heights from the room floor up to ten
            // above it, capped at the room's top.
            for (int d = 0; d < 12; d++) {
                for (int y = r[1]; y <= Math.min(r[4], r[1] + 10); y++) {
                    int x = c[0] + d, z = c[1];
                    // Gas at the feet and the head, none below.
                    if (!island.gasAt(x, y, z) || !island.gasAt(x, y + 1, z)
                            || island.gasAt(x, y - 1, z)) {
                        continue;
                    }
                    level.getChunk(x >> 4, z >> 4);
                    // Walk out of the gas in each direction; both the last gas
                    // spot and the one past it must be open.
                    for (int i = 0; i < 4; i++) {
                        int ox = x, oz = z, n = 0;
                        // Walks at head height while gas is there, at most 40 blocks. ox, oz ends
                        // on the first spot free of head-level gas, and fx, fz is the spot past
                        // it.
                        while (n < 40 && island.gasAt(ox, y + 1, oz)) {
                            ox += dirs[i][0];
                            oz += dirs[i][1];
                            n++;
                        }
                        // Each direction's yaw faces back toward the gas: walking east (+x) gives
                        // yaw 90, which faces west.
                        int fx = ox + dirs[i][0], fz = oz + dirs[i][1];
                        if (open(level, ox, y, oz) && open(level, fx, y, fz)) {
                            return new int[][] {new int[] {x, y, z},
                                    new int[] {fx, y, fz, (int) yaws[i]}};
                        }
                    }
                    // The first candidate that passes the gas test but has no open exit is kept as
                    // the fallback, with itself as the exit.
                    if (fallback == null) {
                        fallback = new int[][] {new int[] {x, y, z}, new int[] {x, y, z, 90}};
                    }
                }
            }
        }
        return fallback;
    }

    /**
     * True when both the feet block and the head block have an empty collision shape.
     */
    private static boolean open(ServerLevel level, int x, int y, int z) {
        BlockPos at = new BlockPos(x, y, z), head = at.above();
        return level.getBlockState(at).getCollisionShape(level, at).isEmpty()
                && level.getBlockState(head).getCollisionShape(level, head).isEmpty();
    }

    /** The island's gas: a shot inside, health after some time in survival
     *  there, then a shot outside. */
    private static void gasCheck() {
        // Holds gasSpot's {{inside}, {outside with yaw}}, found on the server and read by later
        // steps.
        final int[][][] spot = new int[1][][];
        STEPS.add(() -> onServer(p -> {
            spot[0] = gasSpot(p.serverLevel());
            if (spot[0] == null) {
                LOGGER.warn("DEVSHOT gas: no gas on the island");
                return;
            }
            int[] in = spot[0][0];
            // Loads the chunk and stands the player in the gas facing east, 160 ticks before the
            // shot.
            p.serverLevel().getChunk(in[0] >> 4, in[2] >> 4);
            p.teleportTo(p.serverLevel(), in[0] + 0.5, in[1], in[2] + 0.5,
                    Set.of(), -90f, 0f);
            LOGGER.info("DEVSHOT gas: inside at {} {} {}, out at {}",
                    in[0], in[1], in[2], Arrays.toString(spot[0][1]));
        }, 160));
        STEPS.add(() -> {
            LOGGER.info("DEVSHOT gas: camera share {}", GasClient.share());
            plainShot("g1_inside");
        });
        final long[] tick0 = new long[1];
        // Survival in flight, so the player stays in place.
        STEPS.add(() -> onServer(p -> {
            // mayfly keeps flight allowed in survival. Health is set to 20 and the server tick
            // noted, so the next step can report both the damage and the elapsed ticks.
            p.setGameMode(GameType.SURVIVAL);
            p.getAbilities().mayfly = true;
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            p.getFoodData().setFoodLevel(17);
            p.getFoodData().setSaturation(0f);
            p.setHealth(20);
            tick0[0] = p.server.getTickCount();
            LOGGER.info("DEVSHOT gas: survival at {}", p.blockPosition());
        }, 60));
        STEPS.add(() -> onServer(p -> {
            // Runs 120 ticks after the survival step, then restores creative, full health and
            // food, and teleports to the outside spot with its yaw.
            ImportedIsland.Active island = ImportedIsland.active();
            LOGGER.info("DEVSHOT gas: health {} after {} server ticks in the gas, standing at {}, body in gas {}",
                    p.getHealth(), p.server.getTickCount() - tick0[0], p.blockPosition(),
                    island != null && IslandGas.inGas(p, island));
            p.setGameMode(GameType.CREATIVE);
            p.setHealth(20);
            p.getFoodData().setFoodLevel(20);
            if (spot[0] != null) {
                int[] out = spot[0][1];
                p.teleportTo(p.serverLevel(), out[0] + 0.5, out[1], out[2] + 0.5,
                        Set.of(), out[3], 10f);
            }
        }, 120));
        STEPS.add(() -> {
            LOGGER.info("DEVSHOT gas: outside, camera share {}", GasClient.share());
            plainShot("g2_outside");
        });
    }

    /** Acid rain: a shot in each moon zone, then health after three seconds
     *  bare, in mixed armour, with leather boots and under a roof. */
    private static void acid() {
        // Starts the acid rain through the mod command, 20 ticks before the zone shots.
        STEPS.add(() -> {
            Minecraft.getInstance().player.connection.sendCommand("continents acidrain start");
            wait = 20;
        });
        String[] names = {"", "r1_green", "r2_red", "r3_wheat", "r4_white"};
        // Zones 1 to 4, three blocks above the ground with pitch 8 and flying, with 400 ticks
        // before each shot.
        for (int k = 1; k <= 4; k++) {
            int zone = k;
            STEPS.add(() -> onServer(p -> {
                toMoonZone(p, zone, 3, 8f);
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
            }, 400));
            STEPS.add(() -> {
                Minecraft mc = Minecraft.getInstance();
                LOGGER.info("DEVSHOT acid {}: client rain {}, colour {} {} {}, level rain {}",
                        names[zone], AcidRainClient.strength(),
                        AcidRainClient.red(),
                        AcidRainClient.green(),
                        AcidRainClient.blue(),
                        mc.level.getRainLevel(1f));
                plainShot(names[zone]);
            });
        }
        // Survival in flight, 20 blocks up in the red zone, with nothing on.
        STEPS.add(() -> onServer(p -> {
            // Twenty blocks above the red zone, in survival but flying, with the inventory and
            // armour cleared. Each later check reads health after 60 ticks, three seconds, then
            // resets it to 20.
            toMoonZone(p, 2, 20, 0f);
            p.setGameMode(GameType.SURVIVAL);
            p.getAbilities().mayfly = true;
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            p.getInventory().clearContent();
            p.setHealth(20);
        }, 60));
        STEPS.add(() -> onServer(p -> {
            LOGGER.info("DEVSHOT acid bare: health {} after 3 s", p.getHealth());
            p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
            p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.DIAMOND_CHESTPLATE));
            p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.NETHERITE_LEGGINGS));
            p.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
            p.setHealth(20);
        }, 60));
        STEPS.add(() -> onServer(p -> {
            LOGGER.info("DEVSHOT acid mixed full armour: health {} after 3 s, armoured {}",
                    p.getHealth(), AcidRain.armoured(p));
            // Only the boots change, to leather.
            p.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.LEATHER_BOOTS));
            p.setHealth(20);
        }, 60));
        STEPS.add(() -> onServer(p -> {
            LOGGER.info("DEVSHOT acid leather boots: health {} after 3 s, armoured {}",
                    p.getHealth(), AcidRain.armoured(p));
            // A 5 x 5 stone roof two blocks above the eyes.
            p.getInventory().clearContent();
            p.setHealth(20);
            // The roof is 5 x 5 stone, two blocks above the block holding the eyes.
            BlockPos roof = BlockPos.containing(p.getEyePosition()).above(2);
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    p.serverLevel().setBlockAndUpdate(roof.offset(dx, 0, dz),
                            Blocks.STONE.defaultBlockState());
                }
            }
        }, 60));
        STEPS.add(() -> onServer(p -> {
            LOGGER.info("DEVSHOT acid under a roof: health {} after 3 s", p.getHealth());
            p.setGameMode(GameType.CREATIVE);
        }, 5));
        STEPS.add(() -> {
            // The bare acidrain command, then stop, each followed by 20 ticks.
            Minecraft.getInstance().player.connection.sendCommand("continents acidrain");
            wait = 20;
        });
        STEPS.add(() -> {
            Minecraft.getInstance().player.connection.sendCommand("continents acidrain stop");
            wait = 20;
        });
    }

    /** The team on the atlas: a real FTB Teams party with a mark, then a
     *  made-up team with mates in different states. */
    private static void team() {
        // Creates a party by command, 40 ticks before a mark 30 blocks east and 40 south of the
        // player and the atlas shot.
        STEPS.add(() -> {
            Minecraft.getInstance().player.connection
                    .sendCommand("ftbteams party create Северяне");
            wait = 40;
        });
        STEPS.add(() -> {
            LocalPlayer p = Minecraft.getInstance().player;
            PacketDistributor.sendToServer(new MapMarkPayload(true,
                    p.getBlockX() + 30, p.getBlockZ() + 40));
            openAndShot("t1_atlas_team");
        });
        // What the server sent about the team.
        STEPS.add(() -> {
            // Logs what ClientTeam holds from the server before devSet is called below.
            TeamPayload t = ClientTeam.team();
            LOGGER.info("DEVSHOT team from the server: available {}, name '{}', colour {}, {} mates",
                    t.available(), t.name(), Integer.toHexString(t.color()), t.mates().size());
            close();
        });
        // A made-up team: two mates nearby, two in other states.
        STEPS.add(() -> {
            LocalPlayer p = Minecraft.getInstance().player;
            int x = p.getBlockX(), z = p.getBlockZ();
            // A made-up team set on the client: two overworld mates at offsets from the player,
            // one in the nether and one offline at 0, 0. Their UUIDs are name-based on single
            // bytes, so they are the same every run.
            ClientTeam.devSet(new TeamPayload(true, "Северяне", 0x3FA7D6,
                    java.util.List.of(
                            new TeamPayload.Mate(UUID.nameUUIDFromBytes(new byte[] {1}),
                                    "Aliya", TeamPayload.OVERWORLD, x + 70, z - 35, 120f),
                            new TeamPayload.Mate(UUID.nameUUIDFromBytes(new byte[] {2}),
                                    "Timur", TeamPayload.OVERWORLD, x - 90, z + 55, -60f),
                            new TeamPayload.Mate(UUID.nameUUIDFromBytes(new byte[] {3}),
                                    "Daniyar", TeamPayload.NETHER, 0, 0, 0f),
                            new TeamPayload.Mate(UUID.nameUUIDFromBytes(new byte[] {4}),
                                    "Erlan", TeamPayload.OFFLINE, 0, 0, 0f))));
            openAndShot("t2_atlas_mates");
        });
        STEPS.add(DevShot::close);
        STEPS.add(() -> {
            // ClientTeam.frozen is set back to false after the team shots.
            ClientTeam.frozen = false;
            wait = 1;
        });
    }

    /** The minimap: marks, mates and world markers at several scales, the marker
     *  dialog and the whole-world atlas, explored ground, another corner and
     *  style, and off; the settings are put back at the end. */
    private static void minimap() {
        // base holds the player's block x and z from when the first step runs. Later offsets and
        // flights use it.
        final int[] base = new int[2];
        STEPS.add(() -> {
            Minecraft mc = Minecraft.getInstance();
            mc.options.hideGui = false;
            // Settings for the shots: atlas style, minimap on in the top right at scale 2, and
            // world markers on. The last step sets them again.
            ClientConfig.ATLAS_STYLE.set(AtlasPainter.Style.ATLAS);
            ClientConfig.MINIMAP_ENABLED.set(true);
            ClientConfig.MINIMAP_CORNER.set(ClientConfig.Corner.TOP_RIGHT);
            ClientConfig.MINIMAP_SCALE.set(2.0);
            ClientConfig.WORLD_MARKERS.set(true);
            base[0] = mc.player.getBlockX();
            base[1] = mc.player.getBlockZ();
            // Warms the map cache only when it is empty, then waits 60 ticks.
            if (ClientMap.cache() == null) {
                ClientMap.warmNow();
            }
            wait = 60;
        });
        STEPS.add(() -> onServer(p -> {
            // Speed and night vision for 18000 ticks, neither ambient nor visible, but with their
            // icons shown.
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 18000, 0,
                    false, false, true));
            p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 18000, 0,
                    false, false, true));
        }, 10));
        // Three marks: two near, one 700 blocks away.
        final int[][] at = new int[3][];
        STEPS.add(() -> {
            // Filled when the step runs, after base is set, so later steps read real positions:
            // two marks near the player and one 700 blocks east and 260 south.
            at[0] = new int[] {base[0] + 40, base[1] - 30};
            at[1] = new int[] {base[0] - 55, base[1] + 35};
            at[2] = new int[] {base[0] + 700, base[1] + 260};
            for (int[] m : at) {
                PacketDistributor.sendToServer(new MapMarkPayload(true, m[0], m[1]));
            }
            wait = 20;
        });
        STEPS.add(() -> {
            // {mark, glyph, colour, title}
            Object[][] look = {
                    {0, 2, 0xFFE39A33, "Дом"}, {1, 5, 0xFF4D86D0, "Склад"},
                    {2, 7, 0xFF8D6CCF, "Звёздный остров"}};
            // Each row is {mark index, glyph, colour, title}, and the mark is named by pack of its
            // position.
            for (Object[] m : look) {
                int[] p = at[(int) m[0]];
                PacketDistributor.sendToServer(new MapMarkerEditPayload(
                        MapMarksPayload.pack(p[0], p[1]),
                        (int) m[1], (int) m[2], (String) m[3]));
            }
            wait = 20;
        });
        STEPS.add(() -> {
            // Two marks shown in the world.
            ClientMarks.setInWorld(MapMarksPayload.pack(at[0][0], at[0][1]), true);
            // The first and the far third mark are shown in the world. The second stays on the map
            // only.
            ClientMarks.setInWorld(MapMarksPayload.pack(at[2][0], at[2][1]), true);
            // Two made-up mates, one near and one far.
            ClientTeam.devSet(new TeamPayload(true, "Северяне", 0x3FA7D6,
                    java.util.List.of(
                            new TeamPayload.Mate(UUID.nameUUIDFromBytes(new byte[] {1}),
                                    "Aliya", TeamPayload.OVERWORLD, base[0] - 25, base[1] - 40, 120f),
                            new TeamPayload.Mate(UUID.nameUUIDFromBytes(new byte[] {2}),
                                    "Timur", TeamPayload.OVERWORLD, base[0] + 400, base[1] - 300, -60f))));
            LOGGER.info("DEVSHOT minimap marks {}, shown in the world {}",
                    ClientMarks.marks().length, ClientMarks.shownInWorld().size());
            // Hover above, facing the first mark.
            LocalPlayer p = Minecraft.getInstance().player;
            // Hovers 12 blocks above the current spot, facing the first mark with yaw atan2(-dx,
            // dz) and pitch 15, then waits 60 ticks.
            double dx = at[0][0] + 0.5 - p.getX();
            double dz = at[0][1] + 0.5 - p.getZ();
            flyAbove(p.getX(), p.getZ(), 12,
                    (float) Math.toDegrees(Math.atan2(-dx, dz)), 15f, 60);
        });
        STEPS.add(() -> minimapShot("mm1_minimap"));
        // Look straight at the ground under the first mark.
        STEPS.add(() -> {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer p = mc.player;
            // Aims the client camera at the ground under the first mark: the yaw as above, and the
            // pitch from atan2(height drop, horizontal distance). Example: 12 blocks above and 50
            // away gives about 13.5 degrees down.
            double tx = at[0][0] + 0.5, tz = at[0][1] + 0.5;
            double ty = mc.level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types
                    .MOTION_BLOCKING, at[0][0], at[0][1]);
            double dx = tx - p.getX(), dz = tz - p.getZ();
            p.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
            p.setXRot((float) Math.toDegrees(Math.atan2(p.getEyeY() - ty, Math.hypot(dx, dz))));
            minimapShot("mm1_looking");
        });
        STEPS.add(() -> {
            // Scale 8 here and 0.5 in the next step, for the far and close minimap shots.
            ClientConfig.MINIMAP_SCALE.set(8.0);
            minimapShot("mm2_far");
        });
        STEPS.add(() -> {
            ClientConfig.MINIMAP_SCALE.set(0.5);
            minimapShot("mm3_close");
        });
        STEPS.add(() -> openAndShot("mm4_atlas"));
        STEPS.add(() -> {
            if (Minecraft.getInstance().screen instanceof AtlasScreen atlas) {
                atlas.devMarkerEditor();
            }
            pending("mm4_marker_dialog", 20);
        });
        STEPS.add(() -> {
            if (Minecraft.getInstance().screen instanceof AtlasScreen atlas) {
                atlas.devClose();
            }
            // A whole-world request for mm4b, then requestWhole(false) for mm4c.
            ClientMap.requestWhole(true);
            pending("mm4b_whole_world", 40);
        });
        STEPS.add(() -> {
            ClientMap.requestWhole(false);
            pending("mm4c_own_again", 40);
        });
        STEPS.add(DevShot::close);
        // 260 blocks east and back, to explore.
        STEPS.add(() -> flyAbove(base[0] + 260, base[1], 40, -90f, 10f, 200));
        // Back at base after 200 ticks to the east, with 400 ticks before the explored shot at
        // scale 4.
        STEPS.add(() -> flyAbove(base[0], base[1], 40, 90f, 10f, 400));
        STEPS.add(() -> {
            ClientConfig.MINIMAP_SCALE.set(4.0);
            minimapShot("mm5_explored");
        });
        STEPS.add(() -> {
            ClientConfig.MINIMAP_CORNER.set(ClientConfig.Corner.BOTTOM_LEFT);
            ClientConfig.ATLAS_STYLE.set(AtlasPainter.Style.PARCHMENT);
            ClientConfig.WORLD_MARKERS.set(false);
            minimapShot("mm6_corner_parchment");
        });
        STEPS.add(() -> {
            // mm7_off is armed by hand with no minimap gate, since the minimap is disabled.
            ClientConfig.MINIMAP_ENABLED.set(false);
            Minecraft.getInstance().options.hideGui = false;
            pendingShot = "mm7_off";
            shotDelay = 20;
            shotOfMap = false;
        });
        // Settings back.
        STEPS.add(() -> {
            // Puts back the first step's settings, except that the minimap stays disabled, and
            // clears ClientTeam.frozen.
            ClientConfig.MINIMAP_ENABLED.set(false);
            ClientConfig.MINIMAP_CORNER.set(ClientConfig.Corner.TOP_RIGHT);
            ClientConfig.MINIMAP_SCALE.set(2.0);
            ClientConfig.WORLD_MARKERS.set(true);
            ClientConfig.ATLAS_STYLE.set(AtlasPainter.Style.ATLAS);
            ClientTeam.frozen = false;
            wait = 1;
        });
    }

    /** A shot with the GUI on that also waits for the minimap. */
    private static void minimapShot(String name) {
        // Counts down from 30 only while Minimap.ready() holds. tick clears the gate after the
        // shot.
        Minecraft.getInstance().options.hideGui = false;
        pendingShot = name;
        shotDelay = 30;
        shotOfMap = false;
        shotOfMinimap = true;
    }

    /** On a flat world: what the mod finds there, and what the map key does. */
    private static void flat() {
        // Logs the generator class and what ContinentsAccess, CursedIsland and ImportedIsland
        // report on this world, 300 ticks into the part.
        STEPS.add(() -> onServer(p -> {
            ServerLevel level = p.serverLevel();
            LOGGER.info("DEVSHOT flat: generator {}, continental {}, flat {}, find {}, overworld {}, cursed {}, imported {}, spawn {}",
                    level.getChunkSource().getGenerator().getClass().getSimpleName(),
                    ContinentsAccess.continentalWorld(level),
                    ContinentsAccess.flatWorld(level),
                    ContinentsAccess.find(level),
                    ContinentsAccess.overworld(level),
                    CursedIsland.state(),
                    ImportedIsland.active(), level.getSharedSpawnPos());
        }, 300));
        STEPS.add(() -> {
            Minecraft mc = Minecraft.getInstance();
            LOGGER.info("DEVSHOT flat: before the key, screen {}", mc.screen);
            // Requests the map and logs the screen before and, 15 ticks later, after the request,
            // then takes a shot without the GUI.
            ClientMap.request();
            wait = 15;
        });
        STEPS.add(() -> {
            LOGGER.info("DEVSHOT flat: after the key, screen {}",
                    Minecraft.getInstance().screen);
            plainShot("f1_key");
        });
    }

    /** Opens the atlas and shoots it once every tile is in. */
    private static void openAndShot(String name) {
        // requestedAt lets tick log how long the atlas took to become ready.
        requestedAt = System.nanoTime();
        ClientMap.request();
        pending(name, 30);
    }

    /** A shot of the atlas, taken once it is ready. */
    private static void pending(String name, int delay) {
        // shotOfMinimap is left as it is.
        pendingShot = name;
        shotDelay = delay;
        shotOfMap = true;
    }

    /** Centres the open atlas on the point at a multiple of the fitting scale. */
    private static void fitView(double x, double z, double factor) {
        // factor multiplies the atlas's devFitPpb value, and the product is passed to view as the
        // zoom. With no atlas on screen, nothing changes.
        if (Minecraft.getInstance().screen instanceof AtlasScreen atlas) {
            atlas.view(x, z, atlas.devFitPpb() * factor);
        }
    }

    private static void close() {
        // Waits 20 ticks after closing any screen.
        Minecraft.getInstance().setScreen(null);
        wait = 20;
    }

    /**
     * The action type for onServer: it receives the server-side player.
     */
    private interface PlayerAction {
        void run(ServerPlayer player);
    }

    /** Runs the action for this player on the integrated server, then waits the given ticks. */
    private static void onServer(PlayerAction action, int then) {
        // Queues the action on the server thread and returns at once. The UUID is read on the
        // client, and the server player is looked up when the task runs; the action is skipped if
        // the player is gone. Results written by the action can only be read by a later step, and
        // when one step calls onServer twice, the last then is the wait.
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        UUID uuid = mc.player.getUUID();
        server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            if (p != null) {
                action.run(p);
            }
        });
        wait = then;
    }

    /**
     * Teleports, facing away from the start, to the nearest map cell of the
     * zone at least minDistance away whose neighbours three cells out are of
     * the same zone; flying at y, or on the ground when y is negative.
     */
    private static void travelTo(ContinentGenerator.Zone zone, double minDistance, int y, int then) {
        // With no cache, logs a warning and leaves wait as it is.
        ClientMap.Cache c = ClientMap.cache();
        Minecraft mc = Minecraft.getInstance();
        if (c == null) {
            LOGGER.warn("DEVSHOT no map data yet");
            return;
        }
        double px = mc.player.getX(), pz = mc.player.getZ();
        double best = Double.POSITIVE_INFINITY, bx = px, bz = pz;
        // Checks every second cell on both axes, a quarter of the grid. A cell counts if its zone
        // matches, it lies at least minDistance from the player, and surrounded holds; the nearest
        // one wins.
        for (int j = 0; j < c.cells(); j += 2) {
            for (int i = 0; i < c.cells(); i += 2) {
                if (ContinentGenerator.Zone.values()[c.zones()[j * c.cells() + i] & 0xF] != zone) {
                    continue;
                }
                double x = c.minX() + (i + 0.5) * 16;
                double z = c.minZ() + (j + 0.5) * 16;
                double d = Math.hypot(x - px, z - pz);
                if (d >= minDistance && d < best && surrounded(c, i, j, zone)) {
                    best = d;
                    bx = x;
                    bz = z;
                }
            }
        }
        // With no match, the target stays at the player's position and best stays infinite.
        double tx = bx, tz = bz;
        // The yaw from atan2(-dx, dz) faces along the travel direction, away from the start, with
        // pitch 20.
        float yaw = (float) Math.toDegrees(Math.atan2(-(tx - px), tz - pz));
        LOGGER.info("DEVSHOT travel to {} {} {} ({} blocks)",
                tx, y, tz, Math.round(best));
        onServer(p -> {
            ServerLevel level = p.serverLevel();
            level.getChunk((int) Math.floor(tx) >> 4, (int) Math.floor(tz) >> 4);
            // A y of 0 or more flies at that height. A negative y uses the ground without leaves
            // at the target, with flight off.
            double ty = y >= 0 ? y
                    : level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) tx, (int) tz);
            p.getAbilities().flying = y >= 0;
            p.onUpdateAbilities();
            p.teleportTo(level, tx, ty, tz, yaw, 20f);
        }, then);
    }

    private static boolean surrounded(ClientMap.Cache c, int i, int j, ContinentGenerator.Zone zone) {
        // Nine cells on a grid three apart, including the cell itself, must all exist and be of
        // the zone. Example: i 10, j 10 checks every pair of i and j from 7, 10 and 13.
        for (int dj = -3; dj <= 3; dj += 3) {
            for (int di = -3; di <= 3; di += 3) {
                int x = i + di, z = j + dj;
                if (x < 0 || z < 0 || x >= c.cells() || z >= c.cells()
                        || ContinentGenerator.Zone.values()[c.zones()[z * c.cells() + x] & 0xF] != zone) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void shot(String name) {
        // Screenshot.grab saves into the screenshots folder of the game directory as
        // NAME_name.png, for example run_5_world.png when NAME is run, and its result message goes
        // to the log.
        Minecraft mc = Minecraft.getInstance();
        Window w = mc.getWindow();
        LOGGER.info("DEVSHOT shot {} ({}x{}, gui scale {})", name, w.getWidth(), w.getHeight(), w.getGuiScale());
        Screenshot.grab(mc.gameDirectory, NAME + "_" + name + ".png", mc.getMainRenderTarget(),
                msg -> LOGGER.info("DEVSHOT {}", msg.getString()));
    }
}
