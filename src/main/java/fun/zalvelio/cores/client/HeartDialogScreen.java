/*
 * Shows a client-side dialog that reveals three warning lines glyph by glyph beside the heart
 * core, then offers yes and no buttons whose answer goes to the server as a HeartConfirmPayload.
 * tick advances the shared typed counter and plays the blips, and renderBackground draws whatever
 * part of the text typed has reached. At the absolute tier, accepting sets morph to 0 instead of
 * sending. tick then counts morph up, the render methods blend the calm texture into the absolute
 * one along a precomputed infection map, and finish sends the acceptance when the count ends or
 * the player skips or closes. The answered flag is set before each of the two send paths, and both
 * paths check it first.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.ZalveLioCores;
import fun.zalvelio.cores.network.HeartConfirmPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Dialogue shown for a Core of Heart: the lines are typed out letter by letter
 * beside the floating core, then the player answers yes or no.
 *
 * <p>At the absolute tier, accepting starts a transformation: the calm core is
 * replaced pixel by pixel by the absolute texture while the panel and text
 * glitch and the screen fades to black. Only then is the answer sent to the
 * server.
 */
public final class HeartDialogScreen extends Screen {
    /**
     * Colours are packed ARGB ints: the top byte is alpha, so the 0xE6 in PANEL leaves the panel
     * slightly see-through.
     */
    private static final int MINT = 0xFF8CFFD1;
    private static final int VIOLET = 0xFF9A6BFF;
    private static final int PANEL = 0xE6070B14;
    private static final int TEXT = 0xFFE8F2F0;
    private static final int DANGER = 0xFFFF4D5E;
    /**
     * Glyphs revealed per tick. At 1.6, a 40-glyph text is fully shown after 25 ticks.
     */
    private static final float SPEED = 1.6F;
    private static final int GOLD = 0xFFFFC94A;
    private static final int PALE_GOLD = 0xFFF4E6C8;
    private static final int CRIMSON = 0xFFE0283C;
    private static final int ASH = 0xFF8A7F7A;
    /**
     * These two hold RGB only. Callers OR in an alpha byte, as in 0x60000000 | SPLIT_A.
     */
    private static final int SPLIT_A = 0x29DFEB;
    private static final int SPLIT_B = 0xFF2E7E;
    /**
     * Pool of replacement characters. corrupt picks one by a hash modulo the pool's length.
     */
    private static final String GLYPHS = "▓▒░█#%&@$¤?!01";
    private static final ResourceLocation CALM = ZalveLioCores.id("textures/item/core_heart.png");
    private static final ResourceLocation BROKEN = ZalveLioCores.id("textures/item/core_heart_absolute.png");
    /**
     * Length of the transformation in ticks. The infection spreads from tick 5 to 33, the burst is
     * at 34, the fade to black starts at 46, and tick calls finish once morph reaches 58.
     */
    private static final int MORPH = 58;
    private static final int SPREAD_FROM = 5;
    private static final int SPREAD_TO = 33;
    private static final int BURST = 34;
    private static final int FADE = 46;
    /**
     * Morph ticks that play a heartbeat. The gaps shrink from 9 down to 2, so the beats quicken
     * toward the burst.
     */
    private static final int[] HEARTBEATS = {0, 9, 16, 22, 26, 29, 31, 33};

    private final BlockPos pos;
    /**
     * Sent with the answer. Tier 2 and above count as hard, so the absolute tier is also hard.
     */
    private final boolean hard;
    private final boolean absolute;
    /**
     * Each entry is a flattened x,y polyline relative to the panel's top-left corner, built in
     * init and drawn as one rectangle per segment.
     */
    private final List<int[]> cracks = new ArrayList<>();

    private final List<Component> lines = new ArrayList<>();
    /**
     * Sum of the plain-string lengths of all lines. typed counts toward it as a float so that the
     * fractional SPEED accumulates between ticks.
     */
    private int total;
    private float typed;
    /**
     * Last value of shown / 3 that played a blip, so a sound plays once per three revealed glyphs.
     */
    private int lastBlip;
    /**
     * Set before the packet is sent. answer and finish both return early once it is true, so at
     * most one packet leaves this screen.
     */
    private boolean answered;
    private Button yes;
    private Button no;
    /** Transformation timer in ticks; negative while not transforming. */
    private int morph = -1;
    /** Per-pixel infection times, computed when the transformation starts. */
    private float[] infect;

    /**
     * Private, so instances come only through open, which first checks for a player.
     */
    private HeartDialogScreen(BlockPos pos, int tier) {
        super(Component.translatable("gui.trcores.heart.name"));
        this.pos = pos;
        this.hard = tier > 1;
        this.absolute = tier >= 3;
        lines.add(Component.translatable(absolute ? "gui.trcores.heart.absolute_line1" : "gui.trcores.heart.line1"));
        // The tier picks the wording of the danger level.
        String level = tier >= 3 ? "gui.trcores.heart.difficulty_absolute"
                : hard ? "gui.trcores.heart.difficulty_hard" : "gui.trcores.heart.danger_level";
        lines.add(Component.translatable("gui.trcores.heart.danger").append(" ").append(
                Component.translatable(level)
                        .withStyle(Style.EMPTY.withColor(0xFF4D5E).withBold(true))));
        lines.add(Component.translatable(absolute ? "gui.trcores.heart.absolute_line3" : "gui.trcores.heart.line3"));
        // Counted on getString, the plain text without styles, which is the same glyph count that
        // cut and corrupt walk through.
        for (Component line : lines) {
            total += line.getString().length();
        }
    }

    public static void open(BlockPos pos) {
        // Tier 1 gives neither the hard nor the absolute wording.
        open(pos, 1);
    }

