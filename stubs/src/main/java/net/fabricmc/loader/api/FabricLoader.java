/*
 * Stand-in for Fabric Loader: reads every fabric.mod.json on the class path, creates the classes
 * that an entrypoint key names, and lists the mixin configs that the mods declare.
 */
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Creates each class that the mods name under {@code key}, in class path order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (JsonObject mod : mods()) {
            JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
            if (!entrypoints.has(key)) continue;
            for (JsonElement name : entrypoints.getAsJsonArray(key)) {
                try {
                    out.add(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not create entrypoint " + name, e);
                }
            }
        }
        return out;
    }

    /** The mixin config files that the mods name under "mixins". */
    public List<String> getMixinConfigs() {
        List<String> out = new ArrayList<>();
        for (JsonObject mod : mods()) {
            if (mod.has("mixins")) mod.getAsJsonArray("mixins").forEach(c -> out.add(c.getAsString()));
        }
        return out;
    }

    private static List<JsonObject> mods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
                try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(in).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }
}
