/*
 * An ImageView that tints its drawable with a ColorStateList, applied as a SRC_IN colour filter.
 * The list comes from XML or from setTint. The colour is picked for the current drawable state and
 * picked again in drawableStateChanged when the list is stateful. The single-argument constructor
 * reads no attributes and starts untinted.
 */
package com.norbefen.djdangdut;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends android.widget.ImageView {
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTint(context, attrs, defStyle);
    }

    private ColorStateList tint;

    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    private void applyTint() {
        if (tint != null) {
            // Falls back to colour 0 when no entry in the list matches the current drawable state.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void initTint(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context == null) return;
        try {
            TintTypedArray a;
            a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
            int tintId = a.getResourceId(0, 0);
            // A resource reference is resolved through AppCompatResources; otherwise a literal
            // colour is read, and an absent attribute leaves tint null.
            tint = (tintId != 0) ? AppCompatResources.getColorStateList(context, tintId) : a.getColorStateList(0);
            a.recycle();
            applyTint();
        } catch (Resources.NotFoundException ignored) {
            // a missing tint resource leaves the image untinted
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful gives the same colour in every state, so the filter is
        // reapplied only when states matter.
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }

    /**
     * Replaces both image and tint: resId 0 clears the drawable, a null tint removes the colour
     * filter, and the mode is reset to SRC_IN.
     */
    public static void setTint(TintableImageView tintableImageView, int resId, ColorStateList tint) {
        if (tintableImageView == null)
            throw new IllegalArgumentException("target tintableImageView is null");
        if (resId != 0) {
            tintableImageView.setImageResource(resId);
        } else {
            tintableImageView.setImageDrawable(null);
        }
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        tintableImageView.tint = tint;
        tintableImageView.tintMode = mode;
        if (tint != null) {
            tintableImageView.setColorFilter(tint.getColorForState(tintableImageView.getDrawableState(), 0), mode);
            // Forces a redraw so the new filter shows at once.
            tintableImageView.invalidate();
        } else {
            tintableImageView.clearColorFilter();
        }
    }
}
