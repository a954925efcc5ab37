// Stand-in for the host: the profiles of every player who ever joined, kept in a file of
// "UUID NAME" lines so that names are known after a restart.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private final File file;
    private final Map<UUID, GameProfile> profiles = new LinkedHashMap<>();

    public GameProfileCache(File file) {
        this.file = file;
        try {
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath())) {
                    String[] parts = line.split(" ", 2);
                    profiles.put(UUID.fromString(parts[0]), new GameProfile(UUID.fromString(parts[0]), parts[1]));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Remembers the profile; the file is rewritten only when the name is new for that id. */
    public void add(GameProfile profile) {
        GameProfile known = profiles.put(profile.getId(), profile);
        if (known != null && known.getName().equals(profile.getName())) return;
        StringBuilder lines = new StringBuilder();
        for (GameProfile each : profiles.values()) lines.append(each.getId()).append(' ').append(each.getName()).append('\n');
        try {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Optional<GameProfile> m_11002_(UUID id) {
        return Optional.ofNullable(profiles.get(id));
    }
}
