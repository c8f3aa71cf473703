// Stand-in for tess-two's Leptonica WriteFile (com.googlecode.leptonica.android), whose library is Android's and
// doesn't load on this JVM: reads the Pix's image file (a TIFF from tesseract) with the JDK's image reader.
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

public class WriteFile {

    /** The image as a bitmap, or null when it can't be read. */
    public static Bitmap writeBitmap(Pix pix) {
        try {
            BufferedImage image = ImageIO.read(pix.file);
            if (image == null)
                return null;
            int w = image.getWidth(), h = image.getHeight();
            return Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
        } catch (IOException e) {
            return null;
        }
    }
}
