/*
 * A path stored as a flat float array of x, y pairs, where every point after the first is stored
 * twice. The array therefore reads as segment endpoints: points A, B, C become A B B C C. The
 * string constructor decodes space-separated encoded integers divided by 1000, and toEncodedString
 * reverses this. Every append and removal reallocates the array, while linesLength counts the
 * entries in use. Transforms, interpolation and "!"-joined lists of paths build on the same
 * layout.
 */
package com.quanetia.trainchinese.shared.model;

import com.quanetia.trainchinese.shared.utils.TCHanziUtils;

import java.util.ArrayList;
import java.util.Iterator;

// Line segments stored as flat x, y coordinate pairs.
public class TCPath {

    /**
     * For example, an encoded integer of 250 becomes 0.25, and 0.25 encodes back to 250.
     */
    public static final float ENCODING_SCALE = 1000.0f;

    private float[] lines;
    private int linesLength; // number of used entries in lines


    public TCPath() {
        lines = new float[0];
        linesLength = 0;
    }


    /**
     * The whole given array is copied in, so its length should be even.
     */
    public TCPath(float[] lines) {
        this();
        addLinePoints(lines);
    }


    // Constructor for paths from ASCII
    public TCPath(String pathStr) {
        // initialize arrays
        String[] str_parts = pathStr.split(" ");
        int str_parts_len = str_parts.length;
        // For n parts the array holds 2n - 2 floats. Six parts (three points) give 10 floats,
        // filled as 2 + 4 + 4. With an odd part count the last x is ignored, and linesLength ends
        // up 2 less than the array length.
        lines = new float[Math.max(str_parts_len * 2 - 2, 0)];
        int linesIndex = 0;

        // parse out points; every point after the first is stored twice
        float px = 0;
        float py = 0;
        for (int i = 0; i < str_parts_len; i++) {
            if (i % 2 == 0) {
                // x
                px = 1.0f * TCHanziUtils.intFromEncodedString(str_parts[i]) / ENCODING_SCALE;
            } else {
                // y
                py = 1.0f * TCHanziUtils.intFromEncodedString(str_parts[i]) / ENCODING_SCALE;
                if (i == 1) {
                    // new path, add first point
                    lines[linesIndex++] = px;
                    lines[linesIndex++] = py;
                } else {
                    // include edge points
                    lines[linesIndex++] = px;
                    lines[linesIndex++] = py;
                    lines[linesIndex++] = px;
                    lines[linesIndex++] = py;
                }
            }
        }
        linesLength = linesIndex;
    }


    /**
     * Each stored point is written once, followed by a space, so the result ends with a space. An
     * empty path gives "".
     */
    public String toEncodedString() {
        // note: multi-path strings are concatenated with !
        // stored strings are pairs of numbers with whitespace in between
        if (linesLength == 0) {
            return "";
        }
        StringBuilder str = new StringBuilder();
        // The step skips the duplicate copies. In A B B C C, i = 0 writes A, i = 2 writes B, i = 6
        // writes C, and i = 10 stops the loop.
        for (int i = 0; i < linesLength - 1; i += i == 0 ? 2 : 4) {
            // If the beginning of a path, we have two ints; otherwise all we care
            // about are the latter two (the first two will be the same)
            str.append(TCHanziUtils.encodedStringFromInt((int) (ENCODING_SCALE * lines[i])));
            str.append(" ");
            str.append(TCHanziUtils.encodedStringFromInt((int) (ENCODING_SCALE * lines[i + 1])));
            str.append(" ");
        }
        return str.toString();
    }


    /**
     * The new array is sized to linesLength + appLen, which drops any unused tail of the old
     * array. Every call copies the whole path.
     */
    public synchronized TCPath addLinePoints(float[] lineApp) {
        int appLen = lineApp.length;
        float[] newLines = new float[linesLength + appLen];
        System.arraycopy(lines, 0, newLines, 0, linesLength);
        System.arraycopy(lineApp, 0, newLines, linesLength, appLen);
        lines = newLines;
        linesLength += appLen;
        return this;
    }


    /**
     * Appends the point once; to keep the doubled layout, the point also needs
     * duplicateLastLinePoint.
     */
    public synchronized TCPath addLinePoint(float x, float y) {
        float[] newPoint = new float[2];
        newPoint[0] = x;
        newPoint[1] = y;
        return this.addLinePoints(newPoint);
    }


    public synchronized TCPath duplicateLastLinePoint() {
        // With fewer than two floats there is no last point, so nothing changes.
        if (linesLength < 2) {
            return this;
        } else {
            float[] newPoint = { lines[linesLength - 2], lines[linesLength - 1] };
            return this.addLinePoints(newPoint);
        }
    }


    public synchronized TCPath replaceLastLinePoint(float x, float y) {
        // Changes only the final copy, so an earlier duplicate of the point keeps its old value.
        if (linesLength < 2) {
            return this;
        } else {
            lines[linesLength - 2] = x;
            lines[linesLength - 1] = y;
            return this;
        }
    }


