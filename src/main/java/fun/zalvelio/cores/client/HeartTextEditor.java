/*
 * Screen for editing heart texts. A search box filters catalog keys by key or current text, a
 * scrollable list picks one, and a draft box edits it with line breaks typed as a literal
 * backslash-n. Apply or Default sends an edit payload to the server and waits.
 * HeartTextClient.accept then calls confirmed(), which checks whether the shown text now equals
 * the expected value. After 100 ticks with no answer the wait is dropped. Mouse handling and
 * render share the list geometry: first row at y 66, 17 px per row.
 */
package fun.zalvelio.cores.client;

import fun.zalvelio.cores.heart.HeartTextCatalog;
import fun.zalvelio.cores.network.HeartTextEditPayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/** Экран правки надписей ядра: список всех надписей и редактор выбранной. */
public final class HeartTextEditor extends Screen {
    private EditBox search;
    private EditBox draft;
    private List<String> filtered = List.of();
    private String selected = "";
    private String status = "Изменения применяются сразу у всех игроков.";
    private int scroll;
    private boolean waiting;
    private int waitingTicks;
    private String pendingKey = "";
    private String pendingValue = "";

    private Button apply;
    private Button reset;

    HeartTextEditor() {
        super(Component.literal("Нексус · редактор надписей"));
    }

    private int rows() {
        // Space between the list top and the editor block, in 17 px rows, never fewer than 1; at
        // height 480 this gives 258 / 17 = 15 rows.
        return Math.max(1, (height - 104 - 118) / 17);
    }

