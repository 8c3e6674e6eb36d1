/*
 * Builds the /trcores Brigadier command tree and sends each branch to a small static handler. Each
 * handler reads its arguments from the command context and calls into the config, player
 * attachments, heart, unlock, protection or End helpers. It then reports back to the command
 * source. register must be given the commands event so the dispatcher receives the tree, and no
 * handler runs until its command is executed. No state is kept in this class. Handlers return 0
 * when they reject the input and otherwise 1 or a count of what they handled, and Brigadier uses
 * that as the command's result.
 */
package fun.zalvelio.cores.activation;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.CoresConfig;
import fun.zalvelio.cores.HeartProtocol;
import fun.zalvelio.cores.block.CoreBlock;
import fun.zalvelio.cores.heart.HeartAdmin;
import fun.zalvelio.cores.heart.HeartManager;
import fun.zalvelio.cores.network.AtlasOpenPayload;
import fun.zalvelio.cores.protect.StructureGuard;
import fun.zalvelio.cores.unlock.CoreUnlocks;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** The /trcores commands: core map, activation test, heart, unlocks, protection, map coordinates, ender keeper and reset. */
public final class CoreCommands {
    /**
     * The class has only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private CoreCommands() {}

    /**
     * Every top-level branch except map carries requires(admin), and inside map the targets
     * argument is gated too, so a player without permission can only open their own atlas.
     * Handlers fetch arguments by the names used in this tree ("targets", "pos", "core", "name",
     * "radius", "tier", "player", "seed"). Renaming a node here must be matched in every handler
     * that reads it, and a handler can only be attached under nodes that define the names it
     * reads.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The nesting of the then calls sets each node's parent, so a misplaced closing bracket
        // silently moves a whole branch under another node.
        dispatcher.register(Commands.literal("trcores")
                .then(Commands.literal("map")
                        // No arguments: the caller opens their own map.
                        .executes(ctx -> map(ctx, List.of(ctx.getSource().getPlayerOrException()), ""))
                        // An argument opens someone else's map: /trcores map <players> [core]
                        .then(Commands.argument("targets", EntityArgument.players())
                                .requires(CoreCommands::admin)
                                .executes(ctx -> map(ctx, EntityArgument.getPlayers(ctx, "targets"), ""))
                                .then(Commands.argument("core", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(CoresConfig.unlockableCores(), b))
                                        .executes(ctx -> map(ctx,
                                                EntityArgument.getPlayers(ctx, "targets"),
                                                StringArgumentType.getString(ctx, "core"))))))
                // Play a core's activation by hand: /trcores play <pos> [players]
                .then(Commands.literal("play")
                        .requires(CoreCommands::admin)
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> play(ctx, List.of(ctx.getSource().getPlayerOrException())))
                                .then(Commands.argument("targets", EntityArgument.players())
                                        .executes(ctx -> play(ctx, EntityArgument.getPlayers(ctx, "targets"))))))
                .then(Commands.literal("heart")
                        .requires(CoreCommands::admin)
                        // Heart settings: the editor, and the cooldown on/off (status by default).
                        .then(Commands.literal("editor")
                                .executes(c -> HeartAdmin.open(c.getSource())))
                        .then(Commands.literal("cooldown")
                                .executes(c -> HeartAdmin.cooldown(c.getSource(), null))
                                .then(Commands.literal("status")
                                        .executes(c -> HeartAdmin.cooldown(c.getSource(), null)))
                                .then(Commands.literal("off")
                                        .executes(c -> HeartAdmin.cooldown(c.getSource(), false)))
                                .then(Commands.literal("on")
                                        .executes(c -> HeartAdmin.cooldown(c.getSource(), true))))
                        // Drive the heart: /trcores heart <pos> start [seed] | next | stop
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .then(Commands.literal("start")
                                        .executes(ctx -> heart(ctx, true, null))
                                        // A seed fixes the plan, which is reported back.
                                        .then(Commands.argument("seed", IntegerArgumentType.integer())
                                                .executes(ctx -> heart(ctx, true,
                                                        IntegerArgumentType.getInteger(ctx, "seed")))))
                                .then(Commands.literal("next")
                                        .executes(CoreCommands::heartNext))
                                .then(Commands.literal("stop")
                                        .executes(ctx -> heart(ctx, false, null)))))
                .then(Commands.literal("unlocks")
                        .requires(CoreCommands::admin)
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.literal("list").executes(c -> unlocks(c, 0)))
                                .then(Commands.literal("grant")
                                        .then(Commands.argument("core", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(CoresConfig.unlockableCores(), b))
                                                .executes(c -> unlocks(c, 1))))
                                .then(Commands.literal("revoke")
                                        .then(Commands.argument("core", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(CoresConfig.unlockableCores(), b))
                                                .executes(c -> unlocks(c, 2))))))
                // Protected structure zones. See StructureGuard.
                .then(Commands.literal("protect")
                        .requires(CoreCommands::admin)
                        .then(Commands.literal("add")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 512))
                                                .executes(c -> protect(c, null))
                                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                                        .executes(c -> protect(c, BlockPosArgument.getBlockPos(c, "pos")))))))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .executes(CoreCommands::unprotect)))
                        .then(Commands.literal("list")
                                .executes(CoreCommands::protectList)))
                // Map-core coordinates kept in the config.
                // "set" at the source position or a given one; "clear" removes; "list" shows them.
                .then(Commands.literal("coords")
                        .requires(CoreCommands::admin)
                        .then(Commands.literal("list")
                                .executes(CoreCommands::coordsList))
                        // Offer core maps to the villagers near the source.
                        .then(Commands.literal("refresh")
                                .executes(CoreCommands::coordsRefresh))
                        .then(Commands.literal("set")
                                .then(Commands.argument("core", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(CoresConfig.mapCores(), b))
                                        .executes(c -> coordsSet(c, BlockPos.containing(
                                                c.getSource().getPosition())))
                                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                                .executes(c -> coordsSet(c,
                                                        BlockPosArgument.getBlockPos(c, "pos"))))))
                        .then(Commands.literal("clear")
                                .then(Commands.argument("core", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(CoresConfig.mapCores(), b))
                                        .executes(c -> coordsSet(c, null)))))
                .then(Commands.literal("ender")
                        .requires(CoreCommands::admin)
                        // End keeper: status, respawn, reset, and test hooks.
                        .then(Commands.literal("status")
                                .executes(c -> ender(c, 0)))
                        .then(Commands.literal("respawn")
                                .executes(c -> ender(c, 1)))
                        .then(Commands.literal("reset")
                                .executes(c -> ender(c, 2)))
                        // Test: fire the core's call of a tier now.
                        .then(Commands.literal("call")
                                .then(Commands.argument("tier", IntegerArgumentType.integer(1, 3))
                                        .executes(c -> enderCall(c, IntegerArgumentType.getInteger(c, "tier")))))
                        // Test: open the core dialog for that player.
                        .then(Commands.literal("dialog")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(c -> enderDialog(c, EntityArgument.getPlayer(c, "player")))))
                        // Test: set the living dragon's tier.
                        .then(Commands.literal("tier")
                                .then(Commands.argument("tier", IntegerArgumentType.integer(0, 3))
                                        .executes(c -> enderTier(c, IntegerArgumentType.getInteger(c, "tier"))))))
                // Forget the targets' activated cores: all of them, or only the one at pos.
                .then(Commands.literal("reset")
                        .requires(CoreCommands::admin)
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> reset(ctx, null))
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .executes(ctx -> reset(ctx,
                                                BlockPosArgument.getBlockPos(ctx, "pos"))))))
        );
    }

    /**
     * Permission level 2 is the vanilla game-master level used by cheat commands, and it guards
     * every branch here except the caller's own map.
     */
    private static boolean admin(CommandSourceStack source) {
        return source.hasPermission(2);
    }

