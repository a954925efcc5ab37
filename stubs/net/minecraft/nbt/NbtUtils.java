// Stand-in for the host: writes a player profile into a tag.
package net.minecraft.nbt;

import com.mojang.authlib.GameProfile;

public final class NbtUtils {
    private NbtUtils() {
    }

    public static CompoundTag m_129230_(CompoundTag tag, GameProfile profile) {
        tag.m_128362_("Id", profile.getId());
        tag.m_128359_("Name", profile.getName());
        return tag;
    }
}
