/*
 * A LinearLayout that reads a duration from its XML attributes, loads a fade animation when built,
 * and keeps a listener that makes the view GONE when an animation it is attached to ends.
 * SavedState carries a visibility int through a Parcel, writing it after the base state and
 * reading it back in the same order.
 */
package com.norbefen.djdangdut;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Reads index 0 of the SlidingPanel styleable; if the XML leaves it out, the 300 fallback
        // matches the field's initial value.
        duration = a.getInt(0, 300);
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
            // nothing to do
        }

        // GONE takes the panel out of layout as well as out of sight, so its siblings reflow once
        // the animation finishes.
        @Override
        public final void onAnimationEnd(Animation animation) {
            // hide the panel once the animation is over
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
            // nothing to do
        }
    };

    /**
     * The state of the {@link SlidingPanel}.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // Reads must follow the write order in writeToParcel (base state first, then
            // visibility) or the restored value is misread.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Android looks up this static CREATOR field to rebuild a SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int i) {
                return new SavedState[i];
            }
        };
    }
}
