/*
 * Shows a modal prompt that takes a name and then runs one of three saves through
 * WorldDownloaderClient.SAVER, chosen by Kind. The prompt uses the block box passed to the
 * constructor, which the LOADED save does not use. init builds a name field filled in with the
 * saver's suggested name, plus Save and Cancel buttons. Both the Save button and the Enter key
 * call doSave, which builds a status line, passes it to the parent if the parent is a
 * ChunkMapScreen, and goes back to the parent. Cancel and onClose go back without saving.
 */
package dev.wdl;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Name prompt before saving: pops up over {@code parent}, asks for a name,
 * saves, then returns to the parent screen.
 */
public class WdlSaveDialogScreen extends Screen {

    /** What the save should produce once the name is confirmed. */
    public enum Kind {
        /** Chunks inside a selected region, saved as a world folder. */
        SELECTION,
        /** A schematic file ({@code <name>.schem}) for the region. */
        SCHEMATIC,
        /** Every loaded chunk, saved as a world folder. */
        LOADED
    }

    private final Screen parent;
    private final Kind kind;
    /**
     * These are the inclusive block bounds of the box, passed unchanged to the SELECTION and
     * SCHEMATIC saves.
     */
    private final int minBX;
    private final int minBY;
    private final int minBZ;
    private final int maxBX;
    private final int maxBY;
    private final int maxBZ;
    private EditBox nameField;

    public WdlSaveDialogScreen(
            Screen parent, Kind kind,
            int minBX, int minBY, int minBZ, int maxBX, int maxBY, int maxBZ) {
        // title is static so it can run inside the super call, before any field is assigned.
        super(Component.literal(title(kind)));
        this.parent = parent;
        this.kind = kind;
        this.minBX = minBX;
        this.minBY = minBY;
        this.minBZ = minBZ;
        this.maxBX = maxBX;
        this.maxBY = maxBY;
        this.maxBZ = maxBZ;
    }

    private static String title(Kind kind) {
        return switch (kind) {
            case SELECTION -> "Save Region";
            case SCHEMATIC -> "Save Schematic";
            case LOADED -> "Save Loaded Area";
        };
    }

    @Override
    protected void init() {
        // The field is 280 wide starting at cx-140. The two 136-wide buttons leave an 8-pixel gap
        // and together span the same 280 pixels.
        int cx = width / 2;
        int y = height / 2 - 10;

        nameField = new EditBox(font, cx - 140, y, 280, 20,
                Component.literal("Save name"));
        nameField.setMaxLength(120);
        nameField.setValue(WorldDownloaderClient.SAVER.suggestedName(Minecraft.getInstance()));
        addRenderableWidget(nameField);
        // Focusing the field means typing and Enter reach it without a click.
        setInitialFocus(nameField);

        addRenderableWidget(Button.builder(Component.literal("Save"), b -> doSave())
                .bounds(cx - 140, y + 30, 136, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 4, y + 30, 136, 20).build());
    }

    private void doSave() {
        Minecraft client = Minecraft.getInstance();
        String name = nameField.getValue();
        // The switch covers every Kind, and each branch turns the result of its save into a
        // one-line status string.
        String status = switch (kind) {
            case SELECTION -> {
                int saved = WorldDownloaderClient.SAVER.commitBoxNamed(
                        client, name, minBX, minBY, minBZ, maxBX, maxBY, maxBZ);
                yield describeWorldSave(saved);
            }
            case SCHEMATIC -> WorldDownloaderClient.SAVER.saveSchematic(
                    client, name, minBX, minBY, minBZ, maxBX, maxBY, maxBZ).message();
            case LOADED -> {
                int saved = WorldDownloaderClient.SAVER.saveAllLoadedNamed(client, name);
                yield describeWorldSave(saved);
            }
        };
        // Only a ChunkMapScreen parent shows the status, so any other parent gets control back and
        // the message is dropped.
        if (parent instanceof ChunkMapScreen map) {
            map.showStatus(status);
        }
        client.setScreenAndShow(parent);
    }

    /**
     * One-line summary for a world-folder save: how many chunks were saved,
     * where the world will open, and a heads-up when chunks were skipped
     * because they were not loaded.
     */
    private static String describeWorldSave(int saved) {
        WorldSaver saver = WorldDownloaderClient.SAVER;
        // For example, 42 saved chunks with a known spawn and 3 skipped chunks give "Saved 42
        // chunks → <session> · opens at x, y, z · 3 chunks were not loaded (fly closer, then save
        // again)".
        StringBuilder out = new StringBuilder("Saved ").append(saved).append(" chunks \u2192 ").append(saver.sessionName());
        // The spawn and skipped count are read from the saver after the save call in doSave, so
        // they describe the save that just ran.
        BlockPos spawn = saver.lastSpawn();
        if (spawn != null) {
            out.append("  \u00b7  opens at ").append(spawn.getX()).append(", ").append(spawn.getY()).append(", ").append(spawn.getZ());
        }
        int skipped = saver.lastSkippedChunks();
        if (skipped > 0) {
            out.append("  \u00b7  ").append(skipped).append(" chunks were not loaded (fly closer, then save again)");
        }
        return out.toString();
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        int k = input.key();
        // Both main and keypad Enter save. Returning true stops the key from reaching the default
        // screen handling.
        if (k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER) {
            doSave();
            return true;
        }
        return super.keyPressed(input);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        super.extractRenderState(ctx, mouseX, mouseY, delta);
        // The title sits at height/2-36 and the hint at height/2-24, stacked above the field at
        // height/2-10.
        ctx.centeredText(this.font, this.title, width / 2, height / 2 - 36, 0xFFFFFFFF);
        String hint = kind == Kind.SCHEMATIC
                ? "File name (saved as <name>.schem in your schematics folder):"
                : "Folder name (under your saves folder):";
        ctx.text(this.font, Component.literal(hint), width / 2 - 140, height / 2 - 24, 0xFFAAAAAA);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(parent);
    }
}
