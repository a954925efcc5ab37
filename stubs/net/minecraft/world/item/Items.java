// Stand-in for the host: the items of the stand-in's world. Each block has its block item under the
// block's id, the ore drops are plain items, and each field the mod names is an item whose id comes
// from its role in the mod where that shows one, else from the field's name.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    static {
        Block air = Blocks.f_50016_;
        for (Block block : ForgeRegistries.BLOCKS.getValues()) {
            ForgeRegistries.ITEMS.register(ForgeRegistries.BLOCKS.getKey(block), new BlockItem(block, new Item.Properties()));
        }
        for (String drop : new String[] {"coal", "raw_iron", "diamond"}) register(drop);
    }

    /** No item: the air block's item. */
    public static final Item f_41852_ = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:air"));
    public static final Item f_42680_ = register("player_head");
    /** The tool that mines ore blocks for their drops. */
    public static final Item f_42395_ = register("pickaxe");
    public static final Item f_42127_ = register("f_42127_");
    public static final Item f_42412_ = register("f_42412_");
    public static final Item f_42183_ = register("f_42183_");
    public static final Item f_42010_ = register("f_42010_");
    public static final Item f_42676_ = register("f_42676_");
    public static final Item f_42656_ = register("f_42656_");
    public static final Item f_42517_ = register("f_42517_");
    public static final Item f_42476_ = register("f_42476_");
    public static final Item f_42612_ = register("f_42612_");
    public static final Item f_41978_ = register("f_41978_");
    public static final Item f_41966_ = register("f_41966_");
    public static final Item f_42351_ = register("f_42351_");
    public static final Item f_41996_ = register("f_41996_");
    public static final Item f_42490_ = register("f_42490_");
    public static final Item f_42516_ = register("f_42516_");

    private Items() {
    }

    private static Item register(String name) {
        return ForgeRegistries.ITEMS.register("minecraft:" + name, new Item(new Item.Properties()));
    }
}
