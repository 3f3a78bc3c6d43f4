// Stand-in for Minecraft's net.minecraft.client.gui.Font, for corpsebound's build and runs.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** No glyphs here: a fixed-width font, every character CHAR_WIDTH pixels wide. */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public int m_92895_(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    /** The longest start of the text that fits in the width. */
    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.codePointCount(0, text.length()) <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Word-wraps the text into lines that fit in the width (a word longer than a line is cut). */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (m_92895_(joined) <= maxWidth) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(new Line(line));
                }
                line = word;
                while (m_92895_(line) > maxWidth && m_92834_(line, maxWidth).length() > 0) {
                    String head = m_92834_(line, maxWidth);
                    lines.add(new Line(head));
                    line = line.substring(head.length());
                }
            }
            lines.add(new Line(line));
        }
        return lines;
    }

    /** A wrapped line; GuiGraphics records its text. */
    public record Line(String text) implements FormattedCharSequence {
    }
}
