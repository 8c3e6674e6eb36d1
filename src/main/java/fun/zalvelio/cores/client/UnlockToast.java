package fun.zalvelio.cores.client;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Toast announcing unlocks from a core, cycling through the given items as its icon.
 */
public final class UnlockToast implements Toast {

    private static final ResourceLocation BACKGROUND = ResourceLocation.withDefaultNamespace("toast/recipe");
    /**
     * Milliseconds, scaled by the notification display time multiplier both for the icon cycle and
     * for hiding.
     */
    private static final long DISPLAY = 6000L;
    /**
     * The toast's width ceiling; a description that would be wider drops the core name.
     */
    private static final int MAX_WIDTH = 260;

    /** End of the quiet window, {@link Util#getMillis} clock. */
    private static long quietUntil;

    private final Component title;
    private final Component description;
    private final List<ItemStack> icons;
    private final int width;

    private UnlockToast(Component title, Component description, List<ItemStack> icons, int width) {
        this.title = title;
        this.description = description;
        this.icons = icons;
        this.width = width;
    }

    @Override
    public int width() {
        return width;
    }

    /** Shows a toast for {@code totalGathered} unlocks from core {@code name}; nothing when the count isn't positive. */
    public static void show(String name, int totalGathered, List<ItemStack> candidates) {
        // Leaves the quiet window untouched as well.
        if (totalGathered <= 0) {
            return;
        }
        // quiet() reports true for two seconds after each show.
        quietUntil = Util.getMillis() + 2000L;
        Minecraft mc = Minecraft.getInstance();
        Component core = Component.translatable("block.trcores." + name);
        Component header = Component.translatable(totalGathered == 1 ? "trcores.unlock.toast.one" : "trcores.unlock.toast.many");
        Component body = Component.translatable("trcores.unlock.toast.description", core, totalGathered);
        Font font = mc.font;
        // Text starts at x = 30, with an 8 px right margin. The shorter fallback is not measured
        // again, so the width still caps at 260.
        if (30 + font.width(body) + 8 > MAX_WIDTH) {
            // Too wide: fall back to the shorter text without the core name.
            body = Component.translatable("trcores.unlock.toast.count", totalGathered);
        }
        // Clamped to 160 to 260 px. For example, a 90 px header and a 150 px body give 30 + 150 +
        // 8 = 188.
        int width = Math.min(MAX_WIDTH, Math.max(160, 30 + Math.max(font.width(header), font.width(body)) + 8));
        // List.copyOf throws on null elements, and later changes to candidates do not reach the
        // toast.
        mc.getToasts().addToast(new UnlockToast(header, body, List.copyOf(candidates), width));
    }

    /** True within two seconds of the last {@link #show}. */
    public static boolean quiet() {
        return Util.getMillis() < quietUntil;
    }

    @Override
    public Visibility render(GuiGraphics graphics, ToastComponent toasts, long time) {
        Font font = toasts.getMinecraft().font;
        graphics.blitSprite(BACKGROUND, 0, 0, width(), height());
        graphics.drawString(font, title, 30, 7, 0xFF500050, false);
        graphics.drawString(font, description, 30, 18, 0xFF000000, false);
        if (!icons.isEmpty()) {
            double cycle = DISPLAY * toasts.getNotificationDisplayTimeMultiplier();
            // Each icon shows for cycle / size ms; with 3 icons and multiplier 1, that is 2000 ms
            // each, so time 4500 picks index 2. The max avoids a zero divisor.
            int index = (int) (time / Math.max(1.0, cycle / icons.size())) % icons.size();
            graphics.renderFakeItem(icons.get(index), 8, 8);
        }
        return time >= DISPLAY * toasts.getNotificationDisplayTimeMultiplier() ? Visibility.HIDE : Visibility.SHOW;
    }
}
