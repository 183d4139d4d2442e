/*
 * Draws a five-page, non-pausing help overlay in which each page pairs a title, a looping
 * animation and four key/action chips. init computes the card, sidebar and tab geometry into
 * fields that keyPressed, mouseClicked and the render path all reuse, so tab hit-testing and tab
 * drawing share one formula, tabTop + i * (tabH + 4). The only mutable state is page: arrow keys,
 * space or a tab click change it, and every drawing step reads it. Animation time is seconds since
 * the screen was constructed. The animations are built from small fill-based primitives (discs,
 * rings, Bresenham lines, scanline triangles) clipped to the stage by a scissor.
 */
package dev.wdl;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A small field guide to the map's controls. Five pages; each opens with a little
 * looping animation that shows the action - an orbiting camera, free-flight keys,
 * a drag-selection, the save menu - drawn with chunky filled shapes over the flat
 * GUI.
 */
public class WdlHelpScreen extends Screen {
	// ---- Palette ----
	private static final int DIM = 0xC8000000;
	private static final int CARD = 0xF0121620;
	private static final int CARD_EDGE = 0xFF2C3242;
	private static final int HEADER_BG = 0xFF0E1119;
	private static final int SIDEBAR_BG = 0xFF10141E;
	private static final int TAB_ACTIVE = 0xFF1E2634;
	private static final int TAB_HOVER = 0xFF171C28;
	private static final int STAGE_BG = 0xFF0A0D14;
	private static final int STAGE_EDGE = 0xFF283040;
	private static final int CHIP_BG = 0xFF1B2130;
	/**
	 * Kept without an alpha byte so callers can OR in their own alpha, as ripple and the fly trail
	 * do with (a << 24) | ACCENT.
	 */
	private static final int ACCENT = 0x66B2FF;   // accent, RGB only
	private static final int ACCENT_A = 0xFF66B2FF; // accent, opaque
	private static final int GREEN = 0xFF7CFF9A;
	private static final int TEXT = 0xFFE6EAF0;
	private static final int SUBTLE = 0xFF8A93A3;
	private static final int FAINT = 0xFF565E6C;

	// ---- Voxel art (grass/dirt) ----
	private static final int GRASS_TOP = 0xFF7FB238;
	private static final int DIRT_L = 0xFF79573A;
	private static final int DIRT_R = 0xFF5E4530;
	private static final int DIRT_TOP = 0xFF8A6743;

	// ---- Arrow cursor: 12x17, 'X' = fill, '.' next to a fill = outline ----
	private static final String[] CURSOR = {
		"............", ".X..........", ".XX.........", ".XXX........",
		".XXXX.......", ".XXXXX......", ".XXXXXX.....", ".XXXXXXX....",
		".XXXXXXXX...", ".XXXXXXXXX..", ".XXXXXXXXXX.", ".XXXXXX.....",
		".XXX.XXX....", ".XX..XXX....", ".X....XXX...", "......XXX...",
		".......X...."
	};

	// ---- Data ----
	private static final String[] TITLES =
		{"Orbit camera", "Free fly", "Select a region", "Save it", "Players & mobs"};
	/**
	 * Every per-page array is indexed by page, and page cycles over TITLES.length, so each needs
	 * at least as many entries as TITLES.
	 */
	private static final String[] EYEBROWS =
		{"STEP 01", "STEP 02", "STEP 03", "STEP 04", "REFERENCE"};
	private static final String[] MARKERS = {"01", "02", "03", "04", "·"};
	private static final String[] SUBTITLES = {
		"Circle the camera around your build",
		"Drift through the scene like a drone",
		"Box off the blocks you want to keep",
		"Write your selection to a save",
		"Find people and mobs on the map"
	};
	// Chip = "Key|Action"
	private static final String[][] CHIPS = {
		{"Right-drag|Spin around", "Left-drag|Pan the view", "Scroll|Zoom", "F|Free fly"},
		{"W A S D|Move", "Space / Shift|Up / down", "Drag|Look", "Scroll|Speed"},
		{"Left-click|First corner", "Click again|Second corner", "Drag arrows|Resize", "Floor / Roof|Set height"},
		{"Right-click|Open menu", "Save Region|Full world", "Save Schematic|Just the box", "Save Loaded|All you've seen"},
		{"Skins|Players in 3D", "Faces|Top-down heads", "Dots|Nearby mobs", "Settings|Turn on / off"},
	};

	// ---- Layout ----
	private static final int HEADER_H = 44;
	private static final int FOOTER_H = 32;
	private static final int SIDEBAR_W = 156;
	/**
	 * Chips are laid out in rows of two, so the four chips per page take two rows; CHIP_H and
	 * CHIP_GAP also set how much height render reserves below the stage.
	 */
	private static final int CHIP_H = 22;
	private static final int CHIP_GAP = 8;

	/**
	 * Screen restored by onClose, which the Done button also calls.
	 */
	private final Screen parent;
	/**
	 * Origin of the animation clock. Changing page does not reset it, so a newly chosen page joins
	 * its loop part-way through.
	 */
	private final long openedAtMs = System.currentTimeMillis();
	/**
	 * Always kept in 0..TITLES.length-1 by the key wrap-around and by tab clicks.
	 */
	private int page = 0;

	/**
	 * Card geometry is filled in by init and read by every render and input method; before init
	 * runs these fields are zero.
	 */
	private int cardX;
	private int cardY;
	private int cardW;
	private int cardH;
	/**
	 * Tab geometry is shared by drawTab and mouseClicked so the clickable area matches what is
	 * drawn.
	 */
	private int tabX;
	private int tabW;
	private int tabH;
	private int tabTop;

	public WdlHelpScreen(Screen parent) {
		super(Component.literal("How to use the map"));
		this.parent = parent;
	}

	// ---- Lifecycle ----

