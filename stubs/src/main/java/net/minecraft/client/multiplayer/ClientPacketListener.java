/* Stand-in for the game's connection: the tab list of online players. */
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Tab list never changes, unlike the game's, which packets update.
 */
public final class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public ClientPacketListener(Collection<PlayerInfo> online) {
        for (PlayerInfo info : online) players.put(info.getProfile().id(), info);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players.values();
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }
}
