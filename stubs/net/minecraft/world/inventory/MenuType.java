// Stand-in for the host: the layout of a menu; f_39962_ is a chest of six rows.
package net.minecraft.world.inventory;

public class MenuType {
    public static final MenuType f_39962_ = new MenuType();
}