	@Override
	protected void init() {
		// The card keeps a 20px margin on each side, capped at 600x360. An 854x480 window gives a
		// 600x360 card at (127, 60).
		cardW = Math.min(this.width - 40, 600);
		cardH = Math.min(this.height - 40, 360);
		cardX = (this.width - cardW) / 2;
		cardY = (this.height - cardH) / 2;

		// Tabs sit 10px inside the sidebar; 10 + 136 stays within SIDEBAR_W of 156.
		tabX = cardX + 10;
		tabW = 136;
		tabTop = cardY + HEADER_H + 12;
		// Height between the first tab and the footer, less 4px. With cardH 360 this is 360 - 32 -
		// 56 - 4 = 268, so tabH = min(32, 268/5 - 4 = 49) = 32. It is clamped to 22..32, so on
		// very short windows the 22px floor wins.
		int available = (cardY + cardH - FOOTER_H) - tabTop - 4;
		tabH = Math.max(22, Math.min(32, available / TITLES.length - 4));

		// The Done button is right-aligned 14px from the card edge and centred in the footer: (32
		// - 20) / 2 = 6px from the footer top.
		int doneW = 78;
		int doneH = 20;
		// Registering it as a widget makes it a child, so the child loop at the end of
		// extractRenderState draws it and super.mouseClicked routes clicks to it.
		this.addRenderableWidget(Button.builder(
				Component.literal("Done"),
				b -> this.onClose()
			).bounds(cardX + cardW - 14 - doneW,
				cardY + cardH - FOOTER_H + (FOOTER_H - doneH) / 2, doneW, doneH).build());
	}

	// ---- Input ----

	@Override
	public boolean keyPressed(KeyEvent input) {
		switch (input.key()) {
			case InputConstants.KEY_RIGHT:
			case InputConstants.KEY_DOWN:
			case InputConstants.KEY_SPACE:
				// Paging wraps around both ways.
				page = (page + 1) % TITLES.length;
				return true;
			case InputConstants.KEY_LEFT:
			case InputConstants.KEY_UP:
				// Adding TITLES.length before subtracting keeps the modulo non-negative on page 0.
				page = (page + TITLES.length - 1) % TITLES.length;
				return true;
			default:
				// Any other key goes to Screen's default handling.
				return super.keyPressed(input);
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
		double mouseX = click.x();
		double mouseY = click.y();
		int button = click.button();
		// Only the primary button switches tabs. The loop uses the same y formula as drawTab, so
		// hit boxes match the drawn tabs, including the 4px gaps between them, which are not
		// clickable.
		if (button == 0) {
			for (int i = 0; i < TITLES.length; i++) {
				int ty = tabTop + i * (tabH + 4);
				if (mouseIn(mouseX, mouseY, tabX, ty, tabW, tabH)) {
					page = i;
					return true;
				}
			}
		}
		// Clicks that miss every tab fall through so the Done button still receives them.
		return super.mouseClicked(click, doubled);
	}

	// ---- Rendering ----

	@Override
	public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
		// Elapsed seconds as a float; each animation takes it modulo its own loop length.
		float t = (System.currentTimeMillis() - openedAtMs) / 1000F;

		// Later fills paint over earlier ones, so the order is dim backdrop, card, header,
		// sidebar, content, then widgets last.
		ctx.fill(0, 0, this.width, this.height, DIM);
		panel(ctx, cardX, cardY, cardX + cardW, cardY + cardH, CARD, CARD_EDGE);

		// Header: a mini grass block flanked by the title and a page counter.
		ctx.fill(cardX, cardY, cardX + cardW, cardY + HEADER_H, HEADER_BG);
		ctx.fill(cardX, cardY + HEADER_H, cardX + cardW, cardY + HEADER_H + 1, CARD_EDGE);
		// Header block whose top face is centred at (cardX+20, cardY+20), with half-width 8 and
		// side height 7.
		isoBlock(ctx, cardX + 20, cardY + 20, 8F, 7F, GRASS_TOP, DIRT_L, DIRT_R);
		ctx.text(this.font, Component.literal("World Viewer"), cardX + 40, cardY + 12, 0xFFFFFFFF);
		ctx.text(this.font, Component.literal("Field guide"), cardX + 40, cardY + 25, SUBTLE);
		// Counter shown 1-based, right-aligned 14px from the card edge.
		String pos = (page + 1) + " / " + TITLES.length;
		ctx.text(this.font, Component.literal(pos),
			cardX + cardW - 14 - this.font.width(pos), cardY + 18, FAINT);

		// Sidebar.
		ctx.fill(cardX, cardY + HEADER_H + 1, cardX + SIDEBAR_W, cardY + cardH, SIDEBAR_BG);
		ctx.fill(cardX + SIDEBAR_W, cardY + HEADER_H + 1, cardX + SIDEBAR_W + 1, cardY + cardH, CARD_EDGE);
		for (int i = 0; i < TITLES.length; i++) {
			drawTab(ctx, i, mouseX, mouseY);
		}

		// Content area.
		int contentX = cardX + SIDEBAR_W + 1;
		int contentRight = cardX + cardW;
		int pad = 18;
		int tx = contentX + pad;
		int contentTop = cardY + HEADER_H + 1;
		int contentBottom = cardY + cardH - FOOTER_H;

		ctx.text(this.font, Component.literal(EYEBROWS[page]), tx, contentTop + 12, ACCENT_A);
		ctx.text(this.font, Component.literal(TITLES[page]), tx, contentTop + 24, 0xFFFFFFFF);
		ctx.text(this.font, Component.literal(SUBTITLES[page]), tx, contentTop + 36, SUBTLE);

		// Animation stage.
		int stageX0 = tx;
		// The stage fills the content height left after reserving room for two chip rows plus
		// margins: 22*2 + 8 + 16 = 68px. With cardH 360 the stage runs from cardY+97 to cardY+260,
		// 163px tall.
		int stageX1 = contentRight - pad;
		int stageY0 = contentTop + 52;
		int reservedForChips = CHIP_H * 2 + CHIP_GAP + 16;
		int stageY1 = contentBottom - reservedForChips;
		// The stage is only drawn when it is more than 24px tall. The chips are still placed
		// relative to stageY1 either way.
		if (stageY1 > stageY0 + 24) {
			panel(ctx, stageX0, stageY0, stageX1, stageY1, STAGE_BG, STAGE_EDGE);
			// The scissor is inset one pixel so animations cannot paint over the stage border. It
			// must be disabled before the brackets, which sit on that border.
			ctx.enableScissor(stageX0 + 1, stageY0 + 1, stageX1 - 1, stageY1 - 1);
			// Page 4, and any other value, falls to the default case.
			switch (page) {
				case 0: animOrbit(ctx, stageX0, stageY0, stageX1, stageY1, t); break;
				case 1: animFly(ctx, stageX0, stageY0, stageX1, stageY1, t); break;
				case 2: animSelect(ctx, stageX0, stageY0, stageX1, stageY1, t); break;
				case 3: animSave(ctx, stageX0, stageY0, stageX1, stageY1, t); break;
				default: animPlayers(ctx, stageX0, stageY0, stageX1, stageY1, t); break;
			}
			ctx.disableScissor();
			cornerBrackets(ctx, stageX0, stageY0, stageX1, stageY1, 9, ACCENT_A);
		}

		// Shortcut chips.
		drawChips(ctx, tx, stageY1 + 12, stageX1 - tx);

		// Footer.
		int fy = contentBottom;
		ctx.fill(cardX, fy, cardX + cardW, fy + 1, CARD_EDGE);
		ctx.text(this.font, Component.literal("Arrow keys switch pages"), tx, fy + 12, FAINT);

		// super is not called, so this loop is what draws the Done button. It runs last so the
		// button sits above the card.
		for (GuiEventListener child : this.children()) {
			if (child instanceof Renderable drawable) {
				drawable.extractRenderState(ctx, mouseX, mouseY, delta);
			}
		}
	}

