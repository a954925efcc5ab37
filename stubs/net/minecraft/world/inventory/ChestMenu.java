// Stand-in for the host: a chest menu over a container, shown to the player whose inventory it got.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu {
    private final Inventory inventory;
    private final SimpleContainer container;

    public ChestMenu(MenuType type, int containerId, Inventory inventory, SimpleContainer container, int rows) {
        this.inventory = inventory;
        this.container = container;
    }

    public SimpleContainer getContainer() {
        return container;
    }

    public boolean m_6875_(Player player) {
        return true;
    }

    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    /** The stand-in moves no items on a click. */
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
    }

    /** Shows the menu's contents to its player again. */
    public void m_38946_() {
        inventory.player.showMenu(this);
    }
}