    /**
     * The loop walks the configured map-core ids rather than the placed map, so cores with no
     * position still get a line with a not-placed mark. The header shows placed count over
     * configured count. The result is the placed count, so with nothing placed the command still
     * succeeds but returns 0.
     */
    private static int coordsList(CommandContext<CommandSourceStack> ctx) {
        Map<String, CoresConfig.Place> placed = CoresConfig.placedCores();
        StringBuilder out = new StringBuilder("Ядра на картах картографов ("
                + placed.size() + " из " + CoresConfig.mapCores().size() + "):");
        for (String id : CoresConfig.mapCores()) {
            CoresConfig.Place p = placed.get(id);
            out.append("\n  ").append(id).append(": ")
                    .append(p == null ? "не поставлено" : p.toString());
        }
        // The text is built once into a fixed string, and the success supplier returns that
        // string.
        String text = out.toString();
        ctx.getSource().sendSuccess(() -> Component.literal(text), false);
        return placed.size();
    }

    /** Offers core maps to the villagers in a 128-block box around the source. */
    private static int coordsRefresh(CommandContext<CommandSourceStack> ctx) {
        // Villagers are searched in the level the command runs in, not in the level of any stored
        // core position.
        ServerLevel level = ctx.getSource().getLevel();
        // AABB.ofSize centres the box on the source with full side lengths of 128, so it reaches
        // 64 blocks each way along every axis.
        AABB box = AABB.ofSize(ctx.getSource().getPosition(), 128, 128, 128);
        int n = 0;
        for (Villager v : level.getEntitiesOfClass(Villager.class, box)) {
            // Only villagers for which CoreMaps.offerFor returns true are counted, so the reply
            // counts those offers, not every villager found.
            if (CoreMaps.offerFor(v)) {
                n++;
            }
        }
        // n is changed inside the loop and so is not effectively final, so this copy lets the
        // message lambda capture it.
        int count = n;
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Картографов с картой ядра рядом: " + count), false);
        return n;
    }

