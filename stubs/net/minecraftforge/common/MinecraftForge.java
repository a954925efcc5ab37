// Stand-in for the mod loader: the game event bus, made anew by each server start.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    public static IEventBus EVENT_BUS = new IEventBus();

    private MinecraftForge() {
    }
}
