/* Stand-in for the game's TextureManager: the registered textures by id. */
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        textures.put(id, texture);
    }

    /**
     * An unknown id gives null here; the game loads it.
     */
    public AbstractTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
