// Stand-in for the host: the kind of a click in a menu.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP
}
