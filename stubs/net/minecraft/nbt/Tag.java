// Stand-in for the host: a value of the host's tag format. Tags are saved with Java serialization.
package net.minecraft.nbt;

import java.io.Serializable;

public interface Tag extends Serializable {
    Tag copy();
}
