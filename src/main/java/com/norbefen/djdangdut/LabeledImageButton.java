/*
 * Draws the content description as a centered label under the button's image. The constructor
 * widens the bottom padding by one line of text so the image leaves room for it, and
 * setColorFilter passes the image's tint to the label paint.
 */
package com.norbefen.djdangdut;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/** A music-controls button that shows its content description as a word under its image, in the image's tint. */
public class LabeledImageButton extends ImageButton {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public LabeledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        paint.setColor(ThemeUtils.getTextColor(context));
        // The font spacing is rounded up (e.g. 15.2 px gives 16) so the label is never clipped.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + (int) Math.ceil(paint.getFontSpacing()));
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        super.setColorFilter(filter);
        // The label takes the same filter, so its color follows the image's tint.
        paint.setColorFilter(filter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // ascent is negative, so the baseline falls one ascent below where the bottom padding
        // begins, and the text's top lines up with the image's lower edge.
        canvas.drawText(String.valueOf(getContentDescription()), getWidth() / 2f, getHeight() - getPaddingBottom() - paint.ascent(), paint);
    }
}
