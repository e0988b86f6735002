/* Stand-in for the Simple Voice Chat API's events for received, decoded voice frames: from an
 * entity, static (group calls) and from a location. */
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public abstract class ClientReceiveSoundEvent {
    private final UUID id;
    private final short[] rawAudio;

    protected ClientReceiveSoundEvent(UUID id, short[] rawAudio) {
        this.id = id;
        this.rawAudio = rawAudio;
    }

    public UUID getId() {
        return id;
    }

    public short[] getRawAudio() {
        return rawAudio;
    }

    public static final class EntitySound extends ClientReceiveSoundEvent {
        public EntitySound(UUID entityId, short[] rawAudio) {
            super(entityId, rawAudio);
        }

        public UUID getEntityId() {
            return getId();
        }
    }

    public static final class StaticSound extends ClientReceiveSoundEvent {
        public StaticSound(UUID id, short[] rawAudio) {
            super(id, rawAudio);
        }
    }

    public static final class LocationalSound extends ClientReceiveSoundEvent {
        public LocationalSound(UUID id, short[] rawAudio) {
            super(id, rawAudio);
        }
    }
}