	private void drawTab(GuiGraphicsExtractor ctx, int i, int mouseX, int mouseY) {
		// Same formula as mouseClicked: each tab is tabH tall with a 4px gap below it.
		int ty = tabTop + i * (tabH + 4);
		boolean active = i == page;
		boolean hover = mouseIn(mouseX, mouseY, tabX, ty, tabW, tabH);
		// The active tab gets its background plus a 2px accent stripe. Hover shading only applies
		// to tabs that are not active.
		if (active) {
			ctx.fill(tabX, ty, tabX + tabW, ty + tabH, TAB_ACTIVE);
			ctx.fill(tabX, ty, tabX + 2, ty + tabH, ACCENT_A);
		} else if (hover) {
			ctx.fill(tabX, ty, tabX + tabW, ty + tabH, TAB_HOVER);
		}
		// Vertically centres 8px-tall text in the tab. With tabH 32 the text sits 12px down.
		int textY = ty + (tabH - 8) / 2;
		ctx.text(this.font, Component.literal(MARKERS[i]),
			tabX + 12, textY, active ? ACCENT_A : FAINT);
		ctx.text(this.font, Component.literal(TITLES[i]),
			tabX + 32, textY, active ? 0xFFFFFFFF : hover ? TEXT : SUBTLE);
	}

	private void drawChips(GuiGraphicsExtractor ctx, int x, int y, int totalW) {
		String[] chips = CHIPS[page];
		// Two columns share the width minus one gap; totalW 400 gives chipW 196. Index i goes to
		// column i % 2 and row i / 2.
		int chipW = (totalW - CHIP_GAP) / 2;
		for (int i = 0; i < chips.length; i++) {
			int col = i % 2;
			int row = i / 2;
			int cx = x + col * (chipW + CHIP_GAP);
			int cy = y + row * (CHIP_H + CHIP_GAP);
			ctx.fill(cx, cy, cx + chipW, cy + CHIP_H, CHIP_BG);
			ctx.fill(cx, cy, cx + 2, cy + CHIP_H, ACCENT_A);
			String line = chips[i];
			// The text is split at the first '|'. Without a bar, the whole string is the key and
			// no action is drawn.
			int bar = line.indexOf('|');
			String key = bar >= 0 ? line.substring(0, bar) : line;
			String action = bar >= 0 ? line.substring(bar + 1) : "";
			int tyc = cy + (CHIP_H - 8) / 2;
			// The scissor clips overlong text to the chip, starting after the accent stripe.
			ctx.enableScissor(cx + 2, cy, cx + chipW, cy + CHIP_H);
			ctx.text(this.font, Component.literal(key), cx + 9, tyc, ACCENT_A);
			if (!action.isEmpty()) {
				int kw = this.font.width(key);
				// The action text starts 7px after the measured key width.
				ctx.text(this.font, Component.literal(action), cx + 9 + kw + 7, tyc, TEXT);
			}
			ctx.disableScissor();
		}
	}

	/** Corner L-brackets to sell the "stage" feel. */
	private static void cornerBrackets(GuiGraphicsExtractor ctx, int x0, int y0, int x1, int y1, int len, int color) {
		// Each corner gets one horizontal and one vertical 1px strip, len long, both flush to the
		// box edges.
		ctx.fill(x0, y0, x0 + len, y0 + 1, color);
		ctx.fill(x0, y0, x0 + 1, y0 + len, color);
		ctx.fill(x1 - len, y0, x1, y0 + 1, color);
		ctx.fill(x1 - 1, y0, x1, y0 + len, color);
		ctx.fill(x0, y1 - 1, x0 + len, y1, color);
		ctx.fill(x0, y1 - len, x0 + 1, y1, color);
		ctx.fill(x1 - len, y1 - 1, x1, y1, color);
		ctx.fill(x1 - 1, y1 - len, x1, y1, color);
	}

	// ---- Animations (one per page) ----

