// Stand-in for tess-two's TessBaseAPI (with its ProgressNotifier, ProgressValues and PageSegMode), whose
// Tesseract and Leptonica libraries are Android's and don't load on this JVM. It hands on to Debian's tesseract
// program (package tesseract-ocr) with the data the app installed at init's datapath (tessdata/chi_sim.traineddata,
// from Debian's tesseract-ocr-chi-sim): setImage writes the bitmap as a PNG, getHOCRText runs
// `tesseract <png> <out> -l <lang> --psm <mode> --oem 1 --tessdata-dir <datapath>/tessdata -c tessedit_create_hocr=1` and returns the hOCR.
// Debian's chi_sim data holds only the LSTM engine, so the legacy engine the app asks for (OEM_TESSERACT_ONLY)
// runs as LSTM (--oem 1). The thresholded image is the one tesseract writes beside its output.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import com.googlecode.leptonica.android.Pix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class TessBaseAPI {
    public static final int OEM_TESSERACT_ONLY = 0;

    public static final class PageSegMode {
        public static final int PSM_SINGLE_LINE = 7;
        public static final int PSM_SPARSE_TEXT = 11;
    }

    public interface ProgressNotifier {
        void onProgressValues(ProgressValues progressValues);
    }

    public static class ProgressValues {
        private final int percent;

        ProgressValues(int percent) { this.percent = percent; }

        public int getPercent() { return percent; }
    }

    private final ProgressNotifier notifier;
    private File tessdata, work, image;
    private String language;
    private int pageSegMode = 3; // tesseract's own default, fully automatic

    public TessBaseAPI(ProgressNotifier notifier) {
        this.notifier = notifier;
    }

    /** True when tesseract lists the language in datapath/tessdata. */
    public boolean init(String datapath, String language, int ocrEngineMode) {
        if (datapath == null)
            throw new IllegalArgumentException("No data path");
        File tessdata = new File(datapath, "tessdata");
        if (!tessdata.isDirectory())
            throw new IllegalArgumentException("No tessdata folder in " + datapath);
        try {
            String langs = run(Arrays.asList("tesseract", "--tessdata-dir", tessdata.getPath(), "--list-langs"));
            if (langs == null || !Arrays.asList(langs.split("\\s+")).contains(language))
                return false;
            this.work = Files.createTempDirectory("tess").toFile();
        } catch (IOException e) {
            return false;
        }
        this.tessdata = tessdata;
        this.language = language;
        return true;
    }

    public void setPageSegMode(int mode) {
        this.pageSegMode = mode;
    }

    /** Keeps its own copy (a PNG), so the caller may recycle the bitmap. */
    public void setImage(Bitmap bitmap) {
        clear();
        File png = new File(work, "image.png");
        try (OutputStream out = new FileOutputStream(png)) {
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                image = png;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page number only names the page in the hOCR; the image is always the one page. */
    public String getHOCRText(int page) {
        if (image == null)
            return null;
        notifier.onProgressValues(new ProgressValues(0));
        try {
            String base = new File(work, "out").getPath();
            if (run(Arrays.asList("tesseract", image.getPath(), base, "-l", language, "--psm", String.valueOf(pageSegMode),
                    "--oem", "1", "--tessdata-dir", tessdata.getPath(), "-c", "tessedit_create_hocr=1", "-c", "tessedit_write_images=true")) == null)
                return null;
            return new String(Files.readAllBytes(new File(base + ".hocr").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        } finally {
            notifier.onProgressValues(new ProgressValues(100));
        }
    }

    /** The binary image the last recognition read. */
    public Pix getThresholdedImage() {
        File tif = work == null ? null : new File(work, "out.processed.tif");
        if (tif == null || !tif.exists())
            throw new IllegalStateException("Nothing recognised yet");
        return new Pix(tif);
    }

    public void clear() {
        if (work != null)
            for (File f : work.listFiles()) f.delete();
        image = null;
    }

    public void end() {
        clear();
        if (work != null)
            work.delete();
        work = null;
    }

    /** The program's output, or null when it fails. */
    private static String run(List<String> command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
            return process.waitFor() == 0 ? out.toString(StandardCharsets.UTF_8.name()) : null;
        } catch (InterruptedException e) {
            process.destroy();
            throw new IOException(e);
        }
    }
}
