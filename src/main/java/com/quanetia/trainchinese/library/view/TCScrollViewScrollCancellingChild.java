/*
 * Lets a view inside TCScrollView stop it from intercepting touches.
 */
package com.quanetia.trainchinese.library.view;

public interface TCScrollViewScrollCancellingChild {
    public boolean wouldCancelScroll();
}
