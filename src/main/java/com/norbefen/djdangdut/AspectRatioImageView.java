/*
 * Sizes an ImageView to follow its drawable's intrinsic aspect ratio, optionally capped by a
 * fraction of a chosen ancestor's size. The constructor reads flags, an ancestor id and two ratios
 * from styled attributes once into final fields. onMeasure then clamps the available content box
 * against that ancestor, reshapes the box to the drawable's proportions, and hands rebuilt specs
 * to ImageView.onMeasure. Padding is removed before every calculation and added back to the final
 * sizes.
 */
package com.norbefen.djdangdut;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView
extends ImageView
{
  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    TypedArray attrsArray = context.obtainStyledAttributes(attrs, AttrResources.Styleable.AspectRatioImageView, defStyle, 0);
    // Attribute 0 is a bit set: bit 1 turns on matchWidth and bit 2 turns on matchHeight, so a
    // value of 3 sets both.
    this.matchWidth = ((attrsArray.getInt(0, 0) & 0x1) == 1);
    this.matchHeight = ((attrsArray.getInt(0, 0) & 0x2) == 2);
    // Index 2 is the ancestor id, 3 the width ratio and 1 the height ratio. An id of -1 means no
    // ancestor cap, and both ratios default to 1.0.
    this.relativeToViewId = attrsArray.getResourceId(2, -1);
    this.widthRatio = attrsArray.getFloat(3, 1.0F);
    this.heightRatio = attrsArray.getFloat(1, 1.0F);
    // The TypedArray goes back to the framework here, so it must not be read after this line.
    attrsArray.recycle();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int widthModeInt = View.MeasureSpec.getMode(widthMeasureSpec);
    int heightModeInt = View.MeasureSpec.getMode(heightMeasureSpec);
    int widthVal = View.MeasureSpec.getSize(widthMeasureSpec);
    int heightVal = View.MeasureSpec.getSize(heightMeasureSpec);
    int paddingX = getPaddingLeft() + getPaddingRight();
    int paddingY = getPaddingTop() + getPaddingBottom();
    // The content box starts as the spec size minus padding, whatever the spec mode is.
    double myWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingX;
    double myHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingY;
    double maxWidth = myWidth;
    double maxHeight = myHeight;
    // The ancestor cap is looked up only when an id is set and at least one ratio differs from
    // 1.0.
    if ((this.relativeToViewId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
    {
      View theView = (getParent() instanceof View) ? (View)getParent() : null;
      // Walks up the parent chain until a View with the configured id is found. If none matches,
      // the box stays as the spec gave it.
      while (theView != null)
      {
        if (theView.getId() == this.relativeToViewId)
        {
          ViewGroup.LayoutParams layoutParams = theView.getLayoutParams();
          if (layoutParams != null)
          {
            // A positive layout size is used directly. MATCH_PARENT or WRAP_CONTENT (non-positive)
            // falls back to the ancestor's measured size from its last measure pass.
            int maybeWidth = layoutParams.width > 0 ? layoutParams.width : theView.getMeasuredWidth();
            int maybeHeight = layoutParams.height > 0 ? layoutParams.height : theView.getMeasuredHeight();
            
            // Example: an ancestor width of 1000, widthRatio 0.5 and horizontal padding of 20 give
            // maxWidth 480. A spec width of 700 leaves myWidth at 680, which is then cut to 480.
            maxWidth = maybeWidth * this.widthRatio - paddingX;
            maxHeight = maybeHeight * this.heightRatio - paddingY;
            // A cap only shrinks the box and is skipped when it is zero or negative.
            if ((maxWidth > 0.0D) && (myWidth > maxWidth)) {
              myWidth = maxWidth;
            }
            if ((maxHeight > 0.0D) && (myHeight > maxHeight)) {
              myHeight = maxHeight;
            }
          }
          break;
        }
        theView = (theView.getParent() instanceof View) ? (View)theView.getParent() : null;
      }
    }
    Drawable ourDrawable = getDrawable();
    if (ourDrawable != null) {
      // With both flags, the drawable is fitted inside the box using the smaller scale. Example: a
      // 480x1000 box and a 200x100 image give scaleX 2.4 and scaleY 10, so the scale is 2.4 and
      // the result is 480x240 before padding.
      if ((this.matchWidth) && (this.matchHeight))
      {
        double imageWidth = ourDrawable.getIntrinsicWidth();
        double imageHeight = ourDrawable.getIntrinsicHeight();
        // Drawables without an intrinsic size report non-positive values. In that case the
        // original specs are measured unchanged.
        if ((imageWidth > 0.0D) && (imageHeight > 0.0D))
        {
          double scaleX = Math.abs(myWidth / imageWidth);
          double scaleY = Math.abs(myHeight / imageHeight);
          double scale = Math.min(scaleX, scaleY);
          myWidth = imageWidth * scale;
          myHeight = imageHeight * scale;
          
          // Adding 0.5 before truncating rounds the non-negative size to the nearest pixel, and
          // padding is then added back.
          int newWidth = ((int)(myWidth + 0.5D) + paddingX);
          int newHeight = ((int)(myHeight + 0.5D) + paddingY);
          
          widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(newWidth, 1073741824);
          heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(newHeight, 1073741824);
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
      }
      else if (this.matchWidth)
      {
        double imageWidth = ourDrawable.getIntrinsicWidth();
        double imageHeight = ourDrawable.getIntrinsicHeight();
        if (imageWidth > 0.0D)
        {
          // Height follows width in the image's proportion: a width of 480 with a 200x100 image
          // gives a height of 240.
          myHeight = myWidth * imageHeight / imageWidth;
          
          int newHeight = (int)(myHeight + 0.5D) + paddingY;
          
          heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(newHeight, 1073741824);
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
      }
      else if (this.matchHeight)
      {
        double imageWidth = ourDrawable.getIntrinsicWidth();
        double imageHeight = ourDrawable.getIntrinsicHeight();
        if (imageHeight > 0.0D)
        {
          // Width follows height in the image's proportion: a height of 240 with a 200x100 image
          // gives a width of 480.
          myWidth = myHeight * imageWidth / imageHeight;
          
          int newWidth = (int)(myWidth + 0.5D) + paddingX;
          
          widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(newWidth, 1073741824);
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
      }
    }
    // Reached with no drawable, with neither flag set, or after a spec was rebuilt with the
    // computed size plus padding.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
  
  private final boolean matchWidth;
  private final boolean matchHeight;
  private final int relativeToViewId;
  /**
   * These are stored as doubles but filled with getFloat, so they carry only float precision.
   */
  private final double widthRatio;
  private final double heightRatio;
}
