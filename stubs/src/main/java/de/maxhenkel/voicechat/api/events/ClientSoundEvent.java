/* Stand-in for the Simple Voice Chat API's event for the local microphone's decoded frames. */
package de.maxhenkel.voicechat.api.events;

public final class ClientSoundEvent {
    private final short[] rawAudio;

    public ClientSoundEvent(short[] rawAudio) {
        this.rawAudio = rawAudio;
    }

    public short[] getRawAudio() {
        return rawAudio;
    }
}
