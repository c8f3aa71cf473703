package com.quanetia.trainchinese.shared.model;

import java.util.ArrayList;

/**
 * This class stores both a path and a line width in a single object.
 */
public class TCStroke {
    /**
     * The full traceable shape of the stroke; tracing may start anywhere on it.
     */
    private TCPath path;
    private float width;
    
    // Any excludable paths inside the shape.
    // Caters for situations where characters have one folded part, eg. 道 which has an enclosing U shape at the top.
    // While the path value covers the whole thing that you should be able to start tracing from, certain points
    // within it should not result in the stroke being considered correct.
    private ArrayList<TCPath> excludedPaths = null;
    
    public TCStroke(TCPath path, float lineWidth) {
        this.path = path;
        this.width = lineWidth;
    }
    
    /**
     * Passing null for excludedPaths matches the two-argument constructor, where nothing is
     * excluded.
     */
    public TCStroke(TCPath path, float lineWidth, ArrayList<TCPath> excludedPaths) {
        this.path = path;
        this.width = lineWidth;
        this.excludedPaths = excludedPaths;
    }
    
    public float getWidth() {
        return width;
    }
    
    public TCPath getPath() {
        return path;
    }
    
    /**
     * May return null rather than an empty list, so callers must check before iterating.
     */
    public ArrayList<TCPath> getExcludedPaths() {
        return excludedPaths;
    }
}