	/** The camera sweeps in a loop around a stack of grass and dirt; a dotted orbit hints the turn. */
	private void animOrbit(GuiGraphicsExtractor ctx, int sx, int sy, int sx1, int sy1, float t) {
		// Centre pushed 6px down so the two-block stack, which grows upward, looks centred.
		int cx = (sx + sx1) / 2;
		int cy = (sy + sy1) / 2 + 6;
		float r = 14F;
		float sh = r * 0.95F;
		// The dirt-topped block sits at cy and the grass block is drawn one side height (sh =
		// 13.3) higher, so the grass block stacks on top.
		isoBlock(ctx, cx, cy, r, sh, DIRT_TOP, DIRT_L, DIRT_R);
		isoBlock(ctx, cx, cy - sh, r, sh, GRASS_TOP, DIRT_L, DIRT_R);

		// The orbit ellipse's semi-axes are 30% of stage width and 18% of stage height; a 300x160
		// stage gives 90 by 28.8.
		double ex = (sx1 - sx) * 0.30;
		double ey = (sy1 - sy) * 0.18;
		int orbitCy = cy - (int) (sh * 0.4);
		for (int a = 0; a < 360; a += 10) {
			// Of the 36 ten-degree steps, the even ones are skipped, leaving 18 dots at 10°, 30°,
			// … 350° to form the dotted ring.
			if ((a / 10) % 2 == 0) continue;
			double rad = Math.toRadians(a);
			int ox = (int) (cx + Math.cos(rad) * ex);
			int oy = (int) (orbitCy + Math.sin(rad) * ey);
			ctx.fill(ox, oy, ox + 2, oy + 2, 0x4466B2FF);
		}
		// The camera, tethered to the block by a faint sight line.
		double ang = t * 1.1;
		int camX = (int) (cx + Math.cos(ang) * ex);
		int camY = (int) (orbitCy + Math.sin(ang) * ey);
		// The sight line is drawn before the discs so the camera marker covers its end.
		line(ctx, camX, camY, cx, cy, 0x3366B2FF);
		disc(ctx, camX, camY, 4, ACCENT_A);
		disc(ctx, camX, camY, 2, 0xFFFFFFFF);

		// Vertical bob of at most 3px at three radians per second. The int cast truncates toward
		// zero, so most frames move by up to 2px.
		int nudge = (int) (Math.sin(t * 3.0) * 3.0);
		// Right button lit, matching the right-drag chip on this page.
		mouseHint(ctx, sx + 14, sy1 - 32 + nudge, false, true);
		ctx.text(this.font, Component.literal("spin"), sx + 31, sy1 - 26 + nudge, SUBTLE);
	}

	/** WASD keys light up in turn while the camera drifts along the beat. */
	private void animFly(GuiGraphicsExtractor ctx, int sx, int sy, int sx1, int sy1, float t) {
		int cx = (sx + sx1) / 2;
		int cy = sy + 30;
		int k = 18;
		// The beat advances twice a second across six keys, a 3s loop.
		int beat = ((int) (t * 2.0)) % 6; // 0:W 1:A 2:S 3:D 4:Space 5:Shift
		// W sits one key plus 2px above S. A and D flank S with 2px gaps, and Space and Shift form
		// a row below.
		keycap(ctx, cx - k / 2, cy - k - 2, k, k, "W", beat == 0);
		keycap(ctx, cx - k - k / 2 - 2, cy, k, k, "A", beat == 1);
		keycap(ctx, cx - k / 2, cy, k, k, "S", beat == 2);
		keycap(ctx, cx + k / 2 + 2, cy, k, k, "D", beat == 3);
		keycap(ctx, cx - 44, cy + k + 4, 50, k, "Space", beat == 4);
		keycap(ctx, cx + 12, cy + k + 4, 40, k, "Shift", beat == 5);

		// Dashed horizon: 3px dashes every 6px, 8px in from each stage edge.
		int hy = sy1 - 24;
		for (int hx = sx + 8; hx < sx1 - 8; hx += 6) ctx.fill(hx, hy, hx + 3, hy + 1, 0x33A0C0FF);

		// D moves right and A left. W and Space move up, S and Shift down, so every beat moves the
		// camera along exactly one axis.
		int dx = beat == 3 ? 1 : beat == 1 ? -1 : 0;
		int dy = beat == 2 || beat == 5 ? 1 : beat == 0 || beat == 4 ? -1 : 0;
		// Fraction through the current half-second beat. The camera slides up to 16px sideways or
		// 10px vertically, then snaps back when the next beat starts.
		float ph = (t * 2.0F) % 1F;
		int camX = cx + (int) (dx * ph * 16F);
		int camY = hy - 14 + (int) (dy * ph * 10F);
		// Three trail dots sit 3, 6 and 9px behind the camera, opposite its motion, with alpha 48,
		// 32 and 16.
		for (int s = 1; s <= 3; s++) {
			int tx = camX - dx * s * 3;
			int ty = camY - dy * s * 3;
			disc(ctx, tx, ty, 2, ((64 - s * 16) << 24) | ACCENT);
		}
		disc(ctx, camX, camY, 4, ACCENT_A);
		disc(ctx, camX, camY, 2, 0xFFFFFFFF);
	}

