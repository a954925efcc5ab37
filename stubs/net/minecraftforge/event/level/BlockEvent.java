// Stand-in for the mod loader: events of one block: broken or placed by a player, or formed by a fluid.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Event;

public class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    public static class BreakEvent extends BlockEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }
    }

    public static class EntityPlaceEvent extends BlockEvent {
        /**
         * Forge's EntityPlaceEvent takes a block snapshot and any entity, but this stub takes a
         * player and has no placed-against state.
         */
        private final Player entity;

        public EntityPlaceEvent(Level level, BlockPos pos, BlockState placed, Player entity) {
            super(level, pos, placed);
            this.entity = entity;
        }

        public Player getEntity() {
            return entity;
        }
    }

    public static class FluidPlaceBlockEvent extends BlockEvent {
        /**
         * Forge also keeps the fluid's position and the original state, but this stub keeps
         * neither.
         */
        private BlockState newState;

        public FluidPlaceBlockEvent(Level level, BlockPos pos, BlockState newState) {
            super(level, pos, newState);
            this.newState = newState;
        }

        public BlockState getNewState() {
            return newState;
        }

        public void setNewState(BlockState state) {
            this.newState = state;
        }
    }
}
