/*
 * Provides a ViewPager page transformer that, as a page slides off-centre, shrinks it slightly,
 * shifts it sideways and fades it. Pages more than one page-width away are fully transparent.
 */
package com.quanetia.trainchinese.library.view

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

class ZoomOutPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width
        val pageHeight = view.height

        when {
            position < -1 -> { // [-Infinity,-1)
                view.alpha = 0f
            }
            position <= 1 -> { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                val scaleFactor = MIN_SCALE.coerceAtLeast(1 - abs(position))
                val vertMargin = pageHeight * (1 - scaleFactor) / 2
                val horzMargin = pageWidth * (1 - scaleFactor) / 2
                view.apply {
                    translationX = if (position < 0) {
                        // For a 1000x2000 page at scale 0.99, horzMargin is 5 and vertMargin is
                        // 10, so left pages shift by 0 and right pages by 10.
                        horzMargin - vertMargin / 2
                    } else {
                        horzMargin + vertMargin / 2
                    }
                    // Scale the page down (between MIN_SCALE and 1)
                    scaleX = scaleFactor
                    scaleY = scaleFactor
                    // Fade the page relative to its size.
                    alpha = MIN_ALPHA +
                            (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA)
                }
            }
            else -> { // (1,+Infinity]
                // Pages past the right edge are hidden by alpha only; their scale and translation
                // keep their last values.
                view.alpha = 0f
            }
        }
    }
}

private const val MIN_ALPHA = .6f
private const val MIN_SCALE = .99f
