/*
 * Server-side entry points for the Heart texts and the cooldown switch. sync sends one player the
 * current HeartSettings revision and texts, with an open flag that is true only when requested
 * through open. Players receive it at login, a permitted command user receives it on open, and all
 * online players receive it after an accepted edit. Edits, open and the cooldown switch require
 * permission level 2. Turning cooldowns off also wipes the stored cooldowns in every server level.
 */
package fun.zalvelio.cores.heart;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fun.zalvelio.cores.network.HeartTextEditPayload;
import fun.zalvelio.cores.network.HeartTextSyncPayload;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Синхронизация и редактирование текстов Сердца; правка доступна при уровне прав 2 и выше. */
@EventBusSubscriber(modid = "trcores")
public final class HeartAdmin {

    private HeartAdmin() {
    }

    public static void sync(ServerPlayer player, boolean open) {
        // Settings are read fresh on every call, so each packet carries the latest revision.
        HeartSettings data = HeartSettings.of(player.server);
        PacketDistributor.sendToPlayer(player,
                new HeartTextSyncPayload(open, data.revision(), data.texts()));
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player, false);
        }
    }

    public static int open(CommandSourceStack source) throws CommandSyntaxException {
        // Without permission the command fails with result 0 and sends no message.
        if (!source.hasPermission(2)) return 0;

        // getPlayerOrException throws if the source is not a player, for example the server
        // console.
        sync(source.getPlayerOrException(), true);
        return 1;
    }

    public static void edit(ServerPlayer player, HeartTextEditPayload edit) {
        // An unpermitted editor gets the stored texts back, which puts the client onto the
        // server's version.
        if (!player.hasPermissions(2)) {
            sync(player, false);
            return;
        }

        HeartSettings data = HeartSettings.of(player.server);
        // A rejected edit is resynced only to the editor, plus a chat notice. Per the notice, a
        // text must keep its %s / %1$s placeholders and stay within 1024 characters.
        if (!data.edit(edit.key(), edit.value(), edit.reset())) {
            sync(player, false);
            player.displayClientMessage(Component.literal(
                    "Текст отклонён: сохраните параметры %s / %1$s и длину до 1024 символов."), false);
            return;
        }

        // An accepted edit goes to every online player, the editor included, so all clients hold
        // the same revision.
        for (ServerPlayer viewer : player.server.getPlayerList().getPlayers()) {
            sync(viewer, false);
        }
    }

    /** При {@code null} только сообщает текущее состояние перезарядки. */
    public static int cooldown(CommandSourceStack source, Boolean enabled) {
        if (!source.hasPermission(2)) return 0;

        HeartSettings data = HeartSettings.of(source.getServer());
        if (enabled != null) {
            // Turning cooldowns on only flips the setting; cooldowns already cleared are not
            // restored.
            data.cooldown(enabled);
            if (!enabled) {
                // Covers every level the server holds, so no dimension keeps an old cooldown after
                // the switch is turned off.
                for (ServerLevel level : source.getServer().getAllLevels()) {
                    HeartData.of(level).clearCooldowns();
                }
            }
        }

        // The true flag also broadcasts the feedback to other operators and the server log.
        source.sendSuccess(() -> Component.literal("Перезарядка Нексуса: "
                + (data.cooldown() ? "включена" : "выключена")), true);
        return 1;
    }
}
