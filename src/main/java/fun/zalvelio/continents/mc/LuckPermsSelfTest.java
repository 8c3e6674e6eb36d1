/*
 * Runs against a live LuckPerms server and throws AssertionError at the first failed expectation.
 * It first waits for the rank groups and their default prefixes, then checks that setUp keeps a
 * prefix an admin changed and restores a missing one. Next it builds a real ServerPlayer with a
 * fixed UUID, loads that user into LuckPerms and follows the player's prefix and tab name through
 * the default rank, the pioneer rank, an admin rank added on top and the pioneer being cleared.
 * Every asynchronous step is awaited for up to 10 seconds, so this blocks the calling thread.
 */
package fun.zalvelio.continents.mc;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.PrefixNode;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import org.slf4j.Logger;

/**
 * Self-test of the ranks with a running LuckPerms on a real player entity.
 */
final class LuckPermsSelfTest {
    private static final Logger LOGGER = LogUtils.getLogger();

    private LuckPermsSelfTest() {}

    static void check(ServerLevel level) throws Exception {
        LuckPerms lp = LuckPermsProvider.get();
        // Each of these groups must exist and carry the prefix Ranks.defaultPrefix gives for its
        // name.
        String[] groups = {"default", "sponsor", "pioneer", "moderator", "admin"};

        // Polled because setUp runs asynchronously after server start and may not be finished yet.
        waitFor(() -> {
            for (String name : groups) {
                Group g = lp.getGroupManager().getGroup(name);
                if (g == null || !Ranks.defaultPrefix(name).equals(g.getCachedData().getMetaData().getPrefix())) {
                    return false;
                }
            }
            return true;
        }, "the ranks' groups and prefixes");

        // An admin changes a prefix: setUp must keep it.
        Group sponsor = lp.getGroupManager().getGroup("sponsor");
        // Removes every prefix node first so the custom prefix with priority 30 is the only one
        // left.
        sponsor.data().clear(NodeType.PREFIX::matches);
        sponsor.data().add(PrefixNode.builder("&dcustom", 30).build());
        lp.getGroupManager().saveGroup(sponsor).get(10, TimeUnit.SECONDS);
        LuckPermsRanks.setUp().get(10, TimeUnit.SECONDS);
        // The kept prefix is only read here; the check waits until the default prefix has been
        // restored, so a failure leaves the group as it was.
        String kept = lp.getGroupManager().getGroup("sponsor").getCachedData().getMetaData().getPrefix();
        // Without a prefix setUp must add the default one back.
        sponsor.data().clear(NodeType.PREFIX::matches);
        lp.getGroupManager().saveGroup(sponsor).get(10, TimeUnit.SECONDS);
        LuckPermsRanks.setUp().get(10, TimeUnit.SECONDS);
        check("&dcustom".equals(kept), "a changed prefix was put back: " + kept);
        check(Ranks.defaultPrefix("sponsor")
                        .equals(lp.getGroupManager().getGroup("sponsor").getCachedData().getMetaData().getPrefix()),
                "a missing prefix not set");

        // Prefix and tab name per rank.
        UUID id = UUID.nameUUIDFromBytes("zalvelio_continents ranks".getBytes(StandardCharsets.UTF_8));
        // A real player entity is made rather than a fake one; it is not added to the level.
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(id, "tr_rank"),
                ClientInformation.createDefault());
        // The fake player's connection is borrowed so that code reaching the player's connection
        // has one.
        player.connection = FakePlayerFactory.getMinecraft(level).connection;

        // Loaded so that LuckPermsRanks.prefix, which only sees loaded users, can find this user.
        lp.getUserManager().loadUser(id, "tr_rank").get(10, TimeUnit.SECONDS);
        try {
            // All of the user's nodes are cleared so that leftovers from an earlier run cannot
            // change the result.
            lp.getUserManager().modifyUser(id, u -> u.data().clear()).get(10, TimeUnit.SECONDS);
            waitFor(() -> "&f[&aИгрок&f]".equals(LuckPermsRanks.prefix(player)), "the player's prefix");
            // The tab name is recomputed after the prefix has changed, before it is read.
            player.refreshTabListName();
            check("[Игрок] tr_rank \uE000".equals(player.getTabListDisplayName().getString()),
                    "tab name " + player.getTabListDisplayName().getString());

            // A Discovery built from an empty tag, so its pioneer state belongs to this test
            // alone.
            Discovery fresh = Discovery.load(new CompoundTag(), level.registryAccess());
            // makePioneer is expected to give the pioneer group through LuckPerms, which happens
            // asynchronously, so the prefix is polled.
            fresh.makePioneer(player);
            waitFor(() -> Ranks.defaultPrefix("pioneer").equals(LuckPermsRanks.prefix(player)),
                    "the pioneer's prefix");
            player.refreshTabListName();
            check("[✦ Мироходец] tr_rank \uE000".equals(player.getTabListDisplayName().getString()),
                    "pioneer tab name " + player.getTabListDisplayName().getString());

            // The admin's prefix wins over the pioneer's ...
            lp.getUserManager().modifyUser(id, u -> u.data().add(InheritanceNode.builder("admin").build()))
                    .get(10, TimeUnit.SECONDS);
            waitFor(() -> "&f[&cАдминистрация&f]".equals(LuckPermsRanks.prefix(player)),
                    "an admin's prefix over the pioneer's");
            // ... and clearing the pioneer must take the pioneer group away.
            fresh.clearPioneer();
            // Checks the group node itself, not the prefix, because the admin prefix would hide
            // whether the pioneer group is still there.
            waitFor(() -> lp.getUserManager().getUser(id).getNodes(NodeType.INHERITANCE).stream()
                            .noneMatch(n -> n.getGroupName().equals("pioneer")),
                    "the pioneer's group taken away");
            // Once admin is removed as well, the prefix must fall back to the default rank's.
            lp.getUserManager().modifyUser(id, u -> u.data().remove(InheritanceNode.builder("admin").build()))
                    .get(10, TimeUnit.SECONDS);
            waitFor(() -> "&f[&aИгрок&f]".equals(LuckPermsRanks.prefix(player)),
                    "the prefix after the pioneer was cleared");
        } finally {
            // Runs even after a failed check, so the test user never keeps the pioneer or admin
            // group.
            lp.getUserManager().modifyUser(id, u -> u.data().clear()).get(10, TimeUnit.SECONDS);
        }

        LOGGER.info("SELFTEST ranks: groups/kept prefix/tab name/pioneer/admin over pioneer/clear ok");
    }

    /** Polls the condition every 50 ms for up to 10 s. */
    private static void waitFor(BooleanSupplier condition, String what)
            throws InterruptedException {
        // 200 tries 50 ms apart give the 10 s limit.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not in 10 s: " + what);
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
