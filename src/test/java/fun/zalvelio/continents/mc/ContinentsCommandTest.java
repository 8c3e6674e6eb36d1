/*
 * Registers the continents command tree in a fresh dispatcher and walks it to check that each
 * expected branch is executable and that the root has exactly eight children. It checks that
 * permission level 2 may use the root and level 0 may not. Finally it runs three branches with
 * hand-built contexts and reads their effects back through WorldWeather, HeatService and
 * ColdService.
 */
package fun.zalvelio.continents.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ContinentsCommandTest {

    /**
     * Follows one child per space-separated word from the dispatcher root and fails with the whole
     * path as soon as a step is missing.
     */
    private static CommandNode<CommandSourceStack> node(CommandDispatcher<CommandSourceStack> d, String path) {
        CommandNode<CommandSourceStack> n = d.getRoot();
        for (String part : path.split(" ")) {
            n = n.getChild(part);
            assertNotNull(n, "no " + path);
        }
        return n;
    }

    @Test
    void theTreeHasTheBranchesAndTheyReachTheServices() throws Exception {
        CommandDispatcher<CommandSourceStack> d = new CommandDispatcher<>();
        ContinentsCommand.register(d);
        for (String path : List.of("show", "weather storm", "weather clear", "weather auto",
                "weather winter storm", "weather winter clear", "weather winter auto",
                "weather desert warn", "weather desert storm", "weather desert auto",
                "cold targets amount", "heat targets amount", "wind targets amount",
                "quake warn", "quake start", "quake auto", "acidrain", "acidrain start", "acidrain stop", "cursed")) {
            // A non-null command means the branch runs on its own, not only as a step towards
            // deeper arguments.
            assertNotNull(node(d, "continents " + path).getCommand(), path);
        }
        // Eight matches the distinct first words in the list above: show, weather, cold, heat,
        // wind, quake, acidrain and cursed.
        assertEquals(8, node(d, "continents").getChildren().size());

        // Server, level and player are built directly, so the commands run without a started game.
        MinecraftServer server = new MinecraftServer() {};
        ServerLevel level = new ServerLevel(server);
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "tr_cmd"));
        CommandSourceStack op = new CommandSourceStack(server, level, player, Vec3.ZERO, 2);
        assertTrue(node(d, "continents").canUse(op));
        assertFalse(node(d, "continents").canUse(new CommandSourceStack(server, level, player, Vec3.ZERO, 0)));

        // The argument map is empty because this branch takes no arguments. After it runs, the
        // winter blizzard reads 1.0 for seed 42 at tick 0 whatever the schedule says.
        node(d, "continents weather winter storm").getCommand().run(new CommandContext<>(op, Map.of()));
        assertEquals(1.0, WorldWeather.winterBlizzard(42L, 0));
        // Puts winter weather back on its schedule before the test ends.
        node(d, "continents weather winter auto").getCommand().run(new CommandContext<>(op, Map.of()));
        // Arguments are looked up by their names "targets" and "amount", so these keys must match
        // the names used when the tree is built.
        node(d, "continents heat targets amount").getCommand().run(
                new CommandContext<>(op, Map.of("targets", List.of(player), "amount", 70)));
        assertEquals(70.0, HeatService.heat(player));
        node(d, "continents cold targets amount").getCommand().run(
                new CommandContext<>(op, Map.of("targets", List.of(player), "amount", 45)));
        assertEquals(45.0, ColdService.cold(player));
    }
}