    /**
     * Shared by set and clear: a null pos means clear and stores an empty string. Otherwise the
     * entry is "dimension x y z", with the dimension taken from the source's level, not from the
     * position argument. For example, a source in the overworld setting 100 64 -20 stores
     * "minecraft:overworld 100 64 -20". Unknown core ids are rejected before anything is written.
     */
    private static int coordsSet(CommandContext<CommandSourceStack> ctx, BlockPos pos) {
        String core = StringArgumentType.getString(ctx, "core");
        // MAPS decides which ids can be set or cleared, so only its keys are accepted, whatever
        // the suggestions offer.
        ModConfigSpec.ConfigValue<String> value = CoresConfig.MAPS.get(core);
        if (value == null) {
            ctx.getSource().sendFailure(Component.literal(
                    "Нет такого ядра для карт: " + core));
            return 0;
        }
        String entry = pos == null ? ""
                : ctx.getSource().getLevel().dimension().location()
                + " " + pos.getX() + " " + pos.getY() + " " + pos.getZ();
        // set changes the in-memory value and save writes the config to disk. Without save the new
        // coordinates would not outlast a restart.
        value.set(entry);
        value.save();
        // The broadcast flag is true, so other operators see the change in their chat, unlike list
        // and refresh, which reply only to the caller.
        ctx.getSource().sendSuccess(() -> Component.literal(pos == null
                ? core + ": убрано с карт картографов"
                : core + ": " + entry + " (картографы продают карту)"), true);
        return 1;
    }

    /** Opens the core atlas on the targets' screens, at {@code core} if it is not empty. */
    private static int map(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> players, String core) {
        int sent = 0;
        // Each target gets at most one packet, and the result is how many packets went out.
        for (ServerPlayer player : players) {
            // Without the client channel the map cannot be drawn: skip the player.
            if (player.connection != null && player.connection.hasChannel(AtlasOpenPayload.TYPE)) {
                PacketDistributor.sendToPlayer(player, new AtlasOpenPayload(core));
                sent++;
            }
        }
        // A copy for the lambda, because sent is changed in the loop.
        int opened = sent;
        // With no packet sent at all, a failure is reported. Otherwise a success line is shown
        // only when it tells the caller something new: more than one target, a source that is not
        // a player, or a target list that leaves out the caller. A player who opens only their own
        // map gets the screen and no chat line. For example, an operator targeting themselves and
        // one other player sees the count 2.
        if (opened == 0) {
            ctx.getSource().sendFailure(Component.literal(
                    "Карта ядер не открылась: у игрока старая версия мода"));
        } else if (players.size() > 1 || ctx.getSource().getPlayer() == null
                || !players.contains(ctx.getSource().getPlayer())) {
            ctx.getSource().sendSuccess(() -> Component.literal("Карта ядер открыта: " + opened), false);
        }
        return opened;
    }