    public static void open(BlockPos pos, int tier) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.setScreen(new HeartDialogScreen(pos, tier));
        }
    }

    /** The text panel keeps a readable width instead of stretching across the screen. */
    private int panelWidth() {
        // Example: a 300-wide screen gives 276; anything at 404 or wider gives 380.
        return Math.min(380, this.width - 24);
    }

    private int panelX() {
        return (this.width - panelWidth()) / 2;
    }

    private int panelY() {
        // The panel sits 132 pixels above the bottom edge. The renderers draw it 128 high and add
        // a 1-pixel bottom rule below it.
        return this.height - 132;
    }

    @Override
    protected void init() {
        int w = 70;
        int y = panelY() + 104;
        // Places both 70-wide buttons 104 below the panel top, with a 6-pixel gap. The second one
        // ends at panelX + panelWidth - 8.
        int x = panelX() + panelWidth() - 2 * w - 14;
        if (absolute) {
            yes = addRenderableWidget(new AbsoluteButton(x, y, w, 20,
                    Component.translatable("gui.trcores.heart.absolute_yes"), true, b -> answer(true)));
            no = addRenderableWidget(new AbsoluteButton(x + w + 6, y, w, 20,
                    Component.translatable("gui.trcores.heart.absolute_no"), false, b -> answer(false)));
            // Panel fractures - seeded so the cracks look the same every time.
            cracks.clear();
            // The fixed seed gives the same crack layout on every open, but it still follows
            // panelWidth.
            Random r = new Random(39);
            for (int i = 0; i < 7; i++) {
                // Cracks alternate between starting on the top edge (y 0) and the bottom edge (y
                // 127). Each one has 6 to 13 points.
                boolean fromTop = i % 2 == 0;
                int cx = 20 + r.nextInt(Math.max(1, panelWidth() - 40));
                int cy = fromTop ? 0 : 127;
                int n = 6 + r.nextInt(8);
                int[] p = new int[2 * n];
                for (int k = 0; k < n; k++) {
                    p[2 * k] = cx;
                    p[2 * k + 1] = cy;
                    // Even steps move sideways by 3 to 16 pixels and odd steps move inward by 2 to
                    // 10. Every segment is therefore axis-aligned, which lets renderAbsolute draw
                    // it with a single fill. Clamping keeps each point inside the panel.
                    if (k % 2 == 0) {
                        cx = Mth.clamp(cx + (r.nextBoolean() ? 1 : -1) * (3 + r.nextInt(14)), 2, panelWidth() - 3);
                    } else {
                        cy = Mth.clamp(cy + (fromTop ? 1 : -1) * (2 + r.nextInt(9)), 1, 126);
                    }
                }
                cracks.add(p);
            }
        } else {
            yes = addRenderableWidget(new NexusButton(x, y, w, 20,
                    Component.translatable("gui.trcores.heart.yes"), true, b -> answer(true)));
            no = addRenderableWidget(new NexusButton(x + w + 6, y, w, 20,
                    Component.translatable("gui.trcores.heart.no"), false, b -> answer(false)));
        }
        // Because init recreates the buttons, their visibility is restored from state: they show
        // only once the text is complete and no transformation is running.
        boolean ready = typed >= total;
        yes.visible = no.visible = ready && morph < 0;
    }

    @Override
    public void tick() {
        // During the transformation, typing stops. The sound for the current morph value plays
        // before the increment, so each value from 0 to 57 is voiced exactly once.
        if (morph >= 0) {
            morphSounds(morph);
            if (++morph >= MORPH) {
                finish();
            }
            return;
        }
        // Recompute the total length each tick and keep the typing progress consistent.
        int updated = lines.stream().mapToInt(line -> line.getString().length()).sum();
        if (updated != total) {
            boolean ready = typed >= total;
            total = updated;
            typed = ready ? total : Math.min(typed, total);
        }
        if (typed < total) {
            typed = Math.min(total, typed + SPEED);
            // A blip plays whenever shown / 3 changes. Example: typed going from 4.8 to 6.4 moves
            // shown from 4 to 6 and the group from 1 to 2.
            int shown = (int) typed;
            if (shown / 3 != lastBlip) {
                lastBlip = shown / 3;
                // The absolute tier blips at random pitches with occasional drum hits.
                if (absolute) {
                    // The hash of the glyph index fixes the sound for each position. Its low byte
                    // maps the pitch to 0.5..2.0, and the bits above it trigger the drum about one
                    // time in five.
                    int h = hash(shown * 31L + 7);
                    float pitch = 0.5F + 1.5F * (h & 255) / 255F;
                    Minecraft.getInstance().getSoundManager()
                            .play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BIT.value(), pitch, 0.22F));
                    if ((h >>> 8) % 5 == 0) {
                        Minecraft.getInstance().getSoundManager().play(
                                SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.5F, 0.35F));
                    }
                } else {
                    // Regular pitch steps with shown % 5: 1.6, 1.66, 1.72, 1.78, 1.84.
                    Minecraft.getInstance().getSoundManager()
                            .play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BIT.value(),
                                    1.6F + 0.3F * (shown % 5) / 5F, 0.25F));
                }
            }
            // Runs only on the tick that completes the reveal, because the enclosing check needs
            // typed < total beforehand. So the closing sound plays once.
            if (typed >= total) {
                yes.visible = true;
                no.visible = true;
                if (absolute) {
                    Minecraft.getInstance().getSoundManager()
                            .play(SimpleSoundInstance.forUI(SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.6F, 0.7F));
                } else {
                    Minecraft.getInstance().getSoundManager()
                            .play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 0.7F, 0.8F));
                }
            }
        }
    }

    private void answer(boolean accept) {
        // Ignores the call once the answer is sent or the transformation is running, so a double
        // click can neither send twice nor restart the timeline.
        if (answered || morph >= 0) {
            return;
        }
        // At the absolute tier, accepting starts the transformation; the answer
        // is sent once it has finished.
        if (accept && absolute) {
            // Starts the timeline that tick advances. The infection map is built only once and
            // then kept.
            morph = 0;
            yes.visible = false;
            no.visible = false;
            if (infect == null) {
                infect = infection();
            }
            return;
        }
        // Marked as answered before sending, then the screen closes.
        answered = true;
        PacketDistributor.sendToServer(new HeartConfirmPayload(pos, accept, hard));
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public void onClose() {
        // Closing during the transformation still sends an acceptance through finish. At any other
        // time, closing counts as declining.
        if (morph >= 0) {
            finish();
        } else {
            answer(false);
        }
    }

    /** Skips the typing and accepts, for debugging. */
    void debugAccept() {
        // At the absolute tier, this starts the transformation instead of sending right away.
        typed = total;
        answer(true);
    }

    private void finish() {
        // Covers both a finish from tick and a finish from a key or onClose in the same run.
        if (answered) {
            return;
        }
        answered = true;
        PacketDistributor.sendToServer(new HeartConfirmPayload(pos, true, hard));
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the dialog, so the game time that drives
        // the animations keeps advancing.
        return false;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // During the transformation, Enter skips straight to sending the answer. Other keys fall
        // through, and Escape ends in onClose, which also finishes.
        if (morph >= 0 && key == GLFW.GLFW_KEY_ENTER) {
            finish();
            return true;
        }
        // The first Enter or Space only completes the text. A later press falls through to the
        // default handling.
        if (typed < total && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE)) {
            typed = total;
            yes.visible = true;
            no.visible = true;
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Click events are consumed without reaching the hidden buttons.
        if (morph >= 0) {
            return true; // the transformation cannot be interrupted by clicks
        }
        // A click made while typing only reveals the rest, so a click meant to skip cannot land on
        // an answer button.
        if (typed < total) {
            typed = total;
            yes.visible = true;
            no.visible = true;
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    /** Cuts a component to the first {@code n} glyphs, style runs intact. */
    private static Component cut(Component line, int n) {
        // Uses a one-slot array because the lambda cannot reassign a local. Returning a present
        // Optional stops the visit. Example: segments "abc" and bold "de" with n = 4 give "abc"
        // plus bold "d".
        MutableComponent out = Component.empty();
        int[] left = {n};
        line.visit((style, text) -> {
            if (left[0] <= 0) {
                return Optional.of(Boolean.TRUE);
            }
            String part = text.length() <= left[0] ? text : text.substring(0, left[0]);
            left[0] -= part.length();
            out.append(Component.literal(part).withStyle(style));
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    /**
     * Mixes the bits with xor-shift and multiply rounds, then clears the sign bit so callers can
     * use % directly without negative results.
     */
    private static int hash(long v) {
        v = (v ^ (v >>> 33)) * -49064778989728563L;
        v = (v ^ (v >>> 33)) * -4265267296055464877L;
        return (int) (v ^ (v >>> 33)) & 0x7fffffff;
    }

    /** This frame's glitch seed - nonzero in about one of nine time slots, otherwise 0. */
    private static int glitch(float time) {
        // The slot changes every 2.5 ticks. The seed is forced odd with | 1, so a glitching slot
        // never returns 0, which means no glitch.
        int slot = (int) (time / 2.5F);
        return hash(slot * 92821L) % 9 == 0 ? (hash(slot * 31L + 1) | 1) : 0;
    }

    /**
     * Corrupts the first {@code n} glyphs: while glitching some of them turn into
     * random glyphs, and with {@code frontier} set the last two typed ones scramble.
     */
    private static Component corrupt(Component line, int n, int glitch, int offset, boolean frontier) {
        return corrupt(line, n, glitch, offset, frontier, 23);
    }

    /** Variant that corrupts about one glyph in {@code every} while glitching. */
    private static Component corrupt(Component line, int n, int glitch, int offset, boolean frontier, int every) {
        MutableComponent out = Component.empty();
        int[] at = {0};
        line.visit((style, text) -> {
            // Stops the visit once n glyphs have been emitted.
            if (at[0] >= n) {
                return Optional.of(Boolean.TRUE);
            }
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < text.length() && at[0] < n; i++, at[0]++) {
                char ch = text.charAt(i);
                // The hash depends on the glyph's overall index and the glitch seed. A glyph
                // therefore corrupts the same way for a whole slot, and different lines do not
                // repeat one pattern.
                int h = hash((offset + at[0]) * 131L + glitch);
                // Spaces are never replaced, so word breaks stay put. With glitch 0 and frontier
                // false, the text passes through unchanged.
                boolean decoding = frontier && n - at[0] <= 2 && ch != ' ';
                boolean broken = glitch != 0 && ch != ' ' && h % every == 0;
                b.append(decoding || broken ? GLYPHS.charAt(h % GLYPHS.length()) : ch);
            }
            out.append(Component.literal(b.toString()).withStyle(style));
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        if (absolute) {
            renderAbsolute(g, partial);
            return;
        }
        // Dark veil over the lower part of the screen.
        g.fillGradient(0, height / 3, width, height, 0x00000000, 0xB0000000);

        // Game ticks plus the partial tick for smooth motion. It is 0 when no level is loaded.
        float time = (Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime() : 0) + partial;
        int x = panelX();
        int y = panelY();
        int w = panelWidth();
        int h = 128;
        // Panel with a pulsing mint-to-violet top edge.
        g.fill(x, y, x + w, y + h, PANEL);
        // Alpha factor swinging between 0.2 and 1.0, shifted into the top byte of both gradient
        // colours.
        float pulse = 0.6F + 0.4F * Mth.sin(time * 0.12F);
        int a = (int) (255 * pulse) << 24;
        g.fillGradient(x, y - 2, x + w, y, a | 0x8CFFD1, a | 0x9A6BFF);
        g.fill(x, y + h, x + w, y + h + 1, 0x609A6BFF);

        // Floating core in a framed slot.
        int px = x + 10;
        int py = y + 10;
        g.fill(px - 2, py - 2, px + 66, py + 66, 0xFF1A2230);
        g.fillGradient(px, py, px + 64, py + 64, 0xFF10303A, 0xFF241A40);
        g.pose().pushPose();
        g.pose().translate(px + 32, py + 32 + 2.0F * Mth.sin(time * 0.08F), 100);
        g.pose().scale(3.4F, 3.4F, 3.4F);
        // Drawing at -8,-8 centres the 16-pixel item on the translated point, and the 3.4 scale
        // makes it about 54 pixels inside the 64-pixel slot.
        g.renderItem(new ItemStack(CoreRegistry.CORES.get("core_heart").get()), -8, -8);
        g.pose().popPose();

        // Title + the revealed letters.
        g.enableScissor(x + 84, y + 8, x + w - 10, y + 24);
        g.drawString(font, title, x + 84, y + 10, MINT, true);
        g.disableScissor();
        // left counts the revealed glyphs not yet placed. Example: typed 50 with lines of 30 and
        // 40 shows the first line whole and the second cut to 20.
        int left = (int) typed;
        int ty = y + 26;
        int maxWidth = w - 96;
        for (Component line : lines) {
            if (left <= 0) {
                break;
            }
            int length = line.getString().length();
            Component shown = left >= length ? line : cut(line, left);
            left -= length;
            for (FormattedCharSequence row : font.split(shown, maxWidth)) {
                g.drawString(font, row, x + 84, ty, TEXT, true);
                ty += 11;
            }
            ty += 4;
        }

        // Blinking prompt while there is more to type.
        if (typed < total && (int) (time / 8) % 2 == 0) {
            g.drawString(font, "▼", x + w - 14, y + h - 14, MINT, false);
        }
    }

    /**
     * Absolute tier: red vignette, a cracked and glitching panel and corrupted
     * text; during the transformation also the turning core and the screen fade.
     */
    private void renderAbsolute(GuiGraphics g, float partial) {
        float time = (Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime() : 0) + partial;
        // Fractional morph for smooth animation, or -1 outside the transformation.
        float m = morph < 0 ? -1 : morph + partial;
        int glitch = m < 0 ? glitch(time) : morphGlitch(m, time);
        g.fillGradient(0, 0, width, height, 0x50000000, 0xD8000000);
        // Pulsing red vignette at the sides.
        int cw = Math.max(1, width / 60);
        for (int i = 0; i < 10; i++) {
            int a = (int) ((10 - i) * (5.0F + 2.0F * Mth.sin(time * 0.1F)));
            g.fill(i * cw, 0, (i + 1) * cw, height, a << 24 | 0xE0283C);
            g.fill(width - (i + 1) * cw, 0, width - i * cw, height, a << 24 | 0xE0283C);
        }

        // The panel jitters while glitching and shakes during the transformation.
        int jump = glitch == 0 ? 0 : (glitch % 7) - 3;
        if (m >= 0) {
            // Adds up to about plus or minus shake(m) pixels, from a hash of half-tick time scaled
            // to -1..0.99.
            jump += Math.round(shake(m) * (hash((long) (time * 2) * 17L) % 200 / 100.0F - 1));
        }
        int x = panelX() + jump;
        int y = panelY();
        int w = panelWidth();
        int h = 128;
        g.fill(x, y, x + w, y + h, 0xF0080406);
        g.fillGradient(x, y, x + w, y + h, 0x00000000, 0x40300810);

        // Fractures with a slowly walking glint.
        for (int c = 0; c < cracks.size(); c++) {
            int[] p = cracks.get(c);
            int n = p.length / 2;
            // The glint moves along segment indices and wraps after 1.4 times the segment count,
            // so part of each cycle it lies past the end and the crack rests.
            float glint = ((time * 0.04F + c * 0.31F) % 1.4F) * (n - 1);
            for (int k = 0; k + 1 < n; k++) {
                // Each segment is axis-aligned, so the rectangle between its endpoints, widened by
                // 1, is a 1-pixel line.
                int x0 = Math.min(p[2 * k], p[2 * k + 2]);
                int x1 = Math.max(p[2 * k], p[2 * k + 2]) + 1;
                int y0 = Math.min(p[2 * k + 1], p[2 * k + 3]);
                int y1 = Math.max(p[2 * k + 1], p[2 * k + 3]) + 1;
                // near falls from 1 at the glint to 0 at 1.5 segments away. Above 0.5 the segment
                // is pale, otherwise gold with alpha 0x70..0xFF.
                float near = Math.max(0, 1 - Math.abs(k - glint) / 1.5F);
                int colour = near > 0.5F ? 0xFFFFF4D0
                        : (int) (0x70 + 0x8F * near) << 24 | 0xFFC94A;
                g.fill(x + x0, y + y0, x + x1, y + y1, colour);
            }
        }
        // Moving scanlines.
        for (int sy = (int) (time * 0.5F) % 3; sy < h; sy += 3) {
            g.fill(x, y + sy, x + w, y + sy + 1, 0x22000000);
        }
        // Contour with gold corner marks.
        int a = (int) (255 * (0.6F + 0.4F * Mth.sin(time * 0.15F))) << 24;
        g.fillGradient(x + 6, y - 2, x + w - 6, y, a | 0xFFC94A, a | 0xE0283C);
        g.fill(x, y + 4, x + 1, y + h - 4, 0xA0FFC94A);
        g.fill(x + w - 1, y + 4, x + w, y + h - 4, 0xA0FFC94A);
        g.fill(x + 6, y + h, x + w - 6, y + h + 1, 0xC0E0283C);
        g.fill(x, y, x + 3, y + 1, GOLD);
        g.fill(x, y, x + 1, y + 3, GOLD);
        g.fill(x + w - 3, y + h - 1, x + w, y + h, GOLD);
        g.fill(x + w - 1, y + h - 3, x + w, y + h, GOLD);

        // The core: the calm heart until the transformation, then the turning sprite.
        int px = x + 10;
        int py = y + 10;
        g.fill(px - 2, py - 2, px + 66, py + 66, 0xFF5A3A12);
        g.fill(px - 1, py - 1, px + 65, py + 65, 0xFF120608);
        g.fillGradient(px, py, px + 64, py + 64, 0xFF0A0406, 0xFF3A0A14);
        // Both branches leave exactly one pose pushed at z 300, which is popped after the tear.
        // That keeps the tear above the core in either case.
        if (m >= 0) {
            renderTurn(g, px, py, m, time);
            g.pose().pushPose();
            g.pose().translate(0, 0, 300);
        } else {
            g.pose().pushPose();
            g.pose().translate(px + 32 + (glitch == 0 ? 0 : (glitch % 5) - 2),
                    py + 32 + 2.0F * Mth.sin(time * 0.08F), 100);
            g.pose().scale(3.4F, 3.4F, 3.4F);
            g.renderItem(new ItemStack(CoreRegistry.CORES.get("core_heart").get()), -8, -8);
            g.pose().popPose();
            // Crack drawn over the item.
            g.pose().pushPose();
            g.pose().translate(0, 0, 300);
            // x,y pairs relative to the core slot. Each pair of neighbouring points becomes one
            // rectangle spanning their x range and y range.
            int[] seam = {0, 22, 14, 26, 25, 24, 37, 33, 50, 31, 64, 40};
            for (int k = 0; k + 2 < seam.length; k += 2) {
                g.fill(px + seam[k], py + Math.min(seam[k + 1], seam[k + 3]), px + seam[k + 2],
                        py + Math.max(seam[k + 1], seam[k + 3]) + 1, 0xC0FFC94A);
            }
        }
        if (glitch != 0) { // rare tear through panel and core
            // The band lies within the panel height minus 10 and is 2 to 7 pixels thick. A second
            // copy is offset by 10 pixels sideways and 1 down.
            int by = y + hash(glitch * 3L) % (h - 10);
            int bh = 2 + hash(glitch * 5L) % 6;
            g.fill(x - 4, by, x + w - 8, by + bh, 0x60000000 | SPLIT_A);
            g.fill(x + 6, by + 1, x + w + 4, by + bh + 1, 0x60000000 | SPLIT_B);
            int sy = hash(glitch * 7L) % Math.max(1, height);
            g.fill(0, sy, width, sy + 1, 0x50000000 | SPLIT_B);
        }
        g.pose().popPose();

        // Name with a split-colour shadow; the corruption thickens as the
        // transformation runs.
        Component name = Component.translatable("gui.trcores.heart.absolute_name");
        // During the transformation, about one glyph in every corrupts, and every drops 0.6 per
        // tick to a floor of 2. Example: m = 20 gives 11, and m = 35 already gives 2.
        int every = m < 0 ? 23 : Math.max(2, 23 - (int) (m * 0.6F));
        // The offset of 9000 keeps the name's hash indices apart from the lines, whose offsets
        // start at 0.
        Component shownName = corrupt(name, name.getString().length(), glitch, 9000, false, every);
        // The coloured shadows spread 2 pixels while glitching, otherwise 1.
        int split = glitch != 0 ? 2 : 1;
        g.enableScissor(x + 82, y + 8, x + w - 8, y + 24);
        g.drawString(font, shownName, x + 84 - split, y + 10, 0x90000000 | SPLIT_A, false);
        g.drawString(font, shownName, x + 84 + split, y + 10, 0x90000000 | SPLIT_B, false);
        g.drawString(font, shownName, x + 84, y + 10, GOLD, false);
        g.disableScissor();

        // Typed lines, corrupted as they appear.
        int left = (int) typed;
        int ty = y + 26;
        int maxWidth = w - 96;
        int offset = 0;
        for (Component line : lines) {
            if (left <= 0) {
                break;
            }
            int length = line.getString().length();
            // Only the line holding the cut gets the scrambled frontier, since left <= length
            // holds just there. Once all text is typed, no line scrambles.
            Component shown = corrupt(line, Math.min(left, length), glitch, offset,
                    left <= length && typed < total, every);
            left -= length;
            // The running offset gives each glyph its index across all lines, so a glyph's
            // corruption does not depend on which line it sits in.
            offset += length;
            for (FormattedCharSequence row : font.split(shown, maxWidth)) {
                g.drawString(font, row, x + 84, ty, PALE_GOLD, true);
                ty += 11;
            }
            ty += 4;
        }
        // Blinking prompt while there is more to type.
        if (typed < total && (int) (time / 6) % 2 == 0) {
            g.drawString(font, "▼", x + w - 14, y + h - 14, CRIMSON, false);
        }
        if (m >= 0) {
            // Drawn last so that the red flash and the fade cover panel, text and buttons.
            renderTurnScreen(g, m);
        }
    }

    /**
     * Per-pixel infection times on the 32x32 sprite grid, normalised to 0..1:
     * the cheapest path cost from a few seed points over random per-pixel costs.
     */
    private static float[] infection() {
        // The fixed seed makes the same spread pattern every time. The seed points also come from
        // this Random.
        Random r = new Random(43);
        float[] cost = new float[32 * 32];
        float[] out = new float[32 * 32];
        for (int i = 0; i < cost.length; i++) {
            // Cost is 1..8. The product of two uniforms skews toward cheap pixels, so the spread
            // is mostly smooth with occasional slow spots.
            cost[i] = 1 + r.nextFloat() * r.nextFloat() * 7;
        }
        Arrays.fill(out, Float.MAX_VALUE);
        PriorityQueue<float[]> queue = new PriorityQueue<>((a, b) -> Float.compare(a[0], b[0]));
        // Seeds as {x, y, start}: the centre first, then the left edge, the
        // right edge and the top.
        int[][] seeds = {{16, 17, 0}, {r.nextInt(6), 4 + r.nextInt(24), 9},
                {26 + r.nextInt(6), 4 + r.nextInt(24), 12}, {6 + r.nextInt(20), 1 + r.nextInt(3), 15}};
        for (int[] seed : seeds) {
            out[seed[1] * 32 + seed[0]] = seed[2];
            queue.add(new float[]{seed[2], seed[1] * 32 + seed[0]});
        }
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // Dijkstra over a 4-connected grid. A pixel can be queued more than once, so stale entries
        // whose time is above the stored best are skipped.
        while (!queue.isEmpty()) {
            float[] top = queue.poll();
            int at = (int) top[1];
            if (top[0] > out[at]) {
                continue;
            }
            for (int[] d : steps) {
                // Indices are y * 32 + x, so % and / recover the column and row.
                int nx = at % 32 + d[0];
                int ny = at / 32 + d[1];
                if (nx < 0 || ny < 0 || nx >= 32 || ny >= 32) {
                    continue;
                }
                int n = ny * 32 + nx;
                float t = top[0] + cost[n];
                if (t < out[n]) {
                    out[n] = t;
                    queue.add(new float[]{t, n});
                }
            }
        }
        // The grid is connected and every seed lies on it, so every pixel gets a finite time.
        // Dividing by the largest time maps the centre seed to 0 and the slowest pixel to exactly
        // 1.
        float max = 0;
        for (float t : out) {
            max = Math.max(max, t);
        }
        for (int i = 0; i < out.length; i++) {
            out[i] /= max;
        }
        return out;
    }

    /** Shake strength: grows quadratically up to the burst, then decays. */
    private static float shake(float m) {
        // Example: m = 17 gives 3.5 * 0.25 = 0.875. At 34 it jumps to 5, and by m = 38 it has
        // decayed to about 1.84.
        return m < BURST ? 3.5F * m / BURST * m / BURST : 5 * (float) Math.exp(-(m - BURST) / 4);
    }

    /**
     * Glitch seed during the transformation: more likely as the burst nears,
     * fading out after it.
     */
    private static int morphGlitch(float m, float time) {
        // The slot changes 1.5 times per tick. The chance rises from 0.15 to 1 at the burst, then
        // falls by 0.1 per tick to a floor of 0.1; m = 39 gives 0.5. Seeds are odd, so a hit is
        // never 0.
        int slot = (int) (time * 1.5F);
        float chance = m < BURST ? 0.15F + 0.85F * m / BURST
                : Math.max(0.1F, 1 - (m - BURST) / 10F);
        return hash(slot * 7919L + 3) % 1000 < chance * 1000 ? (hash(slot * 31L + 1) | 1) : 0;
    }

    /** The infection front, from 0 to slightly past 1 so that every pixel is reached. */
    private static float front(float m) {
        float k = Mth.clamp((m - SPREAD_FROM) / (float) (SPREAD_TO - SPREAD_FROM), 0, 1);
        // The eased curve reaches 1.08 at k = 1; k = 0.5 gives 0.25 * 1.3 * 1.08 ≈ 0.351. The
        // overshoot makes the pixel normalised to 1 satisfy infect <= front too.
        return k * k * (1.6F - 0.6F * k) * 1.08F;
    }

    /**
     * The core turning: the calm texture gives way to the absolute one pixel by
     * pixel along the infection front, with shake, glitch tears, a red aura and
     * a flash at the burst.
     */
    private void renderTurn(GuiGraphics g, int px, int py, float m, float time) {
        float front = front(m);
        // The sprite pops to 1.32 times its size at the burst, then settles back over a few ticks.
        float scale = m < BURST ? 1 : 1 + 0.32F * (float) Math.exp(-(m - BURST) / 3.2F);
        float wobble = shake(m);
        // The shake offsets change three times per tick, scaled by shake(m).
        int sx = Math.round(wobble * ((hash((long) (time * 3) * 41) % 200 / 100.0F) - 1));
        int sy = Math.round(wobble * ((hash((long) (time * 3) * 43 + 9) % 200 / 100.0F) - 1));
        // The calm heart dims toward the burst.
        float dim = m < BURST ? 1 - 0.45F * Mth.clamp(m / (float) SPREAD_TO, 0, 1) : 1;
        int glitch = morphGlitch(m, time);

        // Red aura swelling in just before the burst.
        if (m >= BURST - 4) {
            float a = Mth.clamp((m - BURST + 4) / 6F, 0, 1) * (0.55F + 0.25F * Mth.sin(time * 0.5F));
            for (int k = 0; k < 6; k++) {
                int r = 6 + k * 5;
                g.fill(px + 32 - r, py + 32 - r, px + 32 + r, py + 32 + r,
                        (int) (a * (60 - k * 9)) << 24 | 0xE0283C);
            }
        }

        // Draw the sprites blended and without depth test.
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();

        g.pose().pushPose();
        g.pose().translate(px + 32 + sx, py + 32 + sy + (m < BURST ? 2.0F * Mth.sin(time * 0.08F) : 0), 0);
        // One sprite cell is one unit. Scaling by 2 makes the 32 cells fill the 64-pixel slot.
        g.pose().scale(2 * scale, 2 * scale, 1);
        Matrix4f pose = g.pose().last().pose();
        // Per-row sideways shift in sprite cells, shared by the sprite passes and the edge glow so
        // that both tear together.
        int[] tear = new int[32];
        // Glitches shift a few rows sideways.
        if (glitch != 0) {
            for (int b = 0; b < 3; b++) {
                int from = hash(glitch * 13L + b) % 32;
                int n = 1 + hash(glitch * 17L + b) % 6;
                int d = hash(glitch * 19L + b) % 7 - 3;
                for (int row = from; row < Math.min(32, from + n); row++) {
                    tear[row] = d;
                }
            }
        }
        // Cyan and red copies offset to the sides while glitching and right
        // after the burst.
        if (glitch != 0 || (m >= BURST && m < BURST + 6)) {
            boolean pump = m >= BURST && m < BURST + 6;
            // The split is 3 cells in the six ticks after the burst, otherwise 1 or 2 by glitch
            // parity. The copies are drawn first so that the main pass covers their centre.
            int split = pump ? 3 : 1 + glitch % 2;
            sprite(pose, front, tear, -split, 0, 0.15F, 1.0F, 1.0F, 0.45F, 0.45F);
            sprite(pose, front, tear, split, 0, 1.0F, 0.15F, 0.55F, 0.45F, 0.45F);
        }
        sprite(pose, front, tear, 0, 0, dim, dim, dim, 1, 1);
        g.pose().popPose();
        RenderSystem.enableDepthTest();

        // Glowing edge along the infection front.
        if (front > 0 && front < 1.08F) {
            for (int j = 0; j < 32; j++) {
                for (int i = 0; i < 32; i++) {
                    float d = front - infect[j * 32 + i];
                    if (d < 0 || d > 0.045F) {
                        continue;
                    }
                    int colour = d < 0.015F ? 0xFFFFF6D8
                            : d < 0.03F ? 0xF0FFC94A : 0xC0E0283C;
                    int x0 = px + 32 + sx + (i - 16 + tear[j]) * 2;
                    int y0 = py + 32 + sy + (j - 16) * 2;
                    g.fill(x0, y0, x0 + 2, y0 + 2, colour);
                }
            }
        }
        // White flash over the core right after the burst.
        if (m >= BURST && m < BURST + 8) {
            // The white flash fades out linearly over 8 ticks.
            int a = (int) (255 * (1 - (m - BURST) / 8F)) << 24;
            g.fill(px - 2, py - 2, px + 66, py + 66, a | 0xFFFFFF);
        }
        g.flush();
        RenderSystem.disableBlend();
    }

    /**
     * One textured pass of the turn: the horizontal runs of still-calm pixels
     * go out in the calm texture, runs of already-infected ones in the absolute
     * texture - a dissolve by cell, not two whole grids.
     */
    private void sprite(Matrix4f pose, float front, int[] tear, int dx, int dy, float r, float gr, float b,
                        float a, float rotAlpha) {
        // Each call makes two passes, calm then absolute. A cell belongs to the absolute pass
        // exactly when its infect value is at or below front, so every cell is drawn once per
        // call.
        for (boolean broken : new boolean[]{false, true}) {
            RenderSystem.setShaderTexture(0, broken ? BROKEN : CALM);
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            BufferBuilder buffer = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            int quads = 0;
            for (int j = 0; j < 32; j++) {
                int run = -1;
                // Running i up to 32 closes a run that reaches the row's end.
                for (int i = 0; i <= 32; i++) {
                    boolean take = i < 32 && (infect[j * 32 + i] <= front) == broken;
                    if (take && run < 0) {
                        run = i;
                    }
                    if (!take && run >= 0) {
                        // Example: in row 5, cells 3..7 infected give one quad from x -13 to -8,
                        // with u from 3/32 to 8/32 and v from 5/32 to 6/32.
                        float x0 = run - 16 + tear[j] + dx;
                        float x1 = i - 16 + tear[j] + dx;
                        float y0 = j - 16 + dy;
                        float y1 = y0 + 1;
                        float u0 = run / 32F;
                        float u1 = i / 32F;
                        float v0 = j / 32F;
                        float v1 = (j + 1) / 32F;
                        float alpha = broken ? rotAlpha : a;
                        buffer.addVertex(pose, x0, y0, 0).setUv(u0, v0).setColor(r, gr, b, alpha);
                        buffer.addVertex(pose, x0, y1, 0).setUv(u0, v1).setColor(r, gr, b, alpha);
                        buffer.addVertex(pose, x1, y1, 0).setUv(u1, v1).setColor(r, gr, b, alpha);
                        buffer.addVertex(pose, x1, y0, 0).setUv(u1, v0).setColor(r, gr, b, alpha);
                        quads++;
                        run = -1;
                    }
                }
            }
            MeshData mesh = buffer.build();
            // A pass that added no quads, such as the absolute pass before any cell is infected,
            // leaves nothing to draw.
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
        }
    }

    /** Over the panel: a red full-screen flash after the burst, then a fade to black. */
    private void renderTurnScreen(GuiGraphics g, float m) {
        g.pose().pushPose();
        g.pose().translate(0, 0, 400);
        // The red flash starts at alpha 110 at the burst and reaches 0 at tick 48.
        if (m >= BURST && m < FADE + 2) {
            int a = (int) (110 * (1 - (m - BURST) / 14F)) << 24;
            g.fill(0, 0, width, height, a | 0xE0283C);
        }
        if (m >= FADE) {
            // The black fade reaches alpha 240 at tick 56, two ticks before tick calls finish.
            int a = (int) (240 * Mth.clamp((m - FADE) / 10F, 0, 1)) << 24;
            g.fill(0, 0, width, height, a);
        }
        g.pose().popPose();
    }

    private static void morphSounds(int m) {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        for (int beat : HEARTBEATS) {
            if (m == beat) {
                // Heartbeat pitch rises with morph: 0.7 at tick 0, 1.36 at tick 33.
                sounds.play(SimpleSoundInstance.forUI(SoundEvents.WARDEN_HEARTBEAT, 0.7F + 0.02F * m, 1));
            }
        }
        if (m >= SPREAD_FROM && m < BURST) {
            int h = hash(m * 977L);
            // Plays on even ticks from 6 to 32, with volume rising from about 0.14 to 0.31.
            if (m % 2 == 0) { // bit noise, louder toward the burst
                sounds.play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BIT.value(),
                        0.5F + 1.4F * (h & 255) / 255F, 0.12F + 0.2F * m / BURST));
            }
            // Plays on ticks 6, 11, 16, 21, 26 and 31. Ticks 11, 21 and 31 use the amethyst sound
            // and the others use glass.
            if (m % 5 == 1) { // cracking sounds
                sounds.play(SimpleSoundInstance.forUI(m % 10 == 1 ? SoundEvents.AMETHYST_CLUSTER_BREAK : SoundEvents.GLASS_BREAK,
                        0.45F + 0.02F * m, 0.35F));
            }
        }
        if (m == BURST) {
            sounds.play(SimpleSoundInstance.forUI(SoundEvents.WARDEN_SONIC_BOOM, 0.55F, 0.45F));
            sounds.play(SimpleSoundInstance.forUI(SoundEvents.BEACON_DEACTIVATE, 0.5F, 0.9F));
        }
        // Four ticks after the burst.
        if (m == 38) {
            sounds.play(SimpleSoundInstance.forUI(SoundEvents.ELDER_GUARDIAN_CURSE, 0.5F, 0.3F));
        }
        if (m == FADE) {
            sounds.play(SimpleSoundInstance.forUI(SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.5F, 0.7F));
        }
    }

    /**
     * Button in the absolute tier's style: cut corners, a gold or ash edge, and
     * a pulsing underline with a doubled label while hovered.
     */
    private static final class AbsoluteButton extends Button {
        /**
         * Selects the gold or crimson accents of the yes button versus the ash ones of the no
         * button.
         */
        private final boolean confirm;

        AbsoluteButton(int x, int y, int w, int h, Component text, boolean confirm, OnPress press) {
            super(x, y, w, h, text, press, Button.DEFAULT_NARRATION);
            this.confirm = confirm;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            int x = getX();
            int y = getY();
            int w = getWidth();
            int h = getHeight();
            boolean hover = isHoveredOrFocused();
            float time = (Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime() : 0) + partial;
            int edge = active ? (confirm ? GOLD : ASH) : 0xFF4A4040;
            int fill = hover ? (confirm ? 0xF03A0A12 : 0xF0241C1C) : 0xF00C0608;
            g.fill(x + 2, y + h, x + w, y + h + 2, 0x90000000); // drop shadow
            // Two overlapping fills leave 2-pixel notches at the corners. The four single pixels
            // drawn after the edges bridge each notch diagonally.
            g.fill(x + 2, y, x + w - 2, y + h, fill);
            g.fill(x, y + 2, x + w, y + h - 2, fill);
            g.fill(x + 2, y, x + w - 2, y + 1, edge);
            g.fill(x + 2, y + h - 1, x + w - 2, y + h, edge);
            g.fill(x, y + 2, x + 1, y + h - 2, edge);
            g.fill(x + w - 1, y + 2, x + w, y + h - 2, edge);
            g.fill(x + 1, y + 1, x + 2, y + 2, edge);
            g.fill(x + w - 2, y + 1, x + w - 1, y + 2, edge);
            g.fill(x + 1, y + h - 2, x + 2, y + h - 1, edge);
            g.fill(x + w - 2, y + h - 2, x + w - 1, y + h - 1, edge);
            // Pulsing underline while hovered.
            if (hover) {
                // Alpha swings between 70 and 250. The & binds before |, so only the colour's RGB
                // is combined with it.
                int a = (int) (160 + 90 * Mth.sin(time * 0.5F)) << 24;
                g.fill(x + 6, y + h - 4, x + w - 6, y + h - 3, a | (confirm ? CRIMSON : ASH) & 0xFFFFFF);
                // Doubled label, offset in two colours.
                g.pose().pushPose();
                g.pose().translate(-1, 0, 0);
                // The shifts sum to +1, so the cyan copy sits 1 pixel left and the pink one 1
                // pixel right of the final label.
                renderScrollingString(g, Minecraft.getInstance().font, 8, 0x90000000 | SPLIT_A);
                g.pose().translate(2, 0, 0);
                renderScrollingString(g, Minecraft.getInstance().font, 8, 0x90000000 | SPLIT_B);
                g.pose().popPose();
            }
            int ink = active ? (hover ? 0xFFFFFFFF : (confirm ? GOLD : PALE_GOLD)) : 0xFF6A6060;
            // Drawn last, so the main label sits on top of any doubled copies.
            renderScrollingString(g, Minecraft.getInstance().font, 8, ink);
        }
    }

    /**
     * Button in the regular style: mint or violet border, with an underline in
     * the border colour while hovered.
     */
    private static final class NexusButton extends Button {
        private final boolean confirm;

        NexusButton(int x, int y, int w, int h, Component text, boolean confirm, OnPress press) {
            super(x, y, w, h, text, press, Button.DEFAULT_NARRATION);
            this.confirm = confirm;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            int x = getX();
            int y = getY();
            int w = getWidth();
            int h = getHeight();
            boolean hover = isHoveredOrFocused();
            int edge = active ? (confirm ? MINT : VIOLET) : 0xFF526074;
            int fill = hover ? (confirm ? 0xF0173B3C : 0xF0312449) : 0xF00C1524;
            g.fill(x + 2, y + h, x + w, y + h + 2, 0x90000000); // drop shadow
            // The two overlapping fills cut a single pixel from each corner, and the edges follow
            // that outline.
            g.fill(x + 1, y, x + w - 1, y + h, fill);
            g.fill(x, y + 1, x + w, y + h - 1, fill);
            g.fill(x + 1, y, x + w - 1, y + 1, edge);
            g.fill(x + 1, y + h - 1, x + w - 1, y + h, edge);
            g.fill(x, y + 1, x + 1, y + h - 1, edge);
            g.fill(x + w - 1, y + 1, x + w, y + h - 1, edge);
            if (hover) {
                // The underline runs 7 pixels from the left and 5 from the right, in the edge
                // colour.
                g.fill(x + 7, y + h - 4, x + w - 5, y + h - 3, edge);
            }
            int ink = active ? (hover ? 0xFFFFFFFF : TEXT) : 0xFF687688;
            // renderScrollingString already slides a long caption by itself
            renderScrollingString(g, Minecraft.getInstance().font, 8, ink);
        }
    }
}
