// Stand-in for the host: a player's inventory, 36 main slots (slot 0 is the main hand), 4 armour
// slots and the off hand.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Inventory {
    public final List<ItemStack> f_35974_ = new ArrayList<>(Collections.nCopies(36, ItemStack.f_41583_));
    public final List<ItemStack> f_35975_ = new ArrayList<>(Collections.nCopies(4, ItemStack.f_41583_));
    public final List<ItemStack> f_35976_ = new ArrayList<>(Collections.nCopies(1, ItemStack.f_41583_));
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    /**
     * Tops up stacks of the same untagged item, then fills empty main slots. Returns false, with the
     * rest left in the stack, when the inventory cannot take it all.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int max = stack.m_41720_().getMaxStackSize();
        for (int i = 0; i < f_35974_.size() && stack.getCount() > 0; i++) {
            ItemStack slot = f_35974_.get(i);
            if (slot.m_41619_()) {
                ItemStack placed = stack.m_41777_();
                placed.setCount(Math.min(max, stack.getCount()));
                f_35974_.set(i, placed);
                stack.setCount(stack.getCount() - placed.getCount());
            } else if (slot.m_41720_() == stack.m_41720_() && !slot.hasTag() && !stack.hasTag() && slot.getCount() < max) {
                int moved = Math.min(max - slot.getCount(), stack.getCount());
                slot.setCount(slot.getCount() + moved);
                stack.setCount(stack.getCount() - moved);
            }
        }
        return stack.getCount() == 0;
    }
}
