// Stand-in for the host: a player with a profile, an inventory, a tick count and an open menu. What
// the player is shown is printed to standard output.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

import java.util.UUID;

public abstract class Player {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    public int f_19797_;
    private ChestMenu containerMenu;
    private Component menuTitle;
    private int containerCounter;

    protected Player(GameProfile profile) {
        this.profile = profile;
    }

    public UUID m_20148_() {
        return profile.getId();
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public ItemStack m_21205_() {
        return inventory.f_35974_.get(0);
    }

    public ItemStack m_21206_() {
        return inventory.f_35976_.get(0);
    }

    public void m_5893_(SimpleMenuProvider provider) {
        containerCounter = containerCounter % 100 + 1;
        containerMenu = provider.createMenu(containerCounter, inventory, this);
        menuTitle = provider.getTitle();
        containerMenu.m_38946_();
    }

    public void m_6915_() {
        if (containerMenu == null) return;
        containerMenu = null;
        System.out.println("[" + profile.getName() + " menu] closed");
    }

    public ChestMenu getOpenMenu() {
        return containerMenu;
    }

    /** Prints the open menu: its title, then each slot whose item has a visible name. */
    public void showMenu(ChestMenu menu) {
        if (menu != containerMenu) return;
        System.out.println("[" + profile.getName() + " menu] " + menuTitle.getString());
        for (int slot = 0; slot < menu.getContainer().getContainerSize(); slot++) {
            ItemStack stack = menu.getContainer().getItem(slot);
            if (!stack.getName().isBlank()) System.out.println("  " + slot + ": " + stack.describe());
        }
    }
}
