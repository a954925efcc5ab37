// Stand-in for the host: a list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public int size() {
        return list.size();
    }

    public boolean add(Tag tag) {
        return list.add(tag);
    }

    /** Tag type id of the elements: 8 string, 10 compound, 0 when empty or other. */
    int elementType() {
        if (list.isEmpty()) return 0;
        return list.get(0) instanceof StringTag ? 8 : list.get(0) instanceof CompoundTag ? 10 : 0;
    }

    public String m_128778_(int index) {
        return list.get(index) instanceof StringTag tag ? tag.value() : "";
    }

    public CompoundTag m_128728_(int index) {
        return list.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.add(tag.copy());
        return copy;
    }
}
