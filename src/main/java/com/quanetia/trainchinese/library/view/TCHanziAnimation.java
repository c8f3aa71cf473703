/*
 * Renders a Chinese character's stroke-order animation into a square area of a caller's canvas,
 * for a progress value from 0 to 1. Stroke data comes from a TCHanziResult. draw lazily builds
 * interpolated stroke paths, per-stroke exclusion clips and two square bitmaps, and rebuilds the
 * bitmaps whenever the square's size changes. Each frame starts an off-screen state bitmap from a
 * cached background, draws the finished strokes plus part of the current one, and copies the
 * result to the target canvas. When the result carries a character, a rendered glyph is both the
 * background and an alpha mask for the strokes; otherwise the background is the whole character
 * drawn in grey.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.quanetia.trainchinese.shared.model.TCHanziResult;
import com.quanetia.trainchinese.shared.model.TCPath;
import com.quanetia.trainchinese.shared.model.TCStroke;

import java.util.ArrayList;

public class TCHanziAnimation {

    public static final int HANZI_STYLE_DARK_ON_LIGHT = 0;
    public static final int HANZI_STYLE_LIGHT_ON_DARK = 1;

	/**
	 * Both interpolation constants are passed unchanged to TCPath.interpolated for every stroke;
	 * their effect is decided there.
	 */
	private static final float INTERPOLATION = 0.02f;
	private static final float INTERPOLATION_STEPS = 10.0f;
	/**
	 * Vertical shift in unit-square coordinates, applied after the y flip: translate, scale and
	 * translate together map a stroke point (x, y) to pixel (x·d − offset, (0.988 − y)·d), so y =
	 * 0 lands 0.988·d down the bitmap.
	 */
	private static final float TRANSLATION_OFFSET_Y = -0.988f;
	
	/**
	 * Side length the bitmaps were built for; -1 forces a build on the first draw.
	 */
	private float _cachedDimension = -1;
	private ArrayList<TCPath> _cachedInterpolatedStrokePaths = null;
	private ArrayList<Path> _cachedExcludedGraphicsPaths = null;
	
	/**
	 * Off-screen frame buffer that each draw rebuilds and then copies to the target canvas.
	 */
	private Bitmap _cachedState;
	private Canvas _cachedStateCanvas;
	
	private Bitmap _cachedBackgroundCharacter;
	private Canvas _cachedBackgroundCharacterCanvas;
	
    private TextPaint characterPaint;
    /**
     * Font metric top at the current text size, usually negative; its negation is used as the
     * baseline so the glyph's top sits at y = 0.
     */
    private float _cachedFontMetricsTop = 0;
    /**
     * Shared by all instances and loaded on the first character-mode construction that finds the
     * needed face still null.
     */
    private static Typeface simpChineseFont = null;
    private static Typeface tradChineseFont = null;

	private String resultCharacter = null;
	private float resultMacOffsetX = 0;
	private float resultIOSOffsetX = 0;
	private int resultStrokeCount = 0;
	private ArrayList<TCStroke> resultStrokes = null;
	
	private Paint strokePaint;
    private Paint transferPaint;
	private Paint clearPaint;

    /**
     * Shared setup for both public constructors: strokes are opaque white with round joins and
     * caps, and clearPaint erases pixels.
     */
    private TCHanziAnimation(Context context, int style){
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.argb(0XFF, 0XFF, 0XFF, 0XFF));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    private static void loadFonts(Context context){
        simpChineseFont = Typeface.createFromAsset(context.getAssets(), "fonts/hei_simp.mp3");
        tradChineseFont = Typeface.createFromAsset(context.getAssets(), "fonts/hei_trad.mp3");
    }

    /**
     * Stroke-only mode: resultCharacter stays null, so draw takes the path that needs neither
     * characterPaint nor transferPaint, which this constructor leaves unset.
     */
    public TCHanziAnimation(Context context, ArrayList<TCPath> compiledStrokes, float mostOccurringStrokeWidth, int style){
        this(context, style);

		TCHanziResult result = new TCHanziResult(compiledStrokes, mostOccurringStrokeWidth);
		resultStrokes = result.getStrokes();
		resultStrokeCount = result.getStrokeCount();
	}

	public TCHanziAnimation(Context context, TCHanziResult result, int style){
        this(context, style);
		
		resultCharacter = result.getCharacter();
		resultMacOffsetX = result.getMacOffsetX();
		resultIOSOffsetX = result.getIOSOffsetX();
		resultStrokes = result.getStrokes();
		resultStrokeCount = result.getStrokeCount();

        transferPaint = new Paint();
        // DST_IN keeps destination pixels only where the drawn source has alpha, so drawing the
        // glyph with it trims the strokes to the glyph's shape.
        transferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        characterPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        Typeface f;
        if (result.getUseTraditionalFont()){
            f = tradChineseFont;
        }
        else {
            f = simpChineseFont;
        }
        // loadFonts sets both faces together, so after one load either field can be read.
        if (f == null){
            loadFonts(context);
            if (result.getUseTraditionalFont()){
                f = tradChineseFont;
            }
            else {
                f = simpChineseFont;
            }
        }
        characterPaint.setTypeface(f);

        // Any other style value leaves the paint's default colour.
        if (style == HANZI_STYLE_DARK_ON_LIGHT){
            characterPaint.setColor(Color.DKGRAY);
        }
        else if (style == HANZI_STYLE_LIGHT_ON_DARK) {
            characterPaint.setColor(Color.BLACK);
        }
	}
	
	public boolean canAnimate(){
		return (resultStrokeCount > 0);
	}
	
	public int getStrokeCount(){
		return resultStrokeCount;
	}
	
	private void resetBitmaps(){
		if (_cachedState != null){
			_cachedState.recycle();
		}
		if (_cachedBackgroundCharacter != null){
			_cachedBackgroundCharacter.recycle();
		}
	}
	
	/**
	 * Must run after updateTextPaint at the same dimension, because the glyph's baseline comes
	 * from _cachedFontMetricsTop.
	 */
	private void createBitmaps(int dimension, boolean hasCharacter){
		_cachedState = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
		_cachedStateCanvas = new Canvas(_cachedState);
		
		// _cachedBackgroundCharacter is used in one of the two following situations:
		//  1) we have a character to show as a background, so render it and later use it
		//     to mask the drawn strokes.
		//  2) we don't have a character to show as a background, so cache the character strokes.
		if (hasCharacter){
			_cachedBackgroundCharacter = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
			_cachedBackgroundCharacterCanvas = new Canvas(_cachedBackgroundCharacter);
            _cachedBackgroundCharacterCanvas.drawText(resultCharacter, 0, -_cachedFontMetricsTop, characterPaint);
        }
        else {
            _cachedBackgroundCharacter = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
            _cachedBackgroundCharacterCanvas = new Canvas(_cachedBackgroundCharacter);

            // Grey only for this static outline; it is set back to white below because the
            // animated strokes share this paint.
            strokePaint.setColor(Color.argb(0XFF, 100, 100, 100));

            // same transform as used for the animated strokes, flipped vertically
            _cachedBackgroundCharacterCanvas.translate(-(resultMacOffsetX - resultIOSOffsetX) * dimension, 0.0f);
            _cachedBackgroundCharacterCanvas.scale(dimension, -dimension);
            _cachedBackgroundCharacterCanvas.translate(0.0f, TRANSLATION_OFFSET_Y);
            for (int i = 0; i < resultStrokeCount; i++){
                TCStroke stroke = resultStrokes.get(i);
                TCPath path = stroke.getPath();
                strokePaint.setStrokeWidth(stroke.getWidth());
                _cachedBackgroundCharacterCanvas.drawLines(path.getLines(), strokePaint);
            }

            strokePaint.setColor(Color.argb(0XFF, 0XFF, 0XFF, 0XFF));
        }
	}

	private void createInterpolatedStrokePaths(){
		// interpolate the points so that the animation moves at a constant speed
		_cachedInterpolatedStrokePaths = new ArrayList<TCPath>();
		for (TCStroke stroke : resultStrokes){
			_cachedInterpolatedStrokePaths.add(stroke.getPath().interpolated(INTERPOLATION, INTERPOLATION_STEPS));
		}
	}
	
	/**
	 * Builds one Path per stroke at the stroke's own index, so draw can clip stroke i with entry
	 * i; a stroke without excluded paths gets an empty Path, and a DIFFERENCE clip with it leaves
	 * the stroke unclipped.
	 */
	private void createExcludedGraphicsPaths(){
		_cachedExcludedGraphicsPaths = new ArrayList<Path>();
		for (TCStroke stroke : resultStrokes){
			ArrayList<TCPath> excludedPaths = stroke.getExcludedPaths();
			if (excludedPaths == null){
				_cachedExcludedGraphicsPaths.add(new Path());
			}
			else {
				Path combinedExcludedPaths = new Path();
				for (TCPath excludedTCPath : excludedPaths){
					Path excludedGraphicsPath = new Path();
					float[] points = excludedTCPath.getLines();
					// Reads the first point, then index 2, then every fourth index after it; for
					// 12 values (three segments) it visits 0, 2 and 6, and close() then joins the
					// last point to the first.
					for (int i = 0; i < points.length - 2; i += (i == 0) ? 2 : 4){
						if (i == 0){
							excludedGraphicsPath.moveTo(points[i], points[i + 1]);
						}
						else {
							excludedGraphicsPath.lineTo(points[i], points[i + 1]);
						}
					}
					excludedGraphicsPath.close();
					combinedExcludedPaths.addPath(excludedGraphicsPath);
				}
				_cachedExcludedGraphicsPaths.add(combinedExcludedPaths);
			}
		}
	}

    /**
     * Sizes the glyph to fill the square and records the metric later used as the baseline offset.
     */
    private void updateTextPaint(int dimension){
        // Return if there is no character to draw.
        if (characterPaint == null) {
            return;
        }
        characterPaint.setTextSize(dimension);
        Paint.FontMetricsInt fm = new Paint.FontMetricsInt();
        characterPaint.getFontMetricsInt(fm);
        _cachedFontMetricsTop = fm.top;
    }

	/**
	 * The frame is a dimension-sized square, where dimension is the shorter side of rect, drawn at
	 * rect's top-left corner; value is the overall progress across all strokes.
	 */
	public void draw(Canvas canvas, Rect rect, float value){
		int dimension = Math.min(rect.width(), rect.height());
		float width = dimension;
		boolean hasCharacter = (resultCharacter != null);

		if (_cachedInterpolatedStrokePaths == null){
			createInterpolatedStrokePaths();
		}
	
		// The text size must change before createBitmaps, which renders the glyph with the font
		// metric cached here.
		if (_cachedDimension != width){
			resetBitmaps();
            updateTextPaint(dimension);
			createBitmaps(dimension, hasCharacter);
			_cachedDimension = width;
		}
		
		// Near the end in character mode, the glyph itself is drawn as a vector path in the stroke
		// colour instead of the masked strokes, and the paint's own colour is restored afterwards.
		if (hasCharacter && value > 0.99f){
			int previousColor = characterPaint.getColor();
            characterPaint.setColor(strokePaint.getColor());

			Path drawCHarPath = new Path();
			// Only the first character is turned into a path, with its baseline placed so the
			// glyph's top meets rect.top.
			characterPaint.getTextPath(resultCharacter, 0, 1, rect.left, rect.top - _cachedFontMetricsTop, drawCHarPath);
			drawCHarPath.close();
			canvas.drawPath(drawCHarPath, characterPaint);
			characterPaint.setColor(previousColor);
			return;
		}
		
		if (_cachedBackgroundCharacter != null){
			// Starting from a copy of the background overwrites the previous frame, so each frame
			// redraws every visible stroke from scratch.
			_cachedStateCanvas.drawBitmap(_cachedBackgroundCharacter, 0, 0, null);
		}
		else { // clear the state if drawing again from scratch
			_cachedStateCanvas.drawRect(rect, clearPaint);
		}
		
		// Saved so the unit-square transform below is undone before the mask and the final copy,
		// which both work in pixels.
		_cachedStateCanvas.save();
		
		_cachedStateCanvas.translate(-(resultMacOffsetX - resultIOSOffsetX) * dimension, 0.0f);
		_cachedStateCanvas.scale(width, -width);
		_cachedStateCanvas.translate(0.0f, TRANSLATION_OFFSET_Y);

		// determine the number of strokes to show, and the stroke completion (0..1)
		int fullStrokesToShow = 0;
		float strokeCompletion = 0;
		if (value < 0.999f){
			// With 4 strokes and value 0.625, this gives 2.5: strokes 0 and 1 are complete and
			// stroke 2 is half drawn; value 0.5 gives 2.0, so stroke 2 gets a count of 0 and draws
			// nothing yet.
			float percentageComplete = value * (float)resultStrokeCount;
			fullStrokesToShow = (int)Math.floor(percentageComplete);
			strokeCompletion = Math.abs(percentageComplete - fullStrokesToShow);
		}
		else {
			// In character mode, values above 0.99 already returned early, so this branch matters
			// mainly for stroke-only drawing.
			fullStrokesToShow = resultStrokeCount - 1;
			strokeCompletion = 1.0f; // complete the last stroke if we're completely done
		}
		
		// Index fullStrokesToShow is the partly drawn stroke, so the loop runs one past the number
		// of complete strokes.
		for (int i = 0; i < fullStrokesToShow + 1; i++){
			TCStroke stroke = resultStrokes.get(i);
			TCPath path = _cachedInterpolatedStrokePaths.get(i);
			strokePaint.setStrokeWidth(stroke.getWidth());
			if (hasCharacter){
				// A save and restore for each stroke keeps each exclusion clip on its own stroke,
				// so the clips do not pile up.
				_cachedStateCanvas.save();
				if (_cachedExcludedGraphicsPaths == null){
					createExcludedGraphicsPaths();
				}
				Path excludedPath = _cachedExcludedGraphicsPaths.get(i);
				_cachedStateCanvas.clipPath(excludedPath, Region.Op.DIFFERENCE);
			}
			if (i == fullStrokesToShow){
				// drawLines reads this many float values from the start of the array; if size() is
				// 40 and completion is 0.5, the first 20 values are drawn.
				int interpolatedPathLimit = (int)(path.size() * strokeCompletion);
				_cachedStateCanvas.drawLines(path.getLines(), 0, interpolatedPathLimit, strokePaint);
			}
			else {
				_cachedStateCanvas.drawLines(path.getLines(), strokePaint);
			}
			if (hasCharacter){
				_cachedStateCanvas.restore();
			}
		}
		
		_cachedStateCanvas.restore();
		if (hasCharacter){
			// Masking with the glyph removes any stroke pixels that fall outside the character's
			// shape.
			_cachedStateCanvas.drawBitmap(_cachedBackgroundCharacter, 0, 0, transferPaint);
		}
		canvas.drawBitmap(_cachedState, rect.left, rect.top, null);
	}
}
