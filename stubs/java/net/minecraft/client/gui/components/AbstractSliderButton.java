// Stand-in for Minecraft's AbstractSliderButton (the game is not available here): only what the mod calls.
// A click or drag puts the 8 px handle under the mouse: value = position in 0..1, then applyValue()
// and updateMessage().
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    private static final int HANDLE = 8;

    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        setValueFromMouse(event.x());
    }

    private void setValueFromMouse(double mouseX) {
        // Here applyValue() runs on every click or drag, even when the value is unchanged; the
        // game's slider calls it only when the value actually changes.
        value = Math.max(0.0, Math.min(1.0, (mouseX - (x + HANDLE / 2.0)) / (width - HANDLE)));
        applyValue();
        updateMessage();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(x, y, x + width, y + height, 0xFF101010);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF26262E);
        int hx = x + (int) Math.round(Math.max(0.0, Math.min(1.0, value)) * (width - HANDLE));
        graphics.fill(hx, y, hx + HANDLE, y + height, isMouseOver(mouseX, mouseY) ? 0xFFD0D0D0 : 0xFFA0A0A0);
        graphics.centeredText(FONT, getMessage(), x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }
}
