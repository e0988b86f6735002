/* Stand-in for the Simple Voice Chat mod on Fabric: it loads the `voicechat` entrypoints, calls
 * initialize and registerEvents on each, and hands each event to the consumers registered for
 * its class. */
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;

public final class VoicechatHost implements EventRegistration, VoicechatApi {
    private final Map<Class<?>, List<Consumer<Object>>> consumers = new ConcurrentHashMap<>();

    public void loadPlugins() {
        for (VoicechatPlugin plugin : FabricLoader.getInstance().getEntrypoints("voicechat", VoicechatPlugin.class)) {
            plugin.initialize(this);
            plugin.registerEvents(this);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        consumers.computeIfAbsent(eventClass, k -> new ArrayList<>()).add((Consumer<Object>) onEvent);
    }

    public void dispatch(Object event) {
        consumers.getOrDefault(event.getClass(), List.of()).forEach(c -> c.accept(event));
    }
}
