/* Stand-in for Fabric API's KeyMappingHelper: a registered mapping joins the game's options, so key
 * presses reach it. */
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        KeyMapping.OPTIONS.add(mapping);
        return mapping;
    }
}
