/*
 * A client-side dialog screen that types out up to three translated lines one character at a time,
 * then offers buttons chosen by the payload's state. In the ready state the player can switch to a
 * chooser of three tier cards, pick one by clicking or with keys 1 to 3, and confirm. Confirming
 * sends a summon payload holding the payload's position and the picked tier to the server, then
 * closes the screen. The mode field steers init, background drawing and input handling. typed and
 * total drive the reveal and decide when the buttons appear. Each mode change calls
 * rebuildWidgets, which runs init again.
 */
package fun.zalvelio.cores.client;

import com.mojang.blaze3d.systems.RenderSystem;

import fun.zalvelio.cores.CoreRegistry;
import fun.zalvelio.cores.DragonTier;
import fun.zalvelio.cores.network.EnderDialogPayload;
import fun.zalvelio.cores.network.EnderSummonPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public final class EnderDialogScreen extends Screen {
	/**
	 * Tiled and scrolled behind every panel by voidPanel.
	 */
	private static final ResourceLocation END_SKY = ResourceLocation.withDefaultNamespace("textures/environment/end_sky.png");

	/** Alternate typeface for the keeper's voice. */
	private static final ResourceLocation ALT = ResourceLocation.withDefaultNamespace("alt");

	/**
	 * ARGB colours; VOID is the near-opaque panel fill under the sky texture.
	 */
	private static final int VOID = 0xF0060310;
	private static final int EDGE = 0xFF9B4DFF;
	private static final int TEAL = 0xFF2FD8B6;
	private static final int TEXT = 0xFFEDE4FF;
	private static final int DIM = 0xFF9A88C0;
	private static final int NAME = 0xFFE7B8FF;

	/** The alphabet the still-scrambled characters at the typing edge are drawn from. */
	private static final String SGA = "abcdefghijklmnopqrstuvwxyz";

	/** Raw characters revealed per tick while the dialog is playing out. */
	private static final float SPEED = 1.5F;

	/**
	 * Values of mode; TALK shows the typed dialog, CHOOSE shows the tier cards.
	 */
	private static final int TALK = 0;
	private static final int CHOOSE = 1;

	/**
	 * Supplies the state, the position sent back on confirm, per-tier health and per-tier reward
	 * lists.
	 */
	private final EnderDialogPayload data;
	/**
	 * Holds only the probed lines that have a translation, so it may hold zero to three entries.
	 */
	private final List<Component> lines = new ArrayList<>();
	/**
	 * Sum of the string lengths of lines; typing is finished once typed reaches it.
	 */
	private int total;
	/**
	 * The last value of typed/3 at which a typing blip played.
	 */
	private int lastBlip;
	/** Raw characters revealed in TALK mode; counts every line laid end to end. */
	private float typed;
	private int mode = TALK;
	/**
	 * Zero means no tier is picked, otherwise 1 to 3; it survives back() so the pick stays when
	 * returning to the cards.
	 */
	private int selected;
	/**
	 * Set by the first confirm so a second Enter or click cannot send another summon packet.
	 */
	private boolean answered;
	/**
	 * Reassigned on every init; secondary is null in TALK mode when the state is not ready.
	 */
	private Button primary;
	private Button secondary;
	/**
	 * Cleared at the start of each render and set by card() when the mouse is over a reward icon.
	 */
	private ItemStack hovered = ItemStack.EMPTY;

	/**
	 * The talk panel is at most 380 wide with 12px side margins and sits 132 above the bottom;
	 * talk() draws it 128 tall.
	 */
	private int talkW() { return Math.min(380, width - 24); }
	private int talkX() { return (width - talkW()) / 2; }
	private int talkY() { return height - 132; }

	/**
	 * The chooser is at most 420 wide and kept at least 4px from the top on short windows.
	 */
	private int chooseW() { return Math.min(420, width - 16); }
	private int chooseH() { return 214; }
	private int chooseX() { return (width - chooseW()) / 2; }
	private int chooseY() { return Math.max(4, (height - chooseH()) / 2); }

	/**
	 * Three cards share the width after 8px outer margins and two 8px gaps; at width 420 each card
	 * is (420-32)/3 = 129, and card 2 starts at chooseX()+8+2*137.
	 */
	private int cardW() { return (chooseW() - 16 - 16) / 3; }
	private int cardX(int t) { return chooseX() + 8 + t * (cardW() + 8); }
	private int cardY() { return chooseY() + 22; }
	private static final int CARD_H = 162;

	private EnderDialogScreen(EnderDialogPayload data) {
		super(Component.translatable("gui.trcores.ender.name"));
		this.data = data;

		// Any state other than the three named ones uses the busy texts.
		String key = switch (data.state()) {
			case EnderDialogPayload.READY -> "ready";
			case EnderDialogPayload.AWAY -> "away";
			case EnderDialogPayload.RESTING -> "resting";
			default -> "busy";
		};
		for (int i = 1; i <= 3; i++) {
			String k = "gui.trcores.ender." + key + "." + i;
			Component line = Component.translatable(k);
			// An untranslated key renders as the key itself, so equality with k means that line
			// does not exist and is skipped.
			if (!line.getString().equals(k)) lines.add(line);
		}
		// For example, lines of 40 and 25 characters give a total of 65, which takes about 44
		// ticks at 1.5 per tick.
		for (Component line : lines) total += line.getString().length();
	}

	public static void open(EnderDialogPayload data) {
		Minecraft mc = Minecraft.getInstance();
		// The screen opens only while a player exists.
		if (mc.player != null) mc.setScreen(new EnderDialogScreen(data));
	}

	private boolean ready() {
		return data.state() == EnderDialogPayload.READY;
	}

	@Override
	protected void init() {
		// init runs again on every rebuildWidgets and on resize, so the old buttons are removed
		// before new ones are added.
		clearWidgets();

		if (mode == TALK) {
			int w = 100;
			int y = talkY() + 104;
			// Buttons are right-aligned 14px inside the talk panel, with the secondary one
			// furthest right.
			int x = talkX() + talkW() - 14;

			if (ready()) {
				primary = addRenderableWidget(new EnderButton(x - 2 * w - 6, y, w, 20,
						Component.translatable("gui.trcores.ender.call"), TEAL, b -> choose()));
				secondary = addRenderableWidget(new EnderButton(x - w, y, w, 20,
						Component.translatable("gui.trcores.ender.leave"), EDGE, b -> onClose()));
			} else {
				primary = addRenderableWidget(new EnderButton(x - w, y, w, 20,
						Component.translatable("gui.trcores.ender.ok"), EDGE, b -> onClose()));
				secondary = null;
			}

			// After a resize the buttons stay hidden only while typing is still going.
			boolean shown = typed >= total;
			primary.visible = shown;
			if (secondary != null) secondary.visible = shown;
		} else {
			int w = 116;
			int y = chooseY() + chooseH() - 28;
			int x = chooseX() + chooseW() - 10;

			primary = addRenderableWidget(new EnderButton(x - w, y, w, 20,
					Component.translatable("gui.trcores.ender.open"), TEAL, b -> confirm()));
			secondary = addRenderableWidget(new EnderButton(x - 2 * w - 6, y, w, 20,
					Component.translatable("gui.trcores.ender.back"), EDGE, b -> back()));
			// Open stays disabled until a tier is picked; select() enables it.
			primary.active = selected > 0;
		}
	}

	private void choose() {
		mode = CHOOSE;
		Minecraft.getInstance().getSoundManager().play(
				SimpleSoundInstance.forUI(SoundEvents.ENDER_EYE_DEATH, 0.8F, 0.6F));
		rebuildWidgets();
	}

	private void back() {
		mode = TALK;
		rebuildWidgets();
	}

	private void select(int tier) {
		if (mode != CHOOSE || !DragonTier.valid(tier)) return;
		selected = tier;
		// primary can be null only before the first init.
		if (primary != null) primary.active = true;
		Minecraft.getInstance().getSoundManager().play(
				SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BELL.value(), 0.5F + 0.25F * tier, 0.6F));
	}

	private void confirm() {
		if (answered || selected <= 0) return;
		answered = true;
		PacketDistributor.sendToServer(new EnderSummonPayload(data.pos(), selected));
		Minecraft.getInstance().getSoundManager().play(
				SimpleSoundInstance.forUI(SoundEvents.END_PORTAL_FRAME_FILL, 0.5F, 1.0F));
		// Closing with setScreen(null) follows the send, so the screen cannot be used again after
		// it.
		Minecraft.getInstance().setScreen(null);
	}

	/**
	 * Drives the dialog straight to a mode ("choose", "select N", "confirm"),
	 * skipping the typing animation.
	 */
	void debug(String what) {
		// Marks typing finished first, so any command leaves the buttons shown. For example,
		// "select 2" gives substring " 2", which trims to 2. Unknown commands only rebuild the
		// widgets.
		typed = total;
		if (what.equals("choose")) {
			choose();
		} else if (what.startsWith("select")) {
			if (mode != CHOOSE) choose();
			select(Integer.parseInt(what.substring(6).trim()));
		} else if (what.equals("confirm")) {
			confirm();
		} else {
			rebuildWidgets();
		}
	}

	@Override
	public void tick() {
		// Ticks do nothing in CHOOSE mode or once typing has finished, so the end sound plays
		// once.
		if (mode != TALK || typed >= total) return;
		typed = Math.min(total, typed + SPEED);

		int shown = (int) typed;
		// A blip plays each time the whole count of revealed characters crosses a multiple of 3;
		// for example, typed going from 1.5 to 3.0 gives bucket 1 and one sound. Pitch steps from
		// 0.5 up to 0.6125 with shown%4.
		if (shown / 3 != lastBlip) {
			lastBlip = shown / 3;
			Minecraft.getInstance().getSoundManager().play(
					SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_CHIME.value(),
							0.5F + 0.15F * (shown % 4) / 4.0F, 0.16F));
		}

		if (typed >= total) {
			primary.visible = true;
			if (secondary != null) secondary.visible = true;
			Minecraft.getInstance().getSoundManager().play(
					SimpleSoundInstance.forUI(SoundEvents.END_PORTAL_FRAME_FILL, 0.6F, 0.5F));
		}
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public boolean keyPressed(int key, int scan, int modifiers) {
		// Enter or Space during typing jumps to the full text and shows the buttons.
		if (mode == TALK && typed < total && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE)) {
			typed = total;
			primary.visible = true;
			if (secondary != null) secondary.visible = true;
			return true;
		}
		if (mode == CHOOSE) {
			if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_3) {
				// Keys 1 to 3 are consecutive GLFW codes, so subtracting KEY_0 gives tiers 1 to 3.
				select(key - GLFW.GLFW_KEY_0);
				return true;
			}
			if (key == GLFW.GLFW_KEY_ENTER && selected > 0) {
				confirm();
				return true;
			}
		} else if (key == GLFW.GLFW_KEY_ENTER && ready() && typed >= total) {
			choose();
			return true;
		}
		return super.keyPressed(key, scan, modifiers);
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		// A click during typing only finishes the text and is consumed, so it cannot press a
		// button that was just revealed.
		if (mode == TALK && typed < total) {
			typed = total;
			primary.visible = true;
			if (secondary != null) secondary.visible = true;
			return true;
		}
		if (mode == CHOOSE) {
			for (int i = 0; i < 3; i++) {
				// Uses the same card geometry as cards(), so the hit area matches the drawn card.
				int x = cardX(i), y = cardY();
				if (mx >= x && mx < x + cardW() && my >= y && my < y + CARD_H) {
					select(i + 1);
					return true;
				}
			}
		}
		return super.mouseClicked(mx, my, button);
	}

	private float time(float partial) {
		// Game time is taken modulo 100000 so the float stays precise for the sine animations; it
		// falls back to 0 without a level.
		long t = Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime() % 100_000L : 0;
		return t + partial;
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
		// hovered is filled in by card() while the background is drawn inside super.render, so the
		// tooltip is drawn last, above the buttons.
		hovered = ItemStack.EMPTY;
		super.render(g, mouseX, mouseY, partial);
		if (!hovered.isEmpty()) g.renderTooltip(font, hovered, mouseX, mouseY);
	}

	@Override
	public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
		// Darkens the lower two thirds, fading from clear to 75% black.
		g.fillGradient(0, height / 3, width, height, 0, 0xC0000000);

		float time = time(partial);
		if (mode == TALK) talk(g, time);
		else cards(g, mouseX, mouseY, time);
	}

	/** A panel showing the scrolling End sky with twinkling stars, a pulsing border and corner marks. */
	private void voidPanel(GuiGraphics g, int x, int y, int w, int h, float time) {
		g.fill(x, y, x + w, y + h, VOID);

		RenderSystem.enableBlend();
		// Tints the sky texture violet and makes it translucent; the colour is reset before the
		// stars so they are not tinted.
		g.setColor(0.55F, 0.45F, 0.75F, 0.35F);
		g.enableScissor(x, y, x + w, y + h);
		// The sky scrolls left and wraps every 128px; tiles start up to 127px left of the panel
		// and the scissor clips them.
		int shift = (int) (time * 0.25F) % 128;
		for (int tx = x - shift; tx < x + w; tx += 128) {
			for (int ty = y; ty < y + h; ty += 128) {
				g.blit(END_SKY, tx, ty, 0.0F, 0.0F, 128, 128, 128, 128);
			}
		}
		g.setColor(1, 1, 1, 1);

		// One star per 260 square pixels; a 380x128 panel gets 187. Positions come from hashing
		// the index, so stars stay put and only their alpha twinkles between 40 and 240.
		for (int i = 0; i < w * h / 260; i++) {
			int hx = hash(i * 7919L + 3);
			int hy = hash(i * 104729L + 11);
			float tw = 0.5F + 0.5F * Mth.sin(time * (0.05F + (hx & 15) * 0.01F) + i);
			int a = (int) (40 + 200 * tw * tw);
			// max(1, ...) keeps the modulo from dividing by zero on panels 2px wide or less.
			int sx = x + 1 + hx % Math.max(1, w - 2);
			int sy = y + 1 + hy % Math.max(1, h - 2);
			int colour = (hx >> 8) % 7 == 0 ? 0xC8FFF6 : (hx >> 8) % 5 == 0 ? 0xF0C8FF : 0xFFFFFF;
			g.fill(sx, sy, sx + 1, sy + 1, (a << 24) | colour);
		}
		g.disableScissor();

		// Only the top edge pulses, with alpha from about 76 to 255; the other three edges use a
		// fixed alpha.
		float pulse = 0.65F + 0.35F * Mth.sin(time * 0.1F);
		int a = (int) (pulse * 255) << 24;
		g.fill(x, y, x + w, y + 1, a | 0x9B4DFF);
		g.fill(x, y + h - 1, x + w, y + h, 0x909B4DFF);
		g.fill(x, y, x + 1, y + h, 0x909B4DFF);
		g.fill(x + w - 1, y, x + w, y + h, 0x909B4DFF);

		// Each corner carries x and y signs pointing inward, and draws a 9px by 2px horizontal and
		// vertical bar forming an L.
		for (int[] c : new int[][] { { x, y, 1, 1 }, { x + w, y, -1, 1 }, { x, y + h, 1, -1 }, { x + w, y + h, -1, -1 } }) {
			int cx = c[0], cy = c[1], dx = c[2], dy = c[3];
			g.fill(Math.min(cx, cx + 9 * dx), cy - (dy < 0 ? 2 : 0), Math.max(cx, cx + 9 * dx), cy + (dy > 0 ? 2 : 0), TEAL);
			g.fill(cx - (dx < 0 ? 2 : 0), Math.min(cy, cy + 9 * dy), cx + (dx > 0 ? 2 : 0), Math.max(cy, cy + 9 * dy), TEAL);
		}
	}

	private void talk(GuiGraphics g, float time) {
		int x = talkX(), y = talkY(), w = talkW(), h = 128;
		voidPanel(g, x, y, w, h, time);

		int px = x + 10, py = y + 10;
		int size = 64;

		g.fill(px - 2, py - 2, px + size + 2, py + size + 2, 0xFF2A1240);
		g.fill(px - 1, py - 1, px + size + 1, py + size + 1, 0xFF07020E);

		// open swings between 0.2 and 1.0; nine bars narrowing by 3px each form the eye shape.
		float open = 0.6F + 0.4F * Mth.sin(time * 0.07F);
		for (int k = 0; k < 9; k++) {
			int half = (int) ((26 - k * 3) * open);
			int yy = py + 32 - 9 + k * 2;
			int colour = ((k % 2 == 0) ? 0x70 : 0x50) << 24 | 0xD23EF2;
			g.fill(px + 32 - half, yy, px + 32 + half, yy + 2, colour);
		}
		g.fill(px + 32 - (int) (24 * open), py + 31, px + 32 + (int) (24 * open), py + 33, 0xD0FFFFFF);

		g.pose().pushPose();
		// The item is drawn at z 100 so it sits above the flat fills, bobbing 2px around the
		// portrait centre.
		g.pose().translate(px + 32, py + 32 + 2 * Mth.sin(time * 0.08F), 100);
		g.pose().scale(3.4F, 3.4F, 3.4F);
		g.renderItem(new ItemStack(CoreRegistry.CORES.get("core_large_ender").get()), -8, -8);
		g.pose().popPose();

		g.drawString(font, title, x + 84, y + 10, NAME, true);
		g.drawString(font, Component.literal("thekeeperoftheend")
						.withStyle(Style.EMPTY.withFont(ALT)),
				x + 84 + font.width(title) + 8, y + 10, 0x80B07CFF, false);

		// left is how many typed characters remain for the current line. A line counts as still
		// typing when the edge falls inside it, or lands exactly on its end before all text is
		// done. For example, with lines of 10 and 8 and typed 12, line one is plain and line two
		// shows 2 characters, both scrambled.
		int left = (int) typed, ty = y + 26, maxWidth = w - 96, offset = 0;
		for (Component line : lines) {
			if (left <= 0) break;
			int length = line.getString().length();
			int shown = Math.min(left, length);
			Component drawn = decoding(line, shown, left < length || typed < total && left <= length, offset, time);
			left -= length;
			offset += length;
			for (FormattedCharSequence row : font.split(drawn, maxWidth)) {
				g.drawString(font, row, x + 84, ty, TEXT, true);
				ty += 11;
			}
			ty += 4;
		}

		// The arrow blinks every 8 ticks while text is still coming.
		if (typed < total && ((int) (time / 8) % 2 == 0)) {
			g.drawString(font, "\u25BC", x + w - 14, y + h - 14, TEAL, false);
		}
	}

	/**
	 * Builds the first n characters of a line. While typing, the last two
	 * non-space characters are replaced by random letters in the alternate
	 * font and teal colour. Deterministic on (position, time).
	 */
	private Component decoding(Component line, int n, boolean typing, int offset, float time) {
		MutableComponent out = Component.empty();
		// A one-element array so the visitor lambda can advance the shared character count across
		// style segments.
		int[] at = new int[] { 0 };
		// Outside typing, no index reaches MAX_VALUE, so nothing is scrambled.
		int glyphFrom = typing ? n - 2 : Integer.MAX_VALUE;

		line.visit((style, text) -> {
			// Returning a value stops the visit once n characters have been produced.
			if (at[0] >= n) return Optional.of(Boolean.TRUE);
			StringBuilder plain = new StringBuilder();
			for (int i = 0; i < text.length() && at[0] < n; i++) {
				char ch = text.charAt(i);
				if (at[0] >= glyphFrom && ch != ' ') {
					// Pending plain text is flushed first so characters keep their order and their
					// original style.
					if (!plain.isEmpty()) {
						out.append(Component.literal(plain.toString()).withStyle(style));
						plain.setLength(0);
					}
					// The letter depends on the absolute position and on time/2 truncated, so each
					// scrambled glyph changes every 2 ticks and stays stable within a frame.
					int pick = hash((offset + at[0]) * 131L + (long) (time / 2)) % SGA.length();
					out.append(Component.literal(String.valueOf(SGA.charAt(pick)))
							.withStyle(style.withFont(ALT).withColor(0x2FD8B6)));
				} else {
					plain.append(ch);
				}
				at[0]++;
			}
			if (!plain.isEmpty()) out.append(Component.literal(plain.toString()).withStyle(style));
			return Optional.empty();
		}, Style.EMPTY);

		return out;
	}

	private void cards(GuiGraphics g, int mouseX, int mouseY, float time) {
		int x = chooseX(), y = chooseY(), w = chooseW(), h = chooseH();
		voidPanel(g, x, y, w, h, time);

		g.drawString(font, Component.translatable("gui.trcores.ender.choose"), x + 10, y + 8, NAME, true);
		Component hint = Component.translatable("gui.trcores.ender.hint");
		g.drawString(font, hint, x + w - 10 - font.width(hint), y + 8, DIM, false);

		for (int i = 0; i < 3; i++) {
			card(g, i + 1, cardX(i), cardY(), cardW(), mouseX, mouseY, time);
		}
	}

	private void card(GuiGraphics g, int tier, int x, int y, int w, int mouseX, int mouseY, float time) {
		int h = CARD_H;
		// The DragonTier colour arrays are indexed by tier 1 to 3, not from zero.
		int main = DragonTier.MAIN[tier], pale = DragonTier.LIGHT[tier], deep = DragonTier.DEEP[tier];
		boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
		boolean chosen = selected == tier;

		g.fillGradient(x, y, x + w, y + h, 0xE0000000 | deep, 0xF0040108);
		if (chosen) {
			// A selected card gets three glow rings with base alphas 65, 40 and 15, scaled by a
			// pulse between 0.6 and 1.0.
			float pulse = 0.5F + 0.5F * Mth.sin(time * 0.25F);
			for (int k = 1; k <= 3; k++) {
				int a = (int) ((90 - k * 25) * (0.6F + 0.4F * pulse)) << 24;
				g.fill(x - k, y - k, x + w + k, y - k + 1, a | main);
				g.fill(x - k, y + h + k - 1, x + w + k, y + h + k, a | main);
				g.fill(x - k, y - k, x - k + 1, y + h + k, a | main);
				g.fill(x + w + k - 1, y - k, x + w + k, y + h + k, a | main);
			}
		}
		// The border colour goes by priority: selected uses the pale colour, then hover the opaque
		// main colour, else a translucent main colour.
		int edge = chosen ? 0xFF000000 | pale : hover ? 0xFF000000 | main : 0x90000000 | main;
		g.fill(x, y, x + w, y + 1, edge);
		g.fill(x, y + h - 1, x + w, y + h, edge);
		g.fill(x, y, x + 1, y + h, edge);
		g.fill(x + w - 1, y, x + w, y + h, edge);

		String numeral = tier == 1 ? "I" : tier == 2 ? "II" : "III";
		g.pose().pushPose();
		g.pose().translate(x + 8, y + 7, 0);
		g.pose().scale(2, 2, 1);
		g.drawString(font, numeral, 0, 0, 0xFF000000 | main, true);
		g.pose().popPose();

		g.pose().pushPose();
		g.pose().translate(x + w - 18, y + 14 + Mth.sin(time * 0.1F + tier), 100);
		g.pose().scale(1.3F, 1.3F, 1.3F);
		g.renderItem(new ItemStack(Items.DRAGON_HEAD), -8, -8);
		g.pose().popPose();

		Component name = Component.translatable("gui.trcores.ender.tier." + tier);
		int ty = y + 28;
		for (FormattedCharSequence row : font.split(name, w - 12)) {
			g.drawString(font, row, x + 6, ty, 0xFF000000 | pale, true);
			ty += 10;
		}

		Component health = Component.translatable("gui.trcores.ender.health",
				Math.round(data.health()[tier - 1]));
		g.drawString(font, health, x + 6, ty + 1, DIM, false);
		ty += 13;

		g.fill(x + 6, ty, x + w - 6, ty + 1, 0x60000000 | main);
		ty += 4;
		// Up to four bullets, stopping at the first one that has no translation; only the first
		// wrapped row of each gets the square marker.
		for (int k = 1; k <= 4; k++) {
			String key = "gui.trcores.ender.tier." + tier + ".l" + k;
			Component bullet = Component.translatable(key);
			if (bullet.getString().equals(key)) break;
			List<FormattedCharSequence> rows = font.split(bullet, w - 16);
			for (int r = 0; r < rows.size(); r++) {
				if (r == 0) g.fill(x + 7, ty + 3, x + 9, ty + 5, 0xFF000000 | main);
				g.drawString(font, rows.get(r), x + 12, ty, TEXT, false);
				ty += 10;
			}
		}

		// A tier without a reward list shows the none text.
		List<ItemStack> rewards = tier - 1 < data.rewards().size() ? data.rewards().get(tier - 1) : List.of();
		int ry = y + h - 34;
		g.drawString(font, Component.translatable("gui.trcores.ender.reward"), x + 6, ry, DIM, false);
		if (rewards.isEmpty()) {
			g.drawString(font, Component.translatable("gui.trcores.ender.reward_none"),
					x + 6 + font.width(Component.translatable("gui.trcores.ender.reward")) + 4, ry, 0xFF6A5A88, false);
		} else {
			// Slots are 18px apart; a 129-wide card fits 6. When more rewards exist, the last slot
			// shows "+N" counting itself, so 9 rewards give 5 icons and "+4".
			int perRow = Math.max(1, (w - 10) / 18);
			int shown = Math.min(rewards.size(), perRow);
			for (int i = 0; i < shown; i++) {
				ItemStack stack = rewards.get(i);
				int ix = x + 6 + i * 18, iy = ry + 11;
				if (i == shown - 1 && rewards.size() > shown) {
					g.drawString(font, "+" + (rewards.size() - shown + 1), ix + 2, iy + 5, TEXT, true);
					continue;
				}
				g.fill(ix - 1, iy - 1, ix + 17, iy + 17, 0x50000000 | main);
				g.renderItem(stack, ix, iy);
				g.renderItemDecorations(font, stack, ix, iy);
				if (mouseX >= ix && mouseX < ix + 16 && mouseY >= iy && mouseY < iy + 16) hovered = stack;
			}
		}
	}

	/**
	 * The MurmurHash3 64-bit finalizer, with the sign bit masked so callers' modulo results are
	 * never negative.
	 */
	private static int hash(long v) {
		v = (v ^ (v >>> 33)) * 0xff51afd7ed558ccdL;
		v = (v ^ (v >>> 33)) * 0xc4ceb9fe1a85ec53L;
		v = v ^ (v >>> 33);
		return (int) v & 0x7FFFFFFF;
	}

	/**
	 * A button with a colour-coded edge, corners cut by skipping corner pixels, a drop shadow and
	 * grey ink while inactive.
	 */
	private static final class EnderButton extends Button {
		private final int colour;

		EnderButton(int x, int y, int w, int h, Component text, int colour, Button.OnPress press) {
			super(x, y, w, h, text, press, Button.DEFAULT_NARRATION);
			this.colour = colour;
		}

		@Override
		protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
			int x = getX(), y = getY(), w = getWidth(), h = getHeight();
			// Hover highlighting applies only while active, so a disabled Open button does not
			// light up.
			boolean hover = isHoveredOrFocused() && active;

			int edge = active ? colour : 0xFF3A3050;
			int fill = hover ? 0xF0201036 : 0xF00A0516;

			g.fill(x + 2, y + h, x + w, y + h + 2, 0x90000000);
			g.fill(x + 1, y, x + w - 1, y + h, fill);
			g.fill(x, y + 1, x + w, y + h - 1, fill);
			g.fill(x + 1, y, x + w - 1, y + 1, edge);
			g.fill(x + 1, y + h - 1, x + w - 1, y + h, edge);
			g.fill(x, y + 1, x + 1, y + h - 1, edge);
			g.fill(x + w - 1, y + 1, x + w, y + h - 1, edge);

			int ink = active ? (hover ? 0xFFFFFFFF : TEXT) : 0xFF6A5A88;
			renderScrollingString(g, Minecraft.getInstance().font, 8, ink);
		}
	}
}
