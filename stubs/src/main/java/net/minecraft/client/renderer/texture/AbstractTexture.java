/* Stand-in for the game's AbstractTexture. */
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {}
