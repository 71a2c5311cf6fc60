package com.norbefen.djdangdut;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the colours of the screen's themes, for the music controls. */
public final class ThemeUtils {
	/** The resource that a reference attribute of the context's theme points at; 0 when unset. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with the given theme (overlay) applied. */
	public static Context wrap(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of the context's theme. */
	public static int getTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/** The secondary text colour of the context's theme, or active at half its alpha. */
	public static int getDimmedColor(Context context, int active) {
		return getColor(context, android.R.attr.textColorSecondary, (active & 0x00FFFFFF) | ((active >>> 25) << 24));
	}

	/** The colour a colour attribute of the context's theme holds; black when unset. */
	public static int getAttrColor(Context context, int attr) {
		return getColor(context, attr, Color.BLACK);
	}

	private static int getColor(Context context, int attr, int fallback) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		}
		finally {
			a.recycle();
		}
	}
}
