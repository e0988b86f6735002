/* Stand-in for the game's RenderTypes factory. */
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {}

    /**
     * Uncached, unlike the game's, which memoizes per texture.
     */
    public static RenderType entityCutout(Identifier texture) {
        return new RenderType("entity_cutout", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return new RenderType("entity_translucent", texture);
    }
}
