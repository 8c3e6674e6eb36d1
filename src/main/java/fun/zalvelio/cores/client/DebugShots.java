/*
 * Takes debug screenshots of activation presentations and handles chat commands, all gated by a
 * system property read once at class load. The caller passes a run and its progress to tick, which
 * advances counters stored on that run (nextShot, nextHoldShot), so each shot is taken at most
 * once per run. chat matches system-message text against command prefixes. It cancels each matched
 * message so it never shows in chat, and routes it to the dialog, atlas or JEI code. Both paths
 * write PNG files through grab.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.ActivationClock;
import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.client.compat.JeiUnlocks;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;

/**
 * 除錯用演出截圖與聊天指令（僅於啟動旗標 {@code -Dtrcores.debugShots=true} 時啟用）：
 *
 * <ul>
 *   <li>依演出進度在固定時間點截圖，並在爆發後的固定 tick 截取定格畫面</li>
 *   <li>系統訊息指令：{@code trcores-shot:標籤} 截圖；{@code trcores-hud:on|off} 切換 HUD；
 *       {@code trcores-dialog:x,y,z[,n]} 開啟心核對話框，{@code close} 關閉、{@code accept} 確認；
 *       {@code trcores-ender:...} 轉交 Ender 對話框；{@code trcores-atlas:...} 開關與操作圖鑑，
 *       {@code press} 觸發圖鑑綁定鍵並記錄鍵位狀態；{@code trcores-jei:...} 轉交 JEI 相容模組；
 *       {@code trcores-quit} 結束遊戲。</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trcores", value = Dist.CLIENT)
public final class DebugShots {
    /**
     * Boolean.getBoolean is true only when the property's value is "true", ignoring case.
     */
    static final boolean ENABLED = Boolean.getBoolean("trcores.debugShots");
    /**
     * The marks must stay ascending because the loop in tick consumes them in order. For example,
     * a jump in progress from 0.29 to 0.46 captures both the 30 and the 45 shots in one tick.
     */
    private static final float[] MARKS = {0.10F, 0.30F, 0.45F, 0.53F, 0.56F, 0.60F, 0.70F, 0.80F, 0.90F};
    /**
     * These are tick offsets after the burst for the "58a" and "58b" shots.
     */
    private static final int[] HOLD = {20, 50};

    private DebugShots() {}

    static void tick(Minecraft mc, ActivationEffects.Running run, float p) {
        // The prefix is built from the lowercased style name and the size id, so the shots of
        // different runs sort together by style and size.
        var prefix = String.format(Locale.ROOT, "trcores_%s_%s_",
                run.style.name().toLowerCase(Locale.ROOT), run.size.id());
        while (run.nextShot < MARKS.length && p >= MARKS[run.nextShot]) {
            float mark = MARKS[run.nextShot++];
            grab(mc, prefix + String.format(Locale.ROOT, "%02d.png", Math.round(mark * 100.0F)));
        }
        // With no level, since is −1, so no hold shot can fire.
        float since = mc.level == null ? -1f : mc.level.getGameTime() - run.start
                - ActivationClock.burstTick(run.ticks);
        // nextHoldShot starts at 0, which means it is waiting for the "55i" shot between 2 and 6
        // ticks after the burst. It is set to −1 once that shot is taken. If no tick lands in that
        // window, it stays 0 and "55i" is never taken.
        if (run.nextHoldShot == 0 && since >= 2.0F && since < 6.0F) {
            run.nextHoldShot = -1;
            grab(mc, prefix + "55i.png");
        }
        // 爆發後 6 tick 起才開始後續的定格截圖
        if (run.nextHoldShot < 0 && since >= 6.0F) {
            run.nextHoldShot = 0;
        }
        // Here the counter indexes HOLD, and 'a' plus that index gives the "58a" and "58b"
        // suffixes.
        while (run.nextHoldShot >= 0 && run.nextHoldShot < HOLD.length && since >= HOLD[run.nextHoldShot]) {
            grab(mc, prefix + "58" + (char) ('a' + run.nextHoldShot++) + ".png");
        }
    }

    @SubscribeEvent
    public static void chat(ClientChatReceivedEvent.System event) {
        var text = event.getMessage().getString();
        // Every branch checks ENABLED, so with the flag off all messages pass through untouched.
        if (ENABLED && text.equals("trcores-quit")) {
            event.setCanceled(true);
            Minecraft.getInstance().stop();
            return;
        }
        if (ENABLED && text.startsWith("trcores-hud:")) {
            // Any text that ends in "off" hides the GUI; anything else, including "on", shows it.
            Minecraft.getInstance().options.hideGui = text.endsWith("off");
            event.setCanceled(true);
            return;
        }
        if (ENABLED && text.startsWith("trcores-dialog:")) {
            var arg = text.substring("trcores-dialog:".length());
            if (arg.equals("close")) {
                Minecraft.getInstance().setScreen(null);
            } else if (arg.equals("accept")) {
                if (Minecraft.getInstance().screen instanceof HeartDialogScreen dialog) {
                    dialog.debugAccept();
                }
            } else {
                // The fourth number defaults to 1 when absent. If a part is not numeric or there
                // are fewer than three parts, an exception leaves the method before the message is
                // canceled.
                var xyz = arg.split(",");
                HeartDialogScreen.open(new BlockPos(
                                Integer.parseInt(xyz[0].trim()),
                                Integer.parseInt(xyz[1].trim()),
                                Integer.parseInt(xyz[2].trim())),
                        xyz.length > 3 ? Integer.parseInt(xyz[3].trim()) : 1);
            }
            event.setCanceled(true);
            return;
        }
        if (ENABLED && text.startsWith("trcores-ender:")) {
            if (Minecraft.getInstance().screen instanceof EnderDialogScreen dialog) {
                dialog.debug(text.substring("trcores-ender:".length()).trim());
            }
            event.setCanceled(true);
            return;
        }
        if (ENABLED && text.startsWith("trcores-atlas:")) {
            var arg = text.substring("trcores-atlas:".length()).trim();
            var mc = Minecraft.getInstance();
            if (arg.equals("open") || arg.startsWith("open:")) {
                // "open" alone passes an empty string, while "open: x" passes the trimmed "x".
                CoreAtlasScreen.open(arg.startsWith("open:") ? arg.substring(5).trim() : "");
            } else if (arg.equals("press")) {
                // 模擬按下圖鑑綁定鍵，並記錄鍵位名稱及其是否已登錄於控制設定
                KeyMapping.click(CoreAtlasKeys.OPEN.getKey());
                ZalveLioCores.LOGGER.info("[atlas] key {} ({}) in the controls: {}",
                        CoreAtlasKeys.OPEN.getName(), CoreAtlasKeys.OPEN.getTranslatedKeyMessage().getString(),
                        Arrays.asList(mc.options.keyMappings).contains(CoreAtlasKeys.OPEN));
            } else if (arg.equals("close")) {
                if (mc.screen instanceof CoreAtlasScreen) {
                    mc.setScreen(null);
                }
            } else if (mc.screen instanceof CoreAtlasScreen atlas) {
                atlas.debug(arg);
            }
            event.setCanceled(true);
            return;
        }
        if (ENABLED && text.startsWith("trcores-jei:")) {
            // JeiUnlocks is called only when the mod with id "jei" is loaded.
            if (ModList.get().isLoaded("jei")) {
                JeiUnlocks.debugShow(text.substring("trcores-jei:".length()));
            }
            event.setCanceled(true);
            return;
        }
        if (ENABLED && text.startsWith("trcores-shot:")) {
            // Everything except ASCII letters, digits, "_" and "-" is removed, so "a b/c" becomes
            // "abc". An empty result takes no shot but still cancels the message.
            var name = text.substring("trcores-shot:".length()).replaceAll("[^A-Za-z0-9_-]", "");
            if (!name.isEmpty()) {
                grab(Minecraft.getInstance(), "trcores_" + name + ".png");
            }
            event.setCanceled(true);
        }
    }

    private static void grab(Minecraft mc, String name) {
        // The file goes to the screenshots folder under the game directory, and the no-op callback
        // discards the result message.
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), message -> {});
    }
}
