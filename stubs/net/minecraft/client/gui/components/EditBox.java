// Stand-in for the game's (or its loader's) net.minecraft.client.gui.components.EditBox, for corpsebound's build and runs.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** A one-line text field: typed characters go in at the cursor while it is focused and editable. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private boolean editable = true;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursor = Math.min(cursor, length);
            changed();
        }
    }

    public void m_94202_(int color) {
        textColor = color;
    }

    public void m_94205_(int color) {
        textColorUneditable = color;
    }

    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        // Maps the pointer to a character on a fixed 6-pixel grid from 4 pixels inside the left
        // edge, with no scroll offset.
        cursor = Math.min(value.length(), Math.max(0, (int) (mouseX - m_252754_() - 4) / Font.CHAR_WIDTH));
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (!isFocused() || !editable || Character.isISOControl(character) || value.length() >= maxLength) {
            return false;
        }
        value = value.substring(0, cursor) + character + value.substring(cursor);
        cursor++;
        changed();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only focus is checked here; the game's field also needs to be visible and editable
        // before it takes keys, so arrows move the cursor here even when read-only.
        if (!isFocused()) {
            return false;
        }
        // Modifiers are ignored, so Ctrl shortcuts such as select-all, copy and paste do nothing
        // here.
        switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            case GLFW.GLFW_KEY_BACKSPACE, GLFW.GLFW_KEY_DELETE -> {
                int from = keyCode == GLFW.GLFW_KEY_BACKSPACE ? cursor - 1 : cursor;
                if (!editable || from < 0 || from >= value.length()) {
                    return editable;
                }
                value = value.substring(0, from) + value.substring(from + 1);
                cursor = from;
                changed();
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Records the field's box and its text in the editable or read-only colour. */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.m_280056_(font, value, m_252754_() + 4, m_252907_() + (f_93619_ - 8) / 2, editable ? textColor : textColorUneditable, true);
    }
}