	/** A cursor drags across painted tiles; red corners set, blue box formed. */
	private void animSelect(GuiGraphicsExtractor ctx, int sx, int sy, int sx1, int sy1, float t) {
		int cols = 11;
		int rows = 7;
		// Largest square cell that fits 11x7 with 16px horizontal and 22px vertical slack. A
		// 300x163 stage gives min(284/11, 141/7) = min(25, 20) = 20.
		int cell = Math.min((sx1 - sx - 16) / cols, (sy1 - sy - 22) / rows);
		int gx0 = (sx + sx1) / 2 - (cell * cols) / 2;
		int gy0 = sy + 8;

		Minecraft mc = Minecraft.getInstance();
		MapTiles tiles = WorldDownloaderClient.TILES;
		ChunkTracker tracker = WorldDownloaderClient.TRACKER;
		// The live map is used only when both a player and a level exist; otherwise cells come
		// from the fixed placeholder palette.
		boolean haveMap = mc.player != null && mc.level != null;
		ResourceKey<Level> dim = haveMap ? mc.level.dimension() : null;
		// Converts the player's block coordinates to chunk coordinates.
		int pcx = haveMap ? SectionPos.posToSectionCoord(mc.player.getX()) : 0;
		int pcz = haveMap ? SectionPos.posToSectionCoord(mc.player.getZ()) : 0;
		int[] palette = {0xFF3E5F3A, 0xFF4A6B40, 0xFF6E6A4E, 0xFF565649, 0xFF3E5F3A, 0xFF44603E};

		for (int rr = 0; rr < rows; rr++) {
			for (int c = 0; c < cols; c++) {
				int x = gx0 + c * cell;
				int y = gy0 + rr * cell;
				int color;
				if (haveMap) {
					// The grid is centred on the player's chunk: column c maps to chunk x pcx + c
					// - 5, and row rr to chunk z pcz + rr - 3.
					MapTiles.Tile tile = tiles.get(dim, pcx + (c - cols / 2), pcz + (rr - rows / 2));
					// A missing tile, or one whose average colour is zero, is drawn as a dark
					// empty cell.
					if (tile != null && tile.average != 0) {
						// Chunks the tracker reports as saved keep full colour; the rest are drawn
						// through dimColor.
						color = tracker.isSaved(dim, pcx + (c - cols / 2), pcz + (rr - rows / 2))
							? tile.average : dimColor(tile.average);
					} else {
						color = 0xFF15151C;
					}
				} else {
					// Deterministic placeholder pattern: c=1, rr=1 gives (3 + 7) % 6 = 4.
					color = palette[(c * 3 + rr * 7) % palette.length];
				}
				// Stopping one pixel short leaves a 1px gap that reads as grid lines.
				ctx.fill(x, y, x + cell - 1, y + cell - 1, color);
			}
		}
		if (haveMap) {
			// White dot on the centre cell, which is the player's own chunk.
			int mxp = gx0 + (cols / 2) * cell + cell / 2;
			int myp = gy0 + (rows / 2) * cell + cell / 2;
			ctx.fill(mxp - 1, myp - 1, mxp + 2, myp + 2, 0xFFFFFFFF);
		}

		// ---- Choreography (one 5s loop): the drag stays well INSIDE the
		// grid (cols 2..8, rows 1..4).
		// Phases, seconds: 0-1.3 cursor travels in from the bottom corner;
		// corner A drops at 1.3 and ripples to 1.7; the cursor drags to B by
		// 3.0; B drops and ripples to 3.4; the finished box holds until 5.0.
		int aCol = 2, aRow = 4; // corner A
		// Both corners are cell centres; B is six columns right of A and three rows up.
		int bCol = 8, bRow = 1; // corner B (up/right of A)
		int ax = gx0 + aCol * cell + cell / 2;
		int ay = gy0 + aRow * cell + cell / 2;
		int bx = gx0 + bCol * cell + cell / 2;
		int by = gy0 + bRow * cell + cell / 2;

		// Each phase below is timed against this 5s loop.
		float cycle = t % 5.0F;
		boolean haveA = cycle >= 1.3F;
		boolean haveB = cycle >= 3.0F;

		// Selection box: just A's cell until B drops, then spans A to B.
		if (haveA) {
			// Before B drops the box is just A's cell. After that, min and max span both corners
			// whichever order they are in, giving columns 2..8 and rows 1..4.
			int loC = haveB ? Math.min(aCol, bCol) : aCol, loR = haveB ? Math.min(aRow, bRow) : aRow;
			int hiC = haveB ? Math.max(aCol, bCol) : aCol, hiR = haveB ? Math.max(aRow, bRow) : aRow;
			int rx0 = gx0 + loC * cell, ry0 = gy0 + loR * cell;
			// hi + 1 because the box includes the whole last cell.
			int rx1 = gx0 + (hiC + 1) * cell, ry1 = gy0 + (hiR + 1) * cell;
			ctx.fill(rx0, ry0, rx1, ry1, 0x4040A0FF);
			ctx.fill(rx0, ry0, rx1, ry0 + 1, ACCENT_A);
			ctx.fill(rx0, ry1 - 1, rx1, ry1, ACCENT_A);
			ctx.fill(rx0, ry0, rx0 + 1, ry1, ACCENT_A);
			ctx.fill(rx1 - 1, ry0, rx1, ry1, ACCENT_A);
		}
		// Corner markers; ripple as each drops.
		if (haveA) {
			marker(ctx, ax, ay);
			// Maps the 0.4s after the drop onto ripple's 0..1 progress.
			if (cycle < 1.7F) ripple(ctx, ax, ay, (cycle - 1.3F) / 0.4F);
		}
		if (haveB) {
			marker(ctx, bx, by);
			if (cycle < 3.4F) ripple(ctx, bx, by, (cycle - 3.0F) / 0.4F);
		}

		// Cursor track with eased moves.
		int curX, curY;
		// The first leg eases from just inside the grid's bottom-right corner to A; the second
		// eases from A to B.
		if (cycle < 1.3F) {
			float f = cycle / 1.3F;
			curX = (int) lerp(gx0 + cols * cell - 6, ax, ease(f));
			curY = (int) lerp(gy0 + rows * cell - 4, ay, ease(f));
		} else if (cycle < 1.7F) {
			curX = ax; curY = ay;
		} else if (cycle < 3.0F) {
			float f = (cycle - 1.7F) / 1.3F;
			curX = (int) lerp(ax, bx, ease(f));
			curY = (int) lerp(ay, by, ease(f));
		} else {
			curX = bx; curY = by;
		}
		cursor(ctx, curX, curY);

		if (haveB && cycle >= 3.4F) {
			// Counts cells inclusively: |8 - 2| + 1 = 7 by |1 - 4| + 1 = 4 gives "7x4 selected",
			// shown from 3.4s until the loop restarts.
			String label = (Math.abs(bCol - aCol) + 1) + "x" + (Math.abs(bRow - aRow) + 1) + " selected";
			ctx.text(this.font, Component.literal(label), gx0, gy0 + rows * cell + 4, GREEN);
		}
	}

