// Stand-in for the host: text colours and the bold format.
package net.minecraft;

public enum ChatFormatting {
    GRAY, DARK_RED, GREEN, RED, YELLOW, WHITE, BOLD, AQUA, GOLD, DARK_GREEN, BLUE, LIGHT_PURPLE
}
