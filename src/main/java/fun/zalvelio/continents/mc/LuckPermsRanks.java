/*
 * Registers a server-start listener that, when the LuckPerms API is running, makes sure each rank
 * in Ranks.ALL has a group with a prefix and a weight, adding only what is missing and saving only
 * groups it changed. The pioneer rank is given or taken by adding or removing one inheritance node
 * on the user, and prefixes are read from LuckPerms' cached metadata. Every LuckPerms call is
 * asynchronous: failures are logged and turned into normally completed futures, and nothing waits
 * on them here.
 */
package fun.zalvelio.continents.mc;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.WeightNode;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;

/**
 * Sets up the Taken Realm ranks as LuckPerms groups, gives and takes the pioneer rank and reads players' prefixes.
 */
final class LuckPermsRanks {
    private static final Logger LOGGER = LogUtils.getLogger();

    private LuckPermsRanks() {}

    static void init() {
        // Must run before the server has started, or the ranks are not set up at that start.
        NeoForge.EVENT_BUS.addListener(LuckPermsRanks::onServerStarted);
    }

    /** The LuckPerms API, or {@code null} if it is not running. */
    private static @Nullable LuckPerms api() {
        // LuckPermsProvider.get throws IllegalStateException while the API is not loaded, which is
        // mapped to null here.
        try {
            return LuckPermsProvider.get();
        } catch (IllegalStateException notYet) {
            return null;
        }
    }

    private static void onServerStarted(ServerStartedEvent event) {
        // setUp calls LuckPermsProvider.get directly and would throw, so it is reached only once
        // api() has found LuckPerms running.
        if (api() == null) {
            LOGGER.warn("{}: LuckPerms is installed but not running, ranks are not set up",
                    "Taken Realm Continents");
            return;
        }
        setUp();
    }

    /** Creates each rank's group and gives it a prefix and weight where they are missing. */
    static CompletableFuture<Void> setUp() {
        // Callers must make sure LuckPerms is running first, since the provider is asked without
        // the null check of api().
        GroupManager groups = LuckPermsProvider.get().getGroupManager();
        List<CompletableFuture<Void>> all = new ArrayList<>();
        for (Ranks.Rank rank : Ranks.ALL) {
            // createAndLoadGroup returns the existing group if there is one, so running setUp
            // again only fills in missing nodes.
            all.add(groups.createAndLoadGroup(rank.group())
                    .thenCompose(group -> {
                        // The prefix is added only if there is none yet, so a changed prefix is kept.
                        boolean prefix = group.getNodes(NodeType.PREFIX).isEmpty();
                        // The weight follows the same rule as the prefix: an existing weight is
                        // left as it is.
                        boolean weight = group.getWeight().isEmpty();
                        if (prefix) {
                            // The prefix gets the rank's weight as its priority, so where a user
                            // has several ranks the heavier rank's prefix is the one chosen.
                            group.data().add(PrefixNode.builder(rank.prefix(), rank.weight()).build());
                        }
                        if (weight) {
                            group.data().add(WeightNode.builder(rank.weight()).build());
                        }
                        // Nothing was added, so no save is needed and this rank's future completes
                        // at once.
                        if (!prefix && !weight) {
                            return CompletableFuture.completedFuture(null);
                        }
                        LOGGER.info("{}: rank {} set up ({}{})", "Taken Realm Continents", rank.group(),
                                prefix ? "prefix " + rank.prefix() : "",
                                weight ? (prefix ? ", " : "") + "weight " + rank.weight() : "");
                        return groups.saveGroup(group);
                    })
                    .exceptionally(e -> {
                        // The error is logged and replaced by null, so one failing rank neither
                        // fails the combined future nor stops the other ranks.
                        LOGGER.error("{}: rank {} could not be set up", "Taken Realm Continents", rank.group(), e);
                        return null;
                    }));
        }
        // Completes once every rank's future has finished; since each one handles its own errors,
        // this future completes normally.
        return CompletableFuture.allOf(all.toArray(CompletableFuture[]::new));
    }

    static CompletableFuture<Void> givePioneer(UUID id) {
        return modify(id, true, "given to");
    }

    static CompletableFuture<Void> takePioneer(UUID id) {
        return modify(id, false, "taken from");
    }

    /**
     * With LuckPerms not running this does nothing and returns an already completed future.
     */
    private static CompletableFuture<Void> modify(UUID id, boolean add, String what) {
        LuckPerms lp = api();
        if (lp == null) {
            return CompletableFuture.completedFuture(null);
        }
        InheritanceNode node = InheritanceNode.builder("pioneer").build();
        // modifyUser loads the user, applies the change and saves it, all asynchronously; the
        // returned future follows that save.
        return lp.getUserManager().modifyUser(id, user -> {
            if (add) {
                user.data().add(node);
            } else {
                user.data().remove(node);
            }
        }).exceptionally(e -> {
            // The text reads, for example, "could not be given to" followed by the player's UUID.
            LOGGER.error("{}: the pioneer rank could not be {} {}", "Taken Realm Continents", what, id, e);
            return null;
        });
    }

    /** The player's LuckPerms prefix, or {@code null} if LuckPerms is not running or the user is not loaded. */
    static @Nullable String prefix(ServerPlayer player) {
        LuckPerms lp = api();
        // getUser only finds users LuckPerms has loaded, so a player who is not loaded gives null.
        User user = lp == null ? null : lp.getUserManager().getUser(player.getUUID());
        return user == null ? null : user.getCachedData().getMetaData().getPrefix();
    }
}