    /**
     * what picks the action: 0 lists, 1 grants and any other value revokes. Grant and revoke first
     * check the id against unlockableCores, so a typo fails with 0 and leaves the player
     * untouched. After any change the current set is read back and shown, so the reply confirms
     * the result. The line is broadcast only when something changed, and the result is the number
     * of cores unlocked after the action.
     */
    private static int unlocks(CommandContext<CommandSourceStack> ctx, int what) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        if (what != 0) {
            String id = StringArgumentType.getString(ctx, "core");
            if (!CoresConfig.unlockableCores().contains(id)) {
                ctx.getSource().sendFailure(Component.literal("Нет такого ядра: " + id));
                return 0;
            }
            if (what == 1) {
                CoreUnlocks.unlock(player, id);
            } else {
                CoreUnlocks.revoke(player, id);
            }
        }
        // The set is read after the grant or revoke, so the list always reflects the change just
        // made.
        Set<String> cores = CoreUnlocks.unlocked(player);
        ctx.getSource().sendSuccess(() -> Component.literal(player.getName().getString()
                + " открыл: " + (cores.isEmpty() ? "ничего" : String.join(", ", cores))), what != 0);
        return cores.size();
    }

    /**
     * Without pos, the centre is the source position floored to a block by BlockPos.containing.
     * The radius is limited to 1 to 512 by its argument type. The cube size in the message is 2 *
     * radius + 1: radius 16 gives 33, the centre block plus 16 on each side.
     */
    private static int protect(CommandContext<CommandSourceStack> ctx, BlockPos at) {
        String name = StringArgumentType.getString(ctx, "name");
        int radius = IntegerArgumentType.getInteger(ctx, "radius");
        BlockPos centre = at != null ? at : BlockPos.containing(ctx.getSource().getPosition());
        // The boolean from StructureGuard.add only chooses between the two message wordings. The
        // zone is stored for the source's level.
        boolean replaced = StructureGuard.add(ctx.getSource().getLevel(), name, centre, radius);
        ctx.getSource().sendSuccess(() -> Component.literal((replaced
                ? "Защита обновлена: " : "Структура защищена: ") + name
                + " — центр " + centre.toShortString() + ", радиус " + radius
                + " (куб " + (2 * radius + 1) + " блоков)"), true);
        return 1;
    }

    /**
     * The name is looked up only in the source's level, so a zone with the same name in another
     * dimension is not found and the command returns 0.
     */
    private static int unprotect(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        if (!StructureGuard.remove(ctx.getSource().getLevel(), name)) {
            ctx.getSource().sendFailure(Component.literal(
                    "Нет защиты с именем " + name + " в этом измерении"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Защита снята: " + name), true);
        return 1;
    }

    /**
     * Sends one line per zone in the current level, then a total line. The result is that total,
     * which is 0 when the level has no zones.
     */
    private static int protectList(CommandContext<CommandSourceStack> ctx) {
        int n = 0;
        for (StructureGuard.Region r : StructureGuard.regions(ctx.getSource().getLevel())) {
            n++;
            // Each loop pass captures its own region r, so every supplier prints its own zone.
            ctx.getSource().sendSuccess(() -> Component.literal(" " + r.name()
                    + ": центр " + r.centre().toShortString() + ", радиус " + r.radius()), false);
        }
        int count = n;
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Защищённых структур в этом измерении: " + count), false);
        return n;
    }

    /** Ender keeper: status (0), respawn (1) or reset (2), then the status line. */
    private static int ender(CommandContext<CommandSourceStack> ctx, int what) {
        // The End level is taken from the server, not from the source, so these commands work from
        // any dimension. If the server has no End level, the command returns 0 with no message.
        ServerLevel level = ctx.getSource().getServer().getLevel(Level.END);
        if (level == null) {
            return 0;
        }
        switch (what) {
            case 1 -> {
                // The boolean from respawn only chooses between the two reply lines.
                boolean ok = EnderKeeper.respawn(level);
                ctx.getSource().sendSuccess(() -> Component.literal(ok
                ? "End crystals placed, respawn asked"
                : "No exit portal yet"), true);
            }
            // Reset sends no line of its own, and the status line below reports the result.
            case 2 -> EnderKeeper.reset(level);
            default -> { }
        }
        // Status is read after the action, so it shows the state the action left behind.
        String line = EnderKeeper.status(level);
        ctx.getSource().sendSuccess(() -> Component.literal("Ender keeper: " + line), false);
        return 1;
    }

    /** Test: fire the core's call of the given tier now. */
    private static int enderCall(CommandContext<CommandSourceStack> ctx, int tier) {
        // The tier is limited to 1 to 3 by the argument type. As in ender, a missing End level
        // returns 0 silently.
        ServerLevel level = ctx.getSource().getServer().getLevel(Level.END);
        if (level == null) {
            return 0;
        }
        boolean ok = EnderSummon.callForTest(level, tier);
        ctx.getSource().sendSuccess(() -> Component.literal(ok
                ? "The ender core calls tier " + tier
                : "The core cannot call now: " + EnderKeeper.status(level)), true);
        return ok ? 1 : 0;
    }

    /** Test: open the core dialog for the given player. */
    private static int enderDialog(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        // Unlike the other End test hooks, this one needs no End level lookup and passes only the
        // chosen player to EnderSummon.
        boolean ok = EnderSummon.dialogForTest(player);
        ctx.getSource().sendSuccess(() -> Component.literal(ok
                ? "Dialog sent" : "No ender core at the station"), false);
        return ok ? 1 : 0;
    }

    /** Test: set the living dragon's tier. */
    private static int enderTier(CommandContext<CommandSourceStack> ctx, int tier) {
        // This tier argument allows 0, unlike call, which starts at 1.
        ServerLevel level = ctx.getSource().getServer().getLevel(Level.END);
        if (level == null) {
            return 0;
        }
        boolean ok = EnderSummon.tierForTest(level, tier);
        ctx.getSource().sendSuccess(() -> Component.literal(ok
                ? "The dragon is tier " + tier + " now" : "No living dragon"), true);
        return ok ? 1 : 0;
    }

    /**
     * The result is the number of targets. Because EntityArgument.players throws when no player
     * matches, a successful run has at least one target.
     */
    private static int play(CommandContext<CommandSourceStack> ctx, Collection<ServerPlayer> players)
            throws CommandSyntaxException {
        // getLoadedBlockPos throws a syntax exception for an unloaded or out-of-world position, so
        // such positions fail before the block check.
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
        // The pattern variable core is bound only when the block is a CoreBlock, and quake below
        // needs it.
        if (!(ctx.getSource().getLevel().getBlockState(pos).getBlock() instanceof CoreBlock core)) {
            ctx.getSource().sendFailure(Component.translatable("commands.trcores.not_a_core"));
            return 0;
        }
        // The activation is played once for each target player.
        for (ServerPlayer player : players) {
            CoreActivation.play(player, pos);
        }
        // The quake runs once per command at pos, however many targets there are.
        CoreActivation.quake(ctx.getSource().getLevel(), pos, core);
        int count = players.size();
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.trcores.play.success", count), true);
        return count;
    }

    // Starts or stops the heart at pos; with a seed, its plan is reported.
    private static int heart(CommandContext<CommandSourceStack> ctx, boolean start, Integer seed)
            throws CommandSyntaxException {
        // Shared by start and stop. A seed only reaches this method from the start branch.
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
        // A false result from HeartManager.command is reported with the not-a-core message and
        // returns 0.
        if (!HeartManager.command(ctx.getSource().getLevel(), pos, start, seed)) {
            ctx.getSource().sendFailure(Component.translatable("commands.trcores.not_a_core"));
            return 0;
        }
        // With a seed, the plan for that seed is computed again here from HeartProtocol.plan and
        // is sent instead of the plain start message.
        if (seed != null) {
            StringBuilder plan = new StringBuilder();
            for (HeartProtocol.Kind kind : HeartProtocol.plan(seed)) {
                // The separator goes in only when the builder already has text, so keys a, b and c
                // become "a, b, c" with no leading comma.
                plan.append(plan.isEmpty() ? "" : ", ").append(kind.key());
            }
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    "commands.trcores.heart.start_seed", seed, plan.toString()), true);
            return 1;
        }
        ctx.getSource().sendSuccess(() -> Component.translatable(
                start ? "commands.trcores.heart.start" : "commands.trcores.heart.stop"), true);
        return 1;
    }

    /** {@code /trcores heart <pos> next}: advances the heart at pos. */
    private static int heartNext(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The same loaded-position check as heart applies, so an unloaded position fails before
        // HeartManager is called.
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(ctx, "pos");
        // A false result from HeartManager.next is reported with the same not-a-core message as
        // heart.
        if (!HeartManager.next(ctx.getSource().getLevel(), pos)) {
            ctx.getSource().sendFailure(Component.translatable("commands.trcores.not_a_core"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.translatable("commands.trcores.heart.next"), true);
        return 1;
    }

    /**
     * A null pos clears each target's whole set and adds up the counts returned by clear. With
     * pos, only that entry is removed. For example, two targets holding 3 and 0 activated cores
     * give total 3 over 2 players.
     */
    private static int reset(CommandContext<CommandSourceStack> ctx, BlockPos pos) throws CommandSyntaxException {
        Collection<ServerPlayer> players = EntityArgument.getPlayers(ctx, "targets");
        int removed = 0;
        for (ServerPlayer player : players) {
            // Activated cores are read from each player's own data attachment, so targets are
            // reset independently.
            ActivatedCores data = player.getData(CoreRegistry.ACTIVATED_CORES);
            if (pos == null) {
                removed += data.clear();
            } else if (data.remove(GlobalPos.of(ctx.getSource().getLevel().dimension(), pos))) {
                removed++;
            }
        }
        // A copy for the message lambda, because removed is changed in the loop.
        int total = removed;
        ctx.getSource().sendSuccess(() -> Component.translatable(
                "commands.trcores.reset.success", total, players.size()), true);
        return total;
    }
}
