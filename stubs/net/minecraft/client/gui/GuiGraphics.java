// Stand-in for the game's (or its loader's) net.minecraft.client.gui.GuiGraphics, for corpsebound's build and runs.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Nothing is drawn: each call is recorded (in screen coordinates), so a caller can read what a frame drew.
 * Kinds: "blit" (subject: the texture), "text" and "tooltip" (the string, or the stack for an item's tooltip), "fill", "item" (the stack).
 */
public class GuiGraphics {
    public record Drawn(String kind, Object subject, int x, int y, int width, int height, int color) {
    }

    private final List<Drawn> drawn = new ArrayList<>();
    private int offsetX;
    private int offsetY;

    public List<Drawn> drawn() {
        return Collections.unmodifiableList(drawn);
    }

    /** Moves the origin of the following calls (the stand-in's pose translation). */
    public void translate(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    private void record(String kind, Object subject, int x, int y, int width, int height, int color) {
        drawn.add(new Drawn(kind, subject, x + offsetX, y + offsetY, width, height, color));
    }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        record("blit", texture, x, y, width, height, -1);
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        record("blit", texture, x, y, width, height, -1);
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        record("fill", null, Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), color);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        record("text", text, x, y, font.m_92895_(text), 9, color);
        return x + font.m_92895_(text);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280056_(font, text.getString(), centerX - font.m_92852_(text) / 2, y, color, true);
    }

    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        String text = lines.stream().map(line -> line instanceof Font.Line l ? l.text() : "").collect(Collectors.joining("\n"));
        record("tooltip", text, x, y, 0, lines.size() * 10, -1);
    }

    public void renderTooltip(ItemStack stack, int x, int y) {
        record("tooltip", stack, x, y, 0, 0, -1);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        record("item", stack, x, y, 16, 16, -1);
    }
}
