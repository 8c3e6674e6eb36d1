/*
 * Registers the trcores tree through a RegisterCommandsEvent and compares each branch's child
 * names as ordered lists. It then checks permissions: at level 0 only the map branch is usable,
 * and its targets child and every other branch are not. Level 2 is enough for reset.
 */
package fun.zalvelio.cores.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.Test;

class CoreCommandsTest {

    @Test
    void treeHasTheBranchesAndOnlyTheOwnMapIsOpenToAll() {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        CoreCommands.register(new RegisterCommandsEvent(dispatcher, Commands.CommandSelection.ALL));
        CommandNode<CommandSourceStack> root = dispatcher.getRoot().getChild("trcores");
        // Comparing lists also fixes the order in which getChildren returns the branches.
        assertEquals(List.of("map", "play", "heart", "unlocks", "protect", "coords", "ender", "reset"), names(root));
        assertEquals(List.of("editor", "cooldown", "pos"), names(root.getChild("heart")));
        assertEquals(List.of("start", "next", "stop"), names(root.getChild("heart").getChild("pos")));
        assertEquals(List.of("add", "remove", "list"), names(root.getChild("protect")));
        assertEquals(List.of("list", "refresh", "set", "clear"), names(root.getChild("coords")));
        assertEquals(List.of("status", "respawn", "reset", "call", "dialog", "tier"), names(root.getChild("ender")));
        // Server, level and entity are null, so canUse here depends on the permission level alone.
        CommandSourceStack player = new CommandSourceStack(null, null, null, Vec3.ZERO, 0);
        assertTrue(root.getChild("map").canUse(player));
        // The player may open their own map, but the targets argument needs a higher level.
        assertFalse(root.getChild("map").getChild("targets").canUse(player));
        for (String admin : List.of("play", "heart", "unlocks", "protect", "coords", "ender", "reset"))
            assertFalse(root.getChild(admin).canUse(player), admin);
        assertTrue(root.getChild("reset").canUse(new CommandSourceStack(null, null, null, Vec3.ZERO, 2)));
    }

    private static List<String> names(CommandNode<CommandSourceStack> node) {
        return node.getChildren().stream().map(CommandNode::getName).toList();
    }
}
