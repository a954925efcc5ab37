// Stand-in for the host: a count of one item with an optional tag; the display name and lore live
// in the tag's "display" compound as JSON text.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Block block) {
        this(ForgeRegistries.ITEMS.getValue(ForgeRegistries.BLOCKS.getKey(block)));
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    public Item m_41720_() {
        return item == null ? Items.f_41852_ : item;
    }

    public boolean m_150930_(Item item) {
        return m_41720_() == item;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean hasTag() {
        return tag != null;
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.copy();
        return copy;
    }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public CompoundTag m_41698_(String key) {
        if (!m_41784_().contains(key)) tag.m_128365_(key, new CompoundTag());
        return tag.getCompound(key);
    }

    public ItemStack m_41714_(Component name) {
        m_41698_("display").m_128359_("Name", Component.Serializer.m_130703_(name));
        return this;
    }

    /** The custom name, else the item's own name; blank for an empty stack. */
    public String getName() {
        if (m_41619_()) return "";
        // A Name that fails to parse is not handled here, unlike the real hover name, which drops
        // the bad Name and falls back to the item's own name.
        String json = tag == null ? "" : tag.getCompound("display").m_128461_("Name");
        if (!json.isEmpty()) return Component.Serializer.toText(json);
        return item instanceof BlockItem blockItem
                ? blockItem.getBlock().m_49954_().getString()
                : ForgeRegistries.ITEMS.getKey(item).displayName();
    }

    /** The name, then each lore line, split by " | ". */
    public String describe() {
        StringBuilder out = new StringBuilder(getName());
        ListTag lore = tag == null ? new ListTag() : tag.getCompound("display").m_128437_("Lore", 8);
        for (int i = 0; i < lore.size(); i++) out.append(" | ").append(Component.Serializer.toText(lore.m_128778_(i)));
        return out.toString();
    }
}
