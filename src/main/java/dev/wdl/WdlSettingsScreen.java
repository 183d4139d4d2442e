/*
 * Provides an in-game settings screen that edits the shared WdlConfig through toggle buttons,
 * sliders, two cycling buttons, a key-rebind button and a save-folder text box. init lays out a
 * centred card and builds the widgets. Each widget reads its starting value from the config and
 * writes changes straight back. Toggles, sliders and cycle buttons call save() on each change,
 * while the folder box only updates the config field, which is written when onClose runs. The
 * rebind button sets a flag so that keyPressed captures the next key. extractRenderState draws the
 * card behind the widgets.
 */
package dev.wdl;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Settings + hotkeys + save folder. Everything here persists to config/wdl.json
 * immediately (there is no Save button).
 */
public class WdlSettingsScreen extends Screen {
    /**
     * Colours are ARGB ints: the high byte is alpha, so 0xF0 gives a nearly opaque card body.
     */
    private static final int CARD_BODY = 0xF0121218;
    private static final int CARD_BORDER = 0xFF3A3A4A;
    private static final int HEADER = 0xFF1B1B24;

    private final Screen parent;
    private EditBox saveDirField;
    private Button rebindButton;
    /**
     * True from a click on the rebind button until the next key press. While it is set, keyPressed
     * takes every key for itself.
     */
    private boolean rebinding;

    /**
     * Set in init and read again in extractRenderState, so the drawn card, the label and the
     * widgets line up.
     */
    private int cardX, cardY, cardW, cardH, innerX, innerW, storageLabelY;

    public WdlSettingsScreen(Screen parent) {
        super(Component.literal("World Viewer Settings"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        WdlConfig cfg = WdlConfig.get();

        // The layout is worked out from the current width and height each time init runs. For
        // example, at width 854, cardX = (854 - 384) / 2 = 235. At height 300, (300 - 388) / 2 =
        // -44 is raised to 8, so the card is pinned near the top and runs past the bottom edge.
        cardW = 384;
        cardH = 388;
        cardX = (width - cardW) / 2;
        cardY = Math.max(8, (height - cardH) / 2);
        innerX = cardX + 22;
        innerW = cardW - 44;

        int colGap = 12;
        // With innerW = 384 - 44 = 340, each column is (340 - 12) / 2 = 164 wide, and the right
        // column starts 176 px after innerX.
        int colW = (innerW - colGap) / 2;
        int leftX = innerX;
        int rightX = innerX + colW + colGap;
        // Rows start 54 px below the card top, which clears the 34 px header band and the subtitle
        // drawn at +40.
        int y = cardY + 54;
        int rowStep = 26;
        int ctrlH = 20;

        // ── Rows of two toggles ────────────────────────────────────────────
        {
            // cfg is captured once. Each toggle gets a getter and setter lambda over one of its
            // boolean fields.
            addToggle(leftX, y, colW, "Auto-download", () -> cfg.autoSave, v -> cfg.autoSave = v);
            addToggle(rightX, y, colW, "Capture 3D detail", () -> cfg.captureDetail, v -> cfg.captureDetail = v);
        }
        y += rowStep;
        {
            addToggle(leftX, y, colW, "Anti-aliasing", () -> cfg.antialias, v -> cfg.antialias = v);
            addToggle(rightX, y, colW, "Check for updates", () -> cfg.checkForUpdates, v -> cfg.checkForUpdates = v);
        }
        y += rowStep;
        {
            addToggle(leftX, y, colW, "Show nearby players", () -> cfg.showPlayers, v -> cfg.showPlayers = v);
            addToggle(rightX, y, colW, "Show entities", () -> cfg.showEntities, v -> cfg.showEntities = v);
        }
        y += rowStep;
        {
            addToggle(leftX, y, colW, "Show yourself", () -> cfg.showSelf, v -> cfg.showSelf = v);
            addToggle(rightX, y, colW, "Player skins (2D)", () -> cfg.renderPlayerSkins, v -> cfg.renderPlayerSkins = v);
        }
        y += rowStep;
        {
            addToggle(leftX, y, colW, "Show your marker", () -> cfg.showPlayerMarker, v -> cfg.showPlayerMarker = v);
            addToggle(rightX, y, colW, "Sunlight (3D)", () -> cfg.dynamicLighting, v -> cfg.dynamicLighting = v);
        }
        y += rowStep;

        // ── Sliders (dynamic labels) ───────────────────────────────────────
        {
            // Values snap to 48 + 32k. 48 + 32 * 31 = 1040 is over the limit and is clamped, so
            // the top of the slider gives exactly 1024.
            addSlider(leftX, y, colW, ctrlH, 48, 1024, 32, () -> cfg.detailRadius, v -> cfg.detailRadius = v,
                    v -> Component.literal("Range " + (int) v));
            addSlider(rightX, y, colW, ctrlH, 30, 110, 5, () -> cfg.fov3d, v -> cfg.fov3d = v,
                    v -> Component.literal("FOV " + (int) v + "°"));
        }
        y += rowStep;
        {
            addSlider(leftX, y, colW, ctrlH, 0.25, 3.0, 0.25, () -> cfg.lookSensitivity, v -> cfg.lookSensitivity = v,
                    v -> Component.literal(String.format("Look %.2fx", v)));
            // The click only switches into capture mode and shows the prompt. The new key is
            // stored in keyPressed.
            rebindButton = Button.builder(rebindLabel(), b -> {
                        rebinding = true;
                        refreshRebindLabel();
                    })
                    .bounds(rightX, y, colW, ctrlH).build();
            addRenderableWidget(rebindButton);
        }
        y += rowStep;
        {
            addSlider(leftX, y, colW, ctrlH, 0.10, 1.0, 0.05, () -> cfg.lightStrength, v -> cfg.lightStrength = v,
                    v -> Component.literal("Sun light " + (int) Math.round(v * 100) + "%"));
            addRenderableWidget(Button.builder(cloudText(cfg.cloudMode), b -> {
                        // Cycles 0 → 1 → 2 → 0, which cloudText shows as Off, Fast, Fancy.
                        cfg.cloudMode = (cfg.cloudMode + 1) % 3;
                        WdlConfig.get().save();
                        b.setMessage(cloudText(cfg.cloudMode));
                    })
                    .bounds(rightX, y, colW, ctrlH).build());
        }
        y += rowStep;

        // Schematic export format: toggles between Sponge v2 and v3.
        addRenderableWidget(Button.builder(schematicText(cfg.schematicVersion), b -> {
                    // 3 becomes 2, and any other stored value becomes 3.
                    cfg.schematicVersion = (cfg.schematicVersion == 3) ? 2 : 3;
                    WdlConfig.get().save();
                    b.setMessage(schematicText(cfg.schematicVersion));
                })
                .bounds(leftX, y, colW, ctrlH).build());

        // ── Save folder ────────────────────────────────────────────────────
        storageLabelY = y + rowStep + 4;
        // The label is drawn at storageLabelY and the box sits 11 px below it, leaving room for
        // one line of text.
        int fieldY = storageLabelY + 11;
        saveDirField = new EditBox(font, innerX, fieldY, innerW, 20, Component.literal("Save folder"));
        saveDirField.setMaxLength(1000);
        saveDirField.setValue(cfg.saveDirectory);
        // Stores the trimmed text on every edit without calling save(). The write comes from
        // onClose.
        saveDirField.setResponder(s -> cfg.saveDirectory = s.trim());
        addRenderableWidget(saveDirField);

        // The Done button is 120 wide and starts at width / 2 - 60, which centres it.
        int doneY = fieldY + 32;
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 - 60, doneY, 120, 20).build());
    }

