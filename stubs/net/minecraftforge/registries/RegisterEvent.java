// Stand-in for the mod loader: posted on each mod bus after construction, when registers fill the
// registries.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
}