	/** Right-click opens the menu; the cursor lands on Save Region and clicks. */
	private void animSave(GuiGraphicsExtractor ctx, int sx, int sy, int sx1, int sy1, float t) {
		String[] items = {"Save Region", "Save Schematic", "Save Loaded", "Clear Selection", "Cancel"};
		int mw = 132;
		int ih = 14;
		// The menu is 132px wide, centred, with 14px rows, so five rows take 70px.
		int mx = (sx + sx1) / 2 - mw / 2;
		int my = sy + 22;

		// ---- Choreography: the cursor "pre-aims" at the right-click spot,
		// the click ripples, the menu opens, the cursor travels to Save
		// Region, clicks, and a "Region saved" cue appears.
		int rcx = mx + 8;
		int rcy = my - 6;
		// 4.8s loop. For the first 0.8s only the prompt, mouse icon and ripple are drawn; the
		// early return skips the menu.
		float cycle = t % 4.8F;
		boolean menuOpen = cycle >= 0.8F;
		if (!menuOpen) {
			ctx.centeredText(this.font, Component.literal("Right-click the map"),
				(sx + sx1) / 2, sy + 12, SUBTLE);
			mouseHint(ctx, rcx, rcy, false, true);
			// The ripple grows across the whole 0.8s before the menu opens.
			ripple(ctx, rcx + 7, rcy + 5, cycle / 0.8F);
			cursor(ctx, rcx + 6, rcy + 4);
			return;
		}

		ctx.fill(mx - 1, my - 1, mx + mw + 1, my + items.length * ih + 1, 0xFF4A4A5A);
		ctx.fill(mx, my, mx + mw, my + items.length * ih, 0xF01A1A22);

		// Timeline after opening: the cursor arrives over 0.8s; the highlight starts at 0.7, just
		// before arrival; the click shows from 0.95 to 1.35, matching the ripple's 0.4s; the saved
		// cue stays from 1.45 until the loop ends, 4.0s after opening.
		float since = cycle - 0.8F;                // 0..: menu open at 0
		float arrive = ease(Math.min(1F, since / 0.8F)); // cursor travels 0-0.8
		boolean onRegion = since >= 0.7F;
		boolean clicked = since >= 0.95F && since < 1.35F;
		boolean saved = since >= 1.45F;

		for (int i = 0; i < items.length; i++) {
			int iy = my + i * ih;
			if (i == 0 && onRegion) {
				ctx.fill(mx, iy, mx + mw, iy + ih, clicked ? 0xFF2E6BC0 : 0xFF33405A);
			}
			// Only the first two items get the brighter text colour.
			ctx.text(this.font, Component.literal(items[i]), mx + 6, iy + 3,
				i <= 1 ? TEXT : SUBTLE);
		}

		// Cursor parked bottom-right; glides to the Save Region row.
		int curX = (int) lerp(mx + mw + 16, mx + mw - 30, arrive);
		int curY = (int) lerp(my + items.length * ih + 6, my + 4, arrive);
		cursor(ctx, curX, curY);
		if (clicked) ripple(ctx, mx + mw - 24, my + 7, (since - 0.95F) / 0.4F);

		if (saved) {
			// A green check and note confirm the save.
			int ty = sy1 - 20;
			line(ctx, mx + 2, ty + 7, mx + 5, ty + 10, GREEN);
			line(ctx, mx + 5, ty + 10, mx + 10, ty + 4, GREEN);
			ctx.text(this.font, Component.literal("Region saved"), mx + 14, ty + 3, GREEN);
		}
	}

	/** A mini skin, faces, and colored dots as thirds of the stage. */
	private void animPlayers(GuiGraphicsExtractor ctx, int sx, int sy, int sx1, int sy1, float t) {
		// The stage splits into thirds; c1..c3 are each third's centre, with divider lines at the
		// two inner boundaries.
		int third = (sx1 - sx) / 3;
		int c1 = sx + third / 2;
		int c2 = sx + third + third / 2;
		int c3 = sx + 2 * third + third / 2;
		int midY = (sy + sy1) / 2;
		ctx.fill(sx + third, sy + 12, sx + third + 1, sy1 - 12, 0xFF202630);
		ctx.fill(sx + 2 * third, sy + 12, sx + 2 * third + 1, sy1 - 12, 0xFF202630);

		// sin * 1.5 truncated to int gives a bob of -1..1 pixels.
		int bob = (int) (Math.sin(t * 2.2) * 1.5);
		drawMiniAvatar(ctx, c1, midY - 15 + bob, t);
		caption(ctx, c1, sy1 - 13, "3D skins");

		int fs = 18;
		drawFaceTile(ctx, c2 - fs / 2, midY - fs / 2 - 4, fs);
		caption(ctx, c2, sy1 - 13, "2D faces");

		int[] colors = {0xFFFF5555, 0xFF66DD66, 0xFFFFD24A};
		String[] labels = {"Hostile", "Passive", "Item"};
		// Legend rows are 15px apart, starting 26px above the middle. Each dot is a radius-2
		// colour disc over a radius-3 dark disc, giving a 1px outline.
		int ry = midY - 26;
		for (int k = 0; k < 3; k++) {
			int yy = ry + k * 15;
			disc(ctx, c3 - 22, yy + 4, 3, 0xFF0A0A0A);
			disc(ctx, c3 - 22, yy + 4, 2, colors[k]);
			ctx.text(this.font, Component.literal(labels[k]), c3 - 14, yy, TEXT);
		}
		caption(ctx, c3, sy1 - 13, "Entities");
	}

	/** A blocky figure whose legs step in time. */
	private void drawMiniAvatar(GuiGraphicsExtractor ctx, int cx, int topY, float t) {
		int skin = 0xFFE7B48E;
		int hair = 0xFF4A3122;
		int shirt = 0xFF4E7BD0;
		int pants = 0xFF33436E;
		// The figure stacks a 10px head, a 12px torso with 2px arms on each side, and legs from
		// topY+22.
		ctx.fill(cx - 5, topY, cx + 5, topY + 10, skin);
		ctx.fill(cx - 5, topY, cx + 5, topY + 2, hair);
		ctx.fill(cx - 3, topY + 4, cx - 1, topY + 6, 0xFF2A2A2A);
		ctx.fill(cx + 1, topY + 4, cx + 3, topY + 6, 0xFF2A2A2A);
		ctx.fill(cx - 6, topY + 10, cx + 6, topY + 22, shirt);
		ctx.fill(cx - 8, topY + 10, cx - 6, topY + 21, skin);
		ctx.fill(cx + 6, topY + 10, cx + 8, topY + 21, skin);
		// step swings -1..1. The legs use opposite signs, so one lengthens as the other shortens.
		int step = (int) (Math.sin(t * 3.0) * 1.5);
		ctx.fill(cx - 6, topY + 22, cx - 1, topY + 30 + step, pants);
		ctx.fill(cx + 1, topY + 22, cx + 6, topY + 30 - step, pants);
	}

