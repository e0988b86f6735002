/*
 * Holds the mod's shared constants and paths, plus two hooks. init loads the config and then logs
 * how many rigs and assignments exist. tick runs each client tick, drains the menu key's queued
 * presses and opens the cast screen only when no other screen is showing.
 */
package com.solvalio.cast;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * Emma Cast - rigged player models. Players assigned a rig render with it;
 * unassigned players stay vanilla.
 */
public final class CastMod {
    public static final String MOD_ID = "emma-cast";
    public static final Logger LOGGER = LogUtils.getLogger();

    /** Opens the cast menu. */
    public static final KeyMapping MENU_KEY = new KeyMapping(
            "key.emma_cast.menu", 13, KeyMapping.Category.MISC);

    private CastMod() {}

    /** The game's config directory, relative to the working directory. */
    public static Path configDir() {
        return Path.of("config");
    }

    /** Externally added rig folders live here: config/emma-cast/rigs. Files are named by
     *  rig id - <id>_rig.bin, plus optionally <id>_skin.png for the rig's built-in skin. */
    public static Path rigsDir() {
        return configDir().resolve(MOD_ID).resolve("rigs");
    }

    public static void init() {
        CastConfig.load();
        LOGGER.info("[Emma Cast] {} rigs available, {} players assigned",
                CastRigRegistry.available().size(), CastConfig.assignments().size());
    }

    public static void tick(Minecraft mc) {
        // The loop drains every press queued since the last tick, so presses made while a screen
        // is open are dropped instead of reopening the menu later.
        while (MENU_KEY.consumeClick()) {
            if (mc.gui.screen() == null) {
                mc.gui.setScreen(new CastScreen(null));
            }
        }
    }
}
