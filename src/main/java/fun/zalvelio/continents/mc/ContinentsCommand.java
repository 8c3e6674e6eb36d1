/*
 * Registers the /continents operator command tree. register() builds the branches from small
 * helpers that add one literal child per mode, or a player selector with a bounded amount. Each
 * branch forwards to the service that owns the state, and this class keeps no state of its own.
 */
package fun.zalvelio.continents.mc;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fun.zalvelio.continents.core.ContinentGenerator;
import fun.zalvelio.continents.core.names.WorldNames;

import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /continents} for operators: open the whole map, force the island, winter and desert weather,
 * set cold and heat, blow a gust, force a quake, force the acid rain and see the cursed island's progress.
 */
final class ContinentsCommand {
    private ContinentsCommand() {
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The weather node takes the island modes as direct children and winter and desert as
        // sub-branches. Both /continents weather storm and /continents weather winter storm are
        // valid.
        LiteralArgumentBuilder<CommandSourceStack> weather = modes("weather", "Погода штормового острова",
                new String[]{"storm", "clear", "auto"}, (s, mode) -> WorldWeather.forceIsland(mode));
        // The desert force also takes the game time of the command source's level.
        weather.then(modes("winter", "Погода зимнего материка", new String[]{"storm", "clear", "auto"},
                        (s, mode) -> WorldWeather.forceWinter(mode)))
                .then(modes("desert", "Песчаная буря", new String[]{"warn", "storm", "auto"},
                        (s, mode) -> WorldWeather.forceDesert(mode, s.getLevel().getGameTime())));
        // Every branch needs permission level 2. cold and heat accept amounts 0 to 3600, wind 0 to
        // 20.
        dispatcher.register(Commands.literal("continents")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("show").executes(c -> {
                    // getPlayerOrException makes this branch fail when run by a source that is not
                    // a player, such as the console.
                    MapRequests.open(c.getSource().getPlayerOrException(), false, true, 0L);
                    return 1;
                }))
                .then(weather)
                .then(players("cold", "Холод", 3600, (p, v) -> ColdService.set(p, v)))
                .then(players("heat", "Жара", 3600, (p, v) -> HeatService.set(p, v)))
                .then(players("wind", "Порыв ветра", 20, (p, v) -> WindService.gust(p, v, false)))
                .then(modesIf("quake", "Землетрясение", new String[]{"warn", "start", "auto"}, ContinentsCommand::quake))
                .then(Commands.literal("acidrain")
                        .executes(c -> {
                            // Acid rain timing uses the server tick count, not a level's game
                            // time.
                            long now = c.getSource().getServer().getTickCount();
                            float strength = AcidRain.strength();
                            long next = AcidRain.secondsToNext(now);
                            // A negative next value leaves the wait out of the message.
                            c.getSource().sendSuccess(() -> Component.literal("Кислотный дождь: сила "
                                    + String.format(java.util.Locale.ROOT, "%.2f", strength)
                                    + (next < 0 ? "" : ", следующий через " + next + " с")), false);
                            return 1;
                        })
                        .then(Commands.literal("start").executes(c -> acidRain(c, 1)))
                        .then(Commands.literal("stop").executes(c -> acidRain(c, -1))))
                .then(Commands.literal("cursed").executes(c -> {
                    CursedIsland.State st = CursedIsland.state();
                    // Without a cursed island the command fails with result 0.
                    if (st == null) {
                        c.getSource().sendFailure(Component.literal("Проклятого острова нет"));
                        return 0;
                    }
                    // generatedChunks returns two counts, shown as done[0] of done[1].
                    int[] done = CursedIsland.generatedChunks(c.getSource().getServer().overworld());
                    c.getSource().sendSuccess(() -> Component.literal("Проклятый остров у " + Math.round(st.island().x())
                            + " " + Math.round(st.island().z()) + ", радиус " + Math.round(st.landRadius())
                            + ": сгенерировано чанков " + done[0] + " из " + done[1]), false);
                    return 1;
                })));
    }

    /** A literal with a child per mode; each runs the action with the mode's name (false = failed). */
    private static LiteralArgumentBuilder<CommandSourceStack> modesIf(String name, String label, String[] modes,
            BiPredicate<CommandSourceStack, String> action) {
        LiteralArgumentBuilder<CommandSourceStack> node = Commands.literal(name);
        for (String mode : modes) {
            // The lambda captures this iteration's mode, so each child runs with its own mode
            // name.
            node.then(Commands.literal(mode).executes(c -> {
                // A failed action returns 0 and sends no success message; the action reports its
                // own failure.
                if (!action.test(c.getSource(), mode)) return 0;
                // Passing true broadcasts the success to other operators as well.
                c.getSource().sendSuccess(() -> Component.literal(label + ": " + mode), true);
                return 1;
            }));
        }
        return node;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> modes(String name, String label, String[] modes,
            BiConsumer<CommandSourceStack, String> action) {
        // Wraps an action that cannot fail so that it always reports success.
        return modesIf(name, label, modes, (s, mode) -> {
            action.accept(s, mode);
            return true;
        });
    }

    /** {@code <name> <targets> <amount>}: applies the amount to each target player. */
    private static LiteralArgumentBuilder<CommandSourceStack> players(String name, String label, int max,
            BiConsumer<ServerPlayer, Integer> action) {
        return Commands.literal(name).then(Commands.argument("targets", EntityArgument.players())
                .then(Commands.argument("amount", IntegerArgumentType.integer(0, max)).executes(c -> {
                    int amount = IntegerArgumentType.getInteger(c, "amount");
                    int n = 0;
                    for (ServerPlayer p : EntityArgument.getPlayers(c, "targets")) {
                        action.accept(p, amount);
                        n++;
                    }
                    // n changes inside the loop, so its final value is copied into an effectively
                    // final variable for the message lambda. The command result is the number of
                    // players affected.
                    int count = n;
                    c.getSource().sendSuccess(() -> Component.literal(label + " " + amount + ": игроков " + count), true);
                    return count;
                })));
    }

    /** Forces the quake of the island group at the source's position. */
    private static boolean quake(CommandSourceStack source, String mode) {
        ServerLevel level = source.getServer().overworld();
        ContinentsAccess.Found found = ContinentsAccess.find(level);
        Vec3 at = source.getPosition();
        // Without a generator, or with no island within 2000 blocks of the source, island stays
        // null and the command fails.
        ContinentGenerator.Island island = found == null ? null
                : found.generator().nearestIsland(at.x, at.z, 2000, true);
        // group() maps any island to its whole group, so every island of a group forces the same
        // quake.
        WorldNames.Group group = island == null ? null : ContinentsAccess.names(found).group(island);
        if (group == null) {
            source.sendFailure(Component.literal("Рядом нет группы островов").withStyle(ChatFormatting.RED));
            return false;
        }
        // The quake is keyed by the group's key and timed by the overworld's game time.
        QuakeService.force(group.key(), mode, level.getGameTime());
        return true;
    }

    /**
     * start passes mode 1 and stop passes -1.
     */
    private static int acidRain(CommandContext<CommandSourceStack> c, int mode) throws CommandSyntaxException {
        ImportedIsland.Active active = ImportedIsland.active();
        // Passes the mode, the server tick count, and the active imported island's acid rain
        // settings, or null when no imported island is active.
        AcidRain.force(mode, c.getSource().getServer().getTickCount(),
                active == null ? null : active.descriptor().acidRain());
        // The message follows the mode: 1 reports a start, anything else a return to the schedule.
        c.getSource().sendSuccess(() -> Component.literal(mode == 1 ? "Кислотный дождь начался"
                : "Кислотный дождь: снова по расписанию"), true);
        return 1;
    }
}
