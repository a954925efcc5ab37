// Stand-in for the host: the common type of levels that events hand out.
package net.minecraft.world.level;

public abstract class Level {
}