    // ────────────────────────── widget helpers ──────────────────────────

    private void addToggle(int x, int y, int w, String name, BooleanSupplier get, Consumer<Boolean> set) {
        // The first label comes from the getter. A click reads the current config value again
        // instead of trusting the label, so a change made elsewhere, such as /wdl detail, is
        // flipped correctly.
        addRenderableWidget(Button.builder(toggleText(name, get.getAsBoolean()), b -> {
                    boolean next = !get.getAsBoolean();
                    set.accept(next);
                    WdlConfig.get().save();
                    b.setMessage(toggleText(name, next));
                })
                .bounds(x, y, w, 20).build());
    }

    private void addSlider(int x, int y, int w, int h, double min, double max, double step,
                           DoubleSupplier getter, DoubleConsumer setter, DoubleFunction<Component> label) {
        addRenderableWidget(new OptionSlider(x, y, w, h, min, max, step, getter, setter, label));
    }

    private static Component toggleText(String name, boolean on) {
        return Component.literal(name + ": ")
                .append(Component.literal(on ? "ON" : "OFF")
                        .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    private static Component cloudText(int mode) {
        String s = mode == 2 ? "Fancy" : mode == 1 ? "Fast" : "Off";
        return Component.literal("Clouds: ")
                .append(Component.literal(s).withStyle(mode == 0 ? ChatFormatting.RED : ChatFormatting.GREEN));
    }

    private static Component schematicText(int version) {
        return Component.literal("Schematic: ")
                .append(Component.literal(version == 3 ? "Sponge v3" : "Sponge v2").withStyle(ChatFormatting.GREEN));
    }

    /**
     * Shows a prompt while capturing. Otherwise it shows the key's translated name, or "?" if the
     * mapping has not been registered yet.
     */
    private Component rebindLabel() {
        if (rebinding) return Component.literal("Map key: > press <");
        KeyMapping k = WorldDownloaderClient.openMapKey();
        String key = k != null ? k.getTranslatedKeyMessage().getString() : "?";
        return Component.literal("Map key: " + key);
    }

    private void refreshRebindLabel() {
        if (rebindButton != null) rebindButton.setMessage(rebindLabel());
    }

    /**
     * Maps a config value in [min, max] onto the slider's 0..1 position, snapping each result to a
     * multiple of step from min.
     */
    private static final class OptionSlider extends AbstractSliderButton {
        private final double min, max, step;
        private final DoubleConsumer setter;
        private final DoubleFunction<Component> label;
        /**
         * The last value passed to save(), so a drag that stays on the same step does not rewrite
         * the config file.
         */
        private double lastSaved;

        OptionSlider(int x, int y, int w, int h, double min, double max, double step,
                     DoubleSupplier getter, DoubleConsumer setter, DoubleFunction<Component> label) {
            super(x, y, w, h, Component.empty(), normalize(getter.getAsDouble(), min, max));
            this.min = min;
            this.max = max;
            this.step = step;
            this.setter = setter;
            this.label = label;
            this.lastSaved = getter.getAsDouble();
            updateMessage();
        }

        /**
         * Example: a FOV of 70 on the 30..110 slider gives (70 - 30) / 80 = 0.5, the middle of the
         * track.
         */
        private static double normalize(double v, double min, double max) {
            return (v - min) / (max - min);
        }

        /**
         * Example for the 0.25..3.0 look slider at position 0.4: raw = 0.25 + 0.4 * 2.75 = 1.35,
         * (1.35 - 0.25) / 0.25 = 4.4 rounds to 4, giving 1.25. Clamping keeps a step that
         * overshoots max, as with the range slider, inside the bounds.
         */
        private double snapped() {
            double raw = min + value * (max - min);
            double s = min + Math.round((raw - min) / step) * step;
            return Math.max(min, Math.min(max, s));
        }

        @Override
        protected void updateMessage() {
            setMessage(label.apply(snapped()));
        }

        @Override
        protected void applyValue() {
            double v = snapped();
            // Writing the snapped value back into value makes the handle jump to the step's
            // position instead of resting between steps.
            value = normalize(v, min, max);
            setter.accept(v);
            // Both values come from the same snapped() arithmetic, so an exact comparison finds a
            // repeated step.
            if (v != lastSaved) {
                lastSaved = v;
                WdlConfig.get().save();
            }
        }
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        int keyCode = input.key();
        // Returning true on every key while capturing stops Escape from also closing the screen.
        if (rebinding) {
            // Escape leaves the old binding as it is, and every other key becomes the new binding.
            if (keyCode != GLFW.GLFW_KEY_ESCAPE) { // Escape cancels
                InputConstants.Key bound = InputConstants.getKey(input);
                KeyMapping mapKey = WorldDownloaderClient.openMapKey();
                if (mapKey != null) {
                    mapKey.setKey(bound);
                    // resetMapping rebuilds the key-to-mapping lookup so the new key works at
                    // once. The binding is saved to the game's own options, not to wdl.json.
                    KeyMapping.resetMapping();
                    Minecraft.getInstance().options.save();
                }
            }
            rebinding = false;
            refreshRebindLabel();
            return true;
        }
        return super.keyPressed(input);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // The order matters: first a translucent full-screen dim, then the border as a rectangle 1
        // px larger on every side, then the body over it, leaving a 1 px outline.
        ctx.fill(0, 0, width, height, 0xB0000000);
        ctx.fill(cardX - 1, cardY - 1, cardX + cardW + 1, cardY + cardH + 1, CARD_BORDER);
        ctx.fill(cardX, cardY, cardX + cardW, cardY + cardH, CARD_BODY);
        // Header band
        ctx.fill(cardX, cardY, cardX + cardW, cardY + 34, HEADER);
        // A 1 px divider directly under the 34 px header band.
        ctx.fill(cardX, cardY + 34, cardX + cardW, cardY + 35, CARD_BORDER);
        ctx.text(font, title, cardX + 16, cardY + 12, 0xFFFFFFFF);
        ctx.text(font, Component.literal("Changes save instantly to config/wdl.json"),
                cardX + 16, cardY + 40, 0xFF9AA0A8);

        // Save folder label
        ctx.text(font, Component.literal("Save folder (blank = .minecraft/saves; applies on next connect)"),
                innerX, storageLabelY, 0xFFAAAAAA);

        // Widgets are drawn after the card so they show on top of it. Children that are not
        // Renderable are skipped.
        for (var child : children()) {
            if (child instanceof Renderable r) r.extractRenderState(ctx, mouseX, mouseY, delta);
        }
    }

    @Override
    public void onClose() {
        // Saving here also writes the folder text, which the box's responder never saves. A null
        // parent, as passed by /wdl settings, is passed on as it is.
        WdlConfig.get().save();
        Minecraft.getInstance().setScreenAndShow(parent);
    }

}
