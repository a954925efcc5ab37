// Stand-in for the host: a text colour, named or given as RGB.
package net.minecraft.network.chat;

public class TextColor {
    private final String name;

    TextColor(String name) {
        this.name = name;
    }

    public static TextColor m_131266_(int rgb) {
        return new TextColor(String.format("#%06X", rgb & 0xFFFFFF));
    }

    public String getName() {
        return name;
    }
}
