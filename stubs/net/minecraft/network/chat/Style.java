// Stand-in for the host: the style of a piece of text, its colour and boldness.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Only colour and bold are kept; the real Style also holds italic, events and font.
 */
public class Style {
    public static final Style EMPTY = new Style(null, false);
    private final TextColor color;
    private final boolean bold;

    private Style(TextColor color, boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    public Style m_131148_(TextColor color) {
        return new Style(color, bold);
    }

    public Style applyFormat(ChatFormatting format) {
        return format == ChatFormatting.BOLD
                ? new Style(color, true)
                : new Style(new TextColor(format.name().toLowerCase()), bold);
    }

    public TextColor getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }
}
