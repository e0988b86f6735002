/* Stand-in for the game's NativeImage: a PNG read through javax.imageio. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Unlike the game's NativeImage, this stub holds no native memory and has no close method.
 */
public final class NativeImage {
    private final BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Not a readable image");
        return new NativeImage(image);
    }

    public int getWidth() {
        return image.getWidth();
    }
}
