/*
 * Records the canvas's maximum bitmap width and height into TextureLimits during its first draw on
 * a hardware-accelerated canvas on API 14 or later, then marks itself as not drawing.
 */
package com.norbefen.djdangdut;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups default to not drawing, so this flag is needed for onDraw to run at all.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int iceCreamSandwich = 14;
        if (Build.VERSION.SDK_INT >= iceCreamSandwich && canvas.isHardwareAccelerated()) {
            TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }
        // Set after the first pass. If that pass used a software canvas, nothing was recorded.
        setWillNotDraw(true);
    }
}
