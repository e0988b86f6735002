/*
 * Registers the cast menu key mapping, hooks CastMod.tick to run at the end of every client tick,
 * then calls CastMod.init when the Fabric client starts.
 */
package com.solvalio.cast.fabric;

import com.solvalio.cast.CastMod;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;

public final class FabricEmmaCast implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        KeyMappingHelper.registerKeyMapping(CastMod.MENU_KEY);
        ClientTickEvents.END_CLIENT_TICK.register(CastMod::tick);
        CastMod.init();
    }
}