	/** A tiny front-faced skin tile (2D map faces). */
	private void drawFaceTile(GuiGraphicsExtractor ctx, int x, int y, int size) {
		int skin = 0xFFE7B48E;
		ctx.fill(x - 1, y - 1, x + size + 1, y + size + 1, 0xFF0A0A0A);
		ctx.fill(x, y, x + size, y + size, skin);
		ctx.fill(x, y, x + size, y + 3, 0xFF4A3122);
		// Eye size is size/6 but at least 2. For size 18, e=3, so the left eye spans x+4..x+7 and
		// y+8..y+10.
		int e = Math.max(2, size / 6);
		ctx.fill(x + size / 4, y + size / 2 - e / 2, x + size / 4 + e, y + size / 2 + e / 2, 0xFF2A2A2A);
		ctx.fill(x + size - size / 4 - e, y + size / 2 - e / 2, x + size - size / 4, y + size / 2 + e / 2, 0xFF2A2A2A);
	}

	private void caption(GuiGraphicsExtractor ctx, int cx, int y, String s) {
		// Centres the text horizontally on cx.
		int w = this.font.width(s);
		ctx.text(this.font, Component.literal(s), cx - w / 2, y, SUBTLE);
	}

	// ---- Drawing primitives ----

	/** Three-face isometric block; (cx, cy) is the centre of the top face. */
	private void isoBlock(GuiGraphicsExtractor ctx, float cx, float cy, float r, float sh,
			int top, int left, int right) {
		// Half-height top face gives a 2:1 diamond. With r=8 the top spans cx±8 across and cy±4
		// down, and the side faces hang sh pixels below the left, front and right corners.
		float th = r * 0.5F;
		float backX = cx, backY = cy - th;
		float rightX = cx + r, rightY = cy;
		float frontX = cx, frontY = cy + th;
		float leftX = cx - r, leftY = cy;
		fillQuad(ctx, leftX, leftY, frontX, frontY, frontX, frontY + sh, leftX, leftY + sh, left);
		fillQuad(ctx, frontX, frontY, rightX, rightY, rightX, rightY + sh, frontX, frontY + sh, right);
		// The top face is drawn last so it covers any overlap along the side faces' upper edges.
		fillQuad(ctx, backX, backY, rightX, rightY, frontX, frontY, leftX, leftY, top);
	}

	private void cursor(GuiGraphicsExtractor ctx, int x, int y) {
		// The sprite's top-left is at (x, y), so the arrow tip, the first 'X' at column 1, row 1,
		// lands at (x+1, y+1). Each pixel is a separate 1x1 fill.
		for (int r = 0; r < CURSOR.length; r++) {
			String row = CURSOR[r];
			for (int c = 0; c < row.length(); c++) {
				if (row.charAt(c) == 'X') {
					ctx.fill(x + c, y + r, x + c + 1, y + r + 1, 0xFFFFFFFF);
				} else if (touchesFill(c, r)) {
					ctx.fill(x + c, y + r, x + c + 1, y + r + 1, 0xFF000000);
				}
			}
		}
	}

	/**
	 * A non-fill cell becomes black outline when any of its eight neighbours is a fill. Neighbours
	 * past the sprite's edges count as empty.
	 */
	private static boolean touchesFill(int c, int r) {
		// The 3x3 scan includes the cell itself; cursor only calls this for non-fill cells, so
		// that never matches.
		for (int dr = -1; dr <= 1; dr++) {
			for (int dc = -1; dc <= 1; dc++) {
				int rr = r + dr, cc = c + dc;
				// Each row's own length is checked, so rows of uneven width would still be safe to
				// index.
				if (rr < 0 || rr >= CURSOR.length || cc < 0 || cc >= CURSOR[rr].length()) continue;
				if (CURSOR[rr].charAt(cc) == 'X') return true;
			}
		}
		return false;
	}

	private void marker(GuiGraphicsExtractor ctx, int cx, int cy) {
		// A 7x7 outer square with a 5x5 inner square, both centred on (cx, cy).
		ctx.fill(cx - 3, cy - 3, cx + 4, cy + 4, 0xFFFFFFFF);
		ctx.fill(cx - 2, cy - 2, cx + 3, cy + 3, 0xFFFF4040);
	}

	private void ripple(GuiGraphicsExtractor ctx, int cx, int cy, float frac) {
		// Progress is clamped to 0..1. The radius grows 3→19 while alpha falls 200→0, so at
		// progress 0.5 r=11 and a=100, and at 1 nothing is drawn.
		frac = Math.max(0F, Math.min(1F, frac));
		int r = (int) (3 + 16 * frac);
		int a = (int) (200 * (1F - frac));
		if (a <= 0) return;
		ringOutline(ctx, cx, cy, r, (a << 24) | ACCENT);
	}

	private void keycap(GuiGraphicsExtractor ctx, int x, int y, int w, int h, String label, boolean lit) {
		// Top and left edges get a lighter line for a raised look. The label is centred using its
		// measured width and an 8px text height.
		ctx.fill(x, y, x + w, y + h, lit ? 0xFF3E6BC0 : 0xFF2A2A33);
		ctx.fill(x, y, x + w, y + 1, lit ? 0xFF7BA6F2 : 0xFF4A4A5A);
		ctx.fill(x, y, x + 1, y + h, lit ? 0xFF7BA6F2 : 0xFF4A4A5A);
		int tw = this.font.width(label);
		ctx.text(this.font, Component.literal(label),
			x + (w - tw) / 2, y + (h - 8) / 2, lit ? 0xFFFFFFFF : 0xFFC8C8C8);
	}

	private void mouseHint(GuiGraphicsExtractor ctx, int x, int y, boolean leftLit, boolean rightLit) {
		// A 14x20 body whose top half is split at x + w/2 into two 6px-wide buttons, either of
		// which can be lit.
		int w = 14, h = 20;
		ctx.fill(x, y, x + w, y + h, 0xFF2A2A33);
		ctx.fill(x, y, x + w, y + 1, 0xFF4A4A5A);
		ctx.fill(x, y, x + 1, y + h, 0xFF4A4A5A);
		ctx.fill(x + w - 1, y, x + w, y + h, 0xFF1A1A22);
		ctx.fill(x, y + h - 1, x + w, y + h, 0xFF1A1A22); // shadow edges
		ctx.fill(x + w / 2, y + 1, x + w / 2 + 1, y + h / 2, 0xFF4A4A5A); // button divider
		if (leftLit) ctx.fill(x + 1, y + 1, x + w / 2, y + h / 2, ACCENT_A);
		if (rightLit) ctx.fill(x + w / 2 + 1, y + 1, x + w - 1, y + h / 2, ACCENT_A);
	}

