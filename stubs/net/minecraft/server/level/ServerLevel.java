// Stand-in for the host: one dimension of the world, keeping the blocks set in it (air elsewhere),
// its world data, random numbers, and the particles sent to each player.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ResourceKey dimension;
    private final DimensionDataStorage dataStorage;
    private final RandomSource random = new RandomSource();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceLocation dimension, File folder) {
        this.server = server;
        this.dimension = new ResourceKey(dimension);
        this.dataStorage = new DimensionDataStorage(new File(folder, "data"));
    }

    public ResourceKey m_46472_() {
        return dimension;
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public RandomSource m_213780_() {
        return random;
    }

    /** Sends count particles to the player when the player is in this level. */
    public boolean m_8624_(ServerPlayer player, DustParticleOptions particle, boolean force, double x, double y,
                           double z, int count, double xDist, double yDist, double zDist, double speed) {
        if (player.m_284548_() != this) return false;
        player.particlesSent += count;
        return true;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_());
    }

    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
    }
}
