// Stand-in for the host: a block type, named after its registry id, dropping one item when mined.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.List;

public class Block {
    private final BlockState defaultState = new BlockState(this);
    private final String drop;

    /** A block that drops its own block item. */
    public Block() {
        this(null);
    }

    /** A block that drops the item with this id. */
    public Block(String drop) {
        this.drop = drop;
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    public Component m_49954_() {
        return Component.m_237113_(ForgeRegistries.BLOCKS.getKey(this).displayName());
    }

    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, Object blockEntity,
                                           Player miner, ItemStack tool) {
        Block block = state.m_60734_();
        ResourceLocation id = block.drop == null ? ForgeRegistries.BLOCKS.getKey(block) : new ResourceLocation(block.drop);
        Item item = ForgeRegistries.ITEMS.getValue(id);
        return item == null ? List.of() : List.of(new ItemStack(item));
    }
}
