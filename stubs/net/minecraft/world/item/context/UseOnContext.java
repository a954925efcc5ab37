// Stand-in for the host: a player's right-click with an item on a block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class UseOnContext {
    private final Player player;
    private final BlockPos clickedPos;

    public UseOnContext(Player player, BlockPos clickedPos) {
        this.player = player;
        this.clickedPos = clickedPos;
    }

    public Player m_43723_() {
        return player;
    }

    public BlockPos m_8083_() {
        return clickedPos;
    }
}
