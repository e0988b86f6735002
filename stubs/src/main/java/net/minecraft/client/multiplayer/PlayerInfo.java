/* Stand-in for the game's PlayerInfo: a tab list entry. */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

public final class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }
}