	private static void panel(GuiGraphicsExtractor ctx, int x0, int y0, int x1, int y1, int fill, int edge) {
		// Drawing the rectangle one pixel larger first, then the fill inside it, leaves a 1px
		// border; reversing the order would hide the fill.
		ctx.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, edge);
		ctx.fill(x0, y0, x1, y1, fill);
	}

	private static void disc(GuiGraphicsExtractor ctx, int cx, int cy, int r, int color) {
		// Fills every pixel in the bounding square with dx² + dy² ≤ r². For r=2 that is 5 + 3 + 3
		// + 1 + 1 = 13 pixels.
		for (int dy = -r; dy <= r; dy++) {
			for (int dx = -r; dx <= r; dx++) {
				if (dx * dx + dy * dy <= r * r) {
					ctx.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
				}
			}
		}
	}

	private static void ringOutline(GuiGraphicsExtractor ctx, int cx, int cy, int r, int color) {
		// Keeps pixels whose squared distance lies between (r-2)² and r², a band about two pixels
		// wide. For r=3 that is 1 ≤ d2 ≤ 9.
		int inner = (r - 2) * (r - 2);
		int outer = r * r;
		for (int dy = -r; dy <= r; dy++) {
			for (int dx = -r; dx <= r; dx++) {
				int d2 = dx * dx + dy * dy;
				if (d2 <= outer && d2 >= inner) {
					ctx.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
				}
			}
		}
	}

	private static void line(GuiGraphicsExtractor ctx, int x0, int y0, int x1, int y1, int color) {
		// Integer Bresenham line covering every direction; it plots both endpoints and stops
		// exactly on (x1, y1). The parameters are local copies, so stepping x0 and y0 does not
		// affect callers.
		int dx = Math.abs(x1 - x0);
		int dy = -Math.abs(y1 - y0);
		int sx = x0 < x1 ? 1 : -1;
		int sy = y0 < y1 ? 1 : -1;
		int err = dx + dy;
		while (true) {
			ctx.fill(x0, y0, x0 + 1, y0 + 1, color);
			if (x0 == x1 && y0 == y1) break;
			int e2 = 2 * err;
			if (e2 >= dy) { err += dy; x0 += sx; }
			if (e2 <= dx) { err += dx; y0 += sy; }
		}
	}

	// Convex quads as two fan triangles.

	private static void fillQuad(GuiGraphicsExtractor ctx, float ax, float ay, float bx, float by,
			float cx, float cy, float dx, float dy, int color) {
		// Splits a-b-c-d into fan triangles a-b-c and a-c-d, which covers the quad when its
		// corners are given in order around a convex outline.
		fillTri(ctx, ax, ay, bx, by, cx, cy, color);
		fillTri(ctx, ax, ay, cx, cy, dx, dy, color);
	}

	private static void fillTri(GuiGraphicsExtractor ctx, float ax, float ay, float bx, float by,
			float cx, float cy, int color) {
		// Scanline fill: each pixel row is sampled at y + 0.5, the three edges' crossings are
		// collected, and the span from floor(lo) to ceil(hi) is filled.
		int minY = (int) Math.floor(Math.min(ay, Math.min(by, cy)));
		int maxY = (int) Math.ceil(Math.max(ay, Math.max(by, cy)));
		float[] xs = new float[3];
		for (int y = minY; y <= maxY; y++) {
			float yc = y + 0.5F;
			int n = 0;
			n = edgeX(xs, n, ax, ay, bx, by, yc);
			n = edgeX(xs, n, bx, by, cx, cy, yc);
			n = edgeX(xs, n, cx, cy, ax, ay, yc);
			// Fewer than two crossings means the sample line misses the triangle.
			if (n < 2) continue;
			float lo = xs[0], hi = xs[0];
			for (int i = 1; i < n; i++) {
				lo = Math.min(lo, xs[i]);
				hi = Math.max(hi, xs[i]);
			}
			ctx.fill((int) Math.floor(lo), y, (int) Math.ceil(hi), y + 1, color);
		}
	}

	private static int edgeX(float[] xs, int n, float x0, float y0, float x1, float y1, float yc) {
		// The half-open test counts an edge only when yc lies in [lower y, upper y), so a vertex
		// on the sample line is not counted twice. Horizontal edges never pass, which avoids
		// dividing by zero.
		if ((y0 <= yc && y1 > yc) || (y1 <= yc && y0 > yc)) {
			// At most three crossings are stored, one per edge.
			if (n < 3) xs[n++] = x0 + (yc - y0) / (y1 - y0) * (x1 - x0);
		}
		return n;
	}

	private static int dimColor(int argb) {
		// Scales each channel to 55% and forces full alpha; a channel of 200 becomes 110.
		int r = (int) (((argb >> 16) & 0xFF) * 0.55F);
		int g = (int) (((argb >> 8) & 0xFF) * 0.55F);
		int b = (int) ((argb & 0xFF) * 0.55F);
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	private static boolean mouseIn(double mx, double my, int x, int y, int w, int h) {
		// Half-open test, matching fill's exclusive right and bottom edges.
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	private static float lerp(float a, float b, float t) {
		// No clamping; callers pass eased values already in 0..1.
		return a + (b - a) * t;
	}

	private static float ease(float t) {
		t = Math.max(0F, Math.min(1F, t));
		// Clamped smoothstep: ease(0.25) = 0.15625 and ease(0.5) = 0.5, so movement starts and
		// ends slowly.
		return t * t * (3F - 2F * t);
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running while the guide is open.
		return false;
	}

	@Override
	public void onClose() {
		// Both Done and this override hand control back to the stored parent screen.
		Minecraft.getInstance().setScreenAndShow(parent);
	}
}
