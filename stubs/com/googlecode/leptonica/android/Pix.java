// Stand-in for tess-two's Leptonica image Pix (com.googlecode.leptonica.android), whose library is Android's and
// doesn't load on this JVM: the image file tesseract wrote (see TessBaseAPI's stand-in).
package com.googlecode.leptonica.android;

import java.io.File;

public class Pix {
    final File file;

    public Pix(File file) {
        this.file = file;
    }
}
