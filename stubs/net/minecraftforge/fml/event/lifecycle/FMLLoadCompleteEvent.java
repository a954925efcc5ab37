// Stand-in for the mod loader: posted on each mod bus once all mods are loaded and registered.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLLoadCompleteEvent extends Event {
}
