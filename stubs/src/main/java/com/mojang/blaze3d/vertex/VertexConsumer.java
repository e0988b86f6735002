/* Stand-in for the game's VertexConsumer: takes one whole entity vertex. */
package com.mojang.blaze3d.vertex;

@FunctionalInterface
public interface VertexConsumer {
    void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                   float normalX, float normalY, float normalZ);
}
