// Stand-in for the host: a player on the server, with a level, a position and messages printed as
// "[NAME] text" (chat) and "[NAME actionbar] text".
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/**
 * Unlike a real player, messages print to standard output instead of reaching a client, and level
 * and position stay null until teleport.
 */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private ServerLevel level;
    private BlockPos position;
    public int particlesSent;

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        super(profile);
        this.server = server;
    }

    public MinecraftServer m_20194_() {
        return server;
    }

    public ServerLevel m_284548_() {
        return level;
    }

    public BlockPos m_20183_() {
        return position;
    }

    public void teleport(ServerLevel level, BlockPos position) {
        this.level = level;
        this.position = position;
    }

    public void m_213846_(Component message) {
        System.out.println("[" + m_36316_().getName() + "] " + message.getString());
    }

    public void m_5661_(Component message, boolean actionBar) {
        System.out.println("[" + m_36316_().getName() + (actionBar ? " actionbar] " : "] ") + message.getString());
    }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(server, level, this, server.getPermissionLevel(m_20148_()));
    }
}
