/*
 * A character style that draws the spanned text with a shadow, passing the stored radius, x and y
 * offsets and color to TextPaint.setShadowLayer whenever the text is drawn.
 */
package br.com.lordetia.esmeralda.widgets;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class ShadowSpan extends CharacterStyle {
    public float mRadius;
    public float mDx;
    public float mDy;
    public int mColor;

    public ShadowSpan(float radius, float dx, float dy, int color) {
        mRadius = radius;
        mDx = dx;
        mDy = dy;
        mColor = color;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setShadowLayer(mRadius, mDx, mDy, mColor);
    }
}
