/* Stand-in for the Simple Voice Chat API handle; the mod calls nothing on it. */
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {}
