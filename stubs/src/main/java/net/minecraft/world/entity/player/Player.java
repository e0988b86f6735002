/* Stand-in for the game's Player: an Avatar with a game profile. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Avatar;

public class Player extends Avatar {
    private final GameProfile profile;

    public Player(int id, GameProfile profile) {
        super(id, profile.id(), profile.name());
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }
}