    /**
     * Removes only the final copy of a point; in the doubled layout its earlier duplicate stays.
     */
    public synchronized TCPath removeLastLinePoint() {
        if (linesLength < 2) {
            return this;
        } else {
            linesLength -= 2;
            float[] newLines = new float[linesLength];
            System.arraycopy(lines, 0, newLines, 0, linesLength);
            lines = newLines;
            // linesLength is already correct
            return this;
        }
    }


    /**
     * Returns the internal array, which can be longer than size(); only the first size() entries
     * are in use.
     */
    public float[] getLines() {
        return lines;
    }


    /**
     * Changes the points in place, alternating x and y, so the count should be even. For x = 0.5,
     * translateX = 0.1 and scaleX = 2, translating first gives 1.2 and scaling first gives 1.1.
     */
    public void transformBy(float translateX, float translateY, float scaleX, float scaleY, boolean doTranslateThenScale) {
        boolean indexIsX = true;
        for (int i = 0; i < linesLength; i++) {
            if (doTranslateThenScale) {
                lines[i] = indexIsX ? ((lines[i] + translateX) * scaleX) : ((lines[i] + translateY) * scaleY);
            } else {
                lines[i] = indexIsX ? ((lines[i] * scaleX) + translateX) : ((lines[i] * scaleY) + translateY);
            }
            indexIsX = !indexIsX;
        }
    }


    /**
     * Same arithmetic as transformBy, but written to a new array of size() floats, leaving this
     * path unchanged.
     */
    public float[] getLinesTransformedBy(float translateX, float translateY, float scaleX, float scaleY, boolean doTranslateThenScale) {
        float[] transformedLines = new float[linesLength];
        boolean indexIsX = true;
        for (int i = 0; i < linesLength; i++) {
            if (doTranslateThenScale) {
                transformedLines[i] = indexIsX ? ((lines[i] + translateX) * scaleX) : ((lines[i] + translateY) * scaleY);
            } else {
                transformedLines[i] = indexIsX ? ((lines[i] * scaleX) + translateX) : ((lines[i] * scaleY) + translateY);
            }
            indexIsX = !indexIsX;
        }
        return transformedLines;
    }


    public int size() {
        return linesLength;
    }


    /**
     * Works on a copy, so this path is not changed.
     */
    public TCPath interpolated(float inPointDistance, float maxTransformRatio) {
        TCPath newPath = new TCPath(lines);
        newPath.interpolate(inPointDistance, maxTransformRatio);
        return newPath;
    }


    /**
     * Reads segments at a stride of four floats while i < linesLength - 4, so the layout A B B C C
     * gives (A,B) and (B,C) and drops the trailing copy of C. Segments longer than inPointDistance
     * get doubled intermediate points. For d = 1, inPointDistance = 0.3 and a large ratio, np =
     * 3.33 and points are added at 0.3, 0.6 and 0.9 along the segment. With maxTransformRatio = 2
     * only the midpoint is added.
     */
    public void interpolate(float inPointDistance, float maxTransformRatio) {
        ArrayList<Float> newLines = new ArrayList<Float>();
        for (int i = 0; i < linesLength - 4; i += 4) {
            float p1x = lines[i];
            float p1y = lines[i + 1];
            float p2x = lines[i + 2];
            float p2y = lines[i + 3];
            newLines.add(p1x);
            newLines.add(p1y);
            float d = (float) Math.sqrt((p1x - p2x) * (p1x - p2x) + (p1y - p2y) * (p1y - p2y));
            if (d > inPointDistance) {
                float np = Math.min(d / inPointDistance, maxTransformRatio);
                float xIncrement = (p2x - p1x) / np;
                float yIncrement = (p2y - p1y) / np;
                for (int j = 0; j < np - 1; j++) {
                    p1x += xIncrement;
                    p1y += yIncrement;
                    newLines.add(p1x);
                    newLines.add(p1y);
                    newLines.add(p1x);
                    newLines.add(p1y);
                }
            }
            newLines.add(p2x);
            newLines.add(p2y);
        }
        lines = new float[newLines.size()];
        linesLength = lines.length;
        for (int i = 0; i < linesLength; i++) {
            lines[i] = newLines.get(i);
        }
    }


    public static ArrayList<TCPath> pathsFromEncodedString(String delimitedPathString) {
        ArrayList<TCPath> paths = new ArrayList<TCPath>();
        // String.split drops trailing empty strings, so the trailing "!" written by
        // encodedStringFromPaths adds no empty path.
        for (String pathStr : delimitedPathString.split("!")) {
            paths.add(new TCPath(pathStr));
        }
        return paths;
    }


    public static String encodedStringFromPaths(ArrayList<TCPath> paths) {
        StringBuilder result = new StringBuilder();
        Iterator<TCPath> pathIterator = paths.iterator();
        while (pathIterator.hasNext()) {
            TCPath path = pathIterator.next();
            result.append(path.toEncodedString());
            // A "!" follows every path, including the last one.
            result.append("!");
        }
        return result.toString();

    }

}