    @Override
    protected void init() {
        search = addRenderableWidget(new EditBox(font, 16, 38, width - 32, 20,
                Component.literal("Поиск надписи")));
        search.setMaxLength(128);
        draft = addRenderableWidget(new EditBox(font, 16, height - 110, width - 32, 20,
                Component.literal("Текст")));
        draft.setMaxLength(1024);

        // Three equal buttons sharing the width minus 48 px of margins and gaps, the third aligned
        // to the right edge.
        int button = (width - 48) / 3;
        apply = addRenderableWidget(Button.builder(Component.literal("Применить"),
                b -> send(false)).bounds(16, height - 48, button, 20).build());
        reset = addRenderableWidget(Button.builder(Component.literal("По умолчанию"),
                b -> send(true)).bounds(24 + button, height - 48, button, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Закрыть"), b -> onClose())
                .bounds(width - button - 16, height - 48, button, 20).build());

        // The responder refilters on each edit; filter() is also called directly so the list is
        // filled before any typing.
        search.setResponder(value -> filter());
        filter();
        setInitialFocus(search);
    }

    private void filter() {
        String query = search.getValue().toLowerCase(Locale.ROOT);
        // Only keys in the catalog defaults are listed, sorted, matched case-insensitively on the
        // key or its current text; an empty query matches every key.
        filtered = HeartTextCatalog.DEFAULTS.keySet().stream()
                .filter(key -> key.toLowerCase(Locale.ROOT).contains(query)
                        || HeartTextClient.text(key).toLowerCase(Locale.ROOT).contains(query))
                .sorted()
                .toList();
        scroll = 0;
        // The selection survives filtering only while it stays visible; otherwise the first match
        // is taken, or none.
        if (!filtered.contains(selected)) {
            selected = filtered.isEmpty() ? "" : filtered.getFirst();
        }
        load();
    }

    private void load() {
        // Real line breaks become the two characters \n so they fit the single-line box; send()
        // and the preview turn them back.
        draft.setValue(selected.isEmpty() ? "" : HeartTextClient.text(selected).replace("\n", "\\n"));
    }

    private void send(boolean reset) {
        if (selected.isEmpty()) {
            return;
        }
        String value = draft.getValue().replace("\\n", "\n");
        // Reset skips validation, so a Default request goes through even when the draft is
        // invalid.
        if (!reset && !HeartTextCatalog.valid(selected, value)) {
            status = "Сохраните параметры %s / %1$s, длина не больше 1024 символов.";
            return;
        }
        waiting = true;
        waitingTicks = 0;
        pendingKey = selected;
        // For a reset, confirmed() expects the base-language or catalog text, since the override
        // should disappear.
        pendingValue = reset ? HeartTextClient.original(selected) : value;
        status = "Применение…";
        PacketDistributor.sendToServer(new HeartTextEditPayload(selected, value, reset));
    }

    /**
     * Acts only while waiting, so a sync after the timeout leaves the status alone; if the key's
     * text differs from pendingValue, the change is reported as rejected.
     */
    void confirmed() {
        if (waiting) {
            waiting = false;
            status = HeartTextClient.text(pendingKey).equals(pendingValue)
                    ? "Применено у всех игроков · версия " + HeartTextClient.revision()
                    : "Сервер отклонил изменение. Проверьте параметры и права оператора.";
            load();
        }
    }

    @Override
    public void tick() {
        // 100 client ticks, about five seconds at 20 ticks per second.
        if (waiting && ++waitingTicks > 100) {
            waiting = false;
            status = "Нет подтверждения сервера. Проверьте соединение и права.";
        }
        // Recomputed every tick: both buttons are off with nothing selected or while an edit is
        // pending.
        apply.active = reset.active = !selected.isEmpty() && !waiting;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Hits the list area between the side margins. For example, mouseY 100 with scroll 0 gives
        // row (100 - 66) / 17 = 2, and clicks below the last entry fall through.
        if (button == 0 && mouseX >= 16 && mouseX < width - 16 && mouseY >= 66 && mouseY < 66 + rows() * 17) {
            int index = scroll + (int) ((mouseY - 66) / 17);
            if (index < filtered.size()) {
                selected = filtered.get(index);
                load();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (y >= 66 && y < 66 + rows() * 17) {
            // Each wheel step moves three rows regardless of its size, clamped to 0 through size
            // minus visible rows.
            scroll = Math.max(0, Math.min(Math.max(0, filtered.size() - rows()), scroll - (int) Math.signum(scrollY) * 3));
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xF008101E);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.fill(0, 0, width, 2, 0xFF8CFFD1);
        graphics.drawString(font, title, 16, 14, 0xFF8CFFD1, true);
        String count = filtered.size() + " надписей";
        graphics.drawString(font, count, width - font.width(count) - 16, 16, 0xFF9DAEC4, false);

        // The selected row gets a highlight, and other even rows get a darker stripe.
        for (int row = 0; row < rows(); row++) {
            int index = scroll + row;
            if (index >= filtered.size()) {
                break;
            }
            String key = filtered.get(index);
            int y = 66 + row * 17;
            if (key.equals(selected)) {
                graphics.fill(15, y - 1, width - 15, y + 16, 0xFF20394A);
            } else if (row % 2 == 0) {
                graphics.fill(15, y - 1, width - 15, y + 16, 0xFF101C2D);
            }
            // Line breaks are flattened to spaces and the text is cut to width - 48 so each entry
            // stays on one row.
            String line = HeartTextClient.text(key).replace('\n', ' ');
            graphics.drawString(font, font.plainSubstrByWidth(line, width - 48), 23, y + 3,
                    0xFFE7F3EF, false);
        }

        graphics.fill(16, height - 150, width - 16, height - 149, 0xFF38516B);
        graphics.drawString(font, font.plainSubstrByWidth(selected, width - 32), 16, height - 140,
                0xFF9AABD0, false);
        graphics.drawString(font, "Текст (для переноса строки: \\n)", 16, height - 123, 0xFFB5C5D8, false);
        int y = height - 82;
        // Previews the draft with \n decoded, wrapped to the box width. Lines start at height - 82
        // and step 10 px, and the check stops before the third line at height - 62, so at most two
        // lines show.
        for (FormattedCharSequence line : font.split(
                Component.literal(draft.getValue().replace("\\n", "\n")),
                width - 32)) {
            if (y > height - 64) {
                break;
            }
            graphics.drawString(font, line, 16, y, 0xFFE8FFF5, false);
            y += 10;
        }
        graphics.drawString(font, font.plainSubstrByWidth(status, width - 32), 16,
                height - 18, 0xFF9FC8B9, false);
    }
}
