// Stand-in for the host: the game server with its three levels, players, profile cache, operators and
// commands. Each level keeps its world data under the world folder.
package net.minecraft.server;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class MinecraftServer {
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final GameProfileCache profileCache;
    private final Commands commands = new Commands();
    private final Map<UUID, Integer> permissionLevels = new HashMap<>();

    public MinecraftServer(File worldFolder) {
        profileCache = new GameProfileCache(new File(worldFolder, "usercache.txt"));
        for (String dimension : new String[] {"minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"}) {
            ResourceLocation id = new ResourceLocation(dimension);
            levels.put(dimension, new ServerLevel(this, id, new File(worldFolder, id.getPath())));
        }
    }

    public ServerLevel m_129783_() {
        return levels.get("minecraft:overworld");
    }

    /** The level with this dimension id, or null. */
    public ServerLevel getLevel(String dimension) {
        return levels.get(dimension);
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public GameProfileCache m_129927_() {
        return profileCache;
    }

    public Commands m_129892_() {
        return commands;
    }

    public int getPermissionLevel(UUID player) {
        return permissionLevels.getOrDefault(player, 0);
    }

    public void setPermissionLevel(UUID player, int level) {
        permissionLevels.put(player, level);
    }

    /** Writes the world data marked dirty in every level. */
    public void save() {
        for (ServerLevel level : levels.values()) level.m_8895_().save();
    }
}
