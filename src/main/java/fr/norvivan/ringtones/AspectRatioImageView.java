/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio, using flags and
 * ratios read once from XML attributes in the constructor. onMeasure starts from the content space
 * the measure specs offer (spec size minus padding) and may shrink it to a fraction of a named
 * ancestor's size. It then picks one of three modes: with both flags the drawable is scaled to fit
 * inside the target box, with the width flag the height is derived from the width, and with the
 * height flag the width is derived from the height. Each computed dimension is forced to EXACTLY.
 * With no drawable, no flag, or a non-positive intrinsic size, ImageView measures as usual.
 */
package fr.norvivan.ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable, optionally bounded
 * by a fraction of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 1 of drivenBy: the height is computed from the width.
     */
    private final boolean widthDriven;

    /**
     * Set from bit 2 of drivenBy: the width is computed from the height; with drivenBy 3 both
     * flags are set and the drawable is fitted inside both target dimensions.
     */
    private final boolean heightDriven;
    
    /**
     * NO_ID means no ancestor id was given, and the ancestor bound is then skipped.
     */
    private final int ratioParentId;
    
    /**
     * Fraction of the ancestor's width that bounds the content width, default 1; the ancestor
     * bound runs only when this or heightRatio differs from 1.
     */
    private final double widthRatio;
    
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute and 0 as the default style resource,
        // so attributes missing from XML fall back to the defaults given in the reads below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // bit 1: height follows width, bit 2: width follows height
        widthDriven = ((a.getInt(R.styleable.AspectRatioImageView_drivenBy, 0) & 1) == 1);

        heightDriven = ((a.getInt(R.styleable.AspectRatioImageView_drivenBy, 0) & 2) == 2);
        
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        
        // The TypedArray must not be read after recycle, so every value is copied into a final
        // field first.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingX = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingY = this.getPaddingTop() + this.getPaddingBottom();

        // The spec size is used whatever the mode; if padding is larger than the spec size, the
        // target goes negative.
        double targetWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double targetHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - paddingY;
        
        // determine target width/height from parent view if specified
        
        if (ratioParentId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
            ViewParent parentObj = this.getParent();
            View parentView;
            while (parentObj instanceof View) {
                parentView = (View) parentObj;
                if (parentView.getId() == ratioParentId) {
                    ViewGroup.LayoutParams parentLp = parentView.getLayoutParams();
                    if (parentLp != null) {
                        // A fixed layout width is positive, while MATCH_PARENT (-1) and
                        // WRAP_CONTENT (-2) are negative and fall back to the measured width,
                        // which during this pass may still hold an earlier measurement, or 0 the
                        // first time.
                        double refW = parentLp.width > 0 ? 
                                (double) parentLp.width : (double) parentView.getMeasuredWidth();
                        double refH = parentLp.height > 0 ? 
                                (double) parentLp.height : (double) parentView.getMeasuredHeight();
                        
                        // Example: ancestor 1000 px wide, widthRatio 0.5, paddingX 20 gives rw
                        // 480; a target of 600 shrinks to 480, while a target of 300 is kept. A
                        // non-positive rw, such as from an unmeasured ancestor, is ignored.
                        double rw = refW * widthRatio - paddingX;
                        double rh = refH * heightRatio - paddingY;
                        
                        if (rw > 0 && targetWidth > rw) {
                            targetWidth = rw;
                        }
                        
                        if (rh > 0 && targetHeight > rh) {
                            targetHeight = rh;
                        }
                    }
                    
                    // Only the nearest ancestor with the id is used; if none matches, the loop
                    // ends once getParent no longer returns a View and the targets stay unchanged.
                    break;
                }
                
                parentObj = parentView.getParent();
            }
        }

        final Drawable d = this.getDrawable();
        if (d != null) {
            if (widthDriven && heightDriven) {
                double drawableWidth = (double) d.getIntrinsicWidth(), drawableHeight = (double) d.getIntrinsicHeight();
                if (drawableWidth > 0 && drawableHeight > 0) { 
                    // The smaller scale keeps both sides inside the target. Example: target
                    // 300x300 and drawable 200x100 give min(1.5, 3) = 1.5, so the content is
                    // 300x150. abs keeps the scale non-negative when a target is negative.
                    double ratio = Math.min(
                            Math.abs(targetWidth / drawableWidth),
                            Math.abs(targetHeight / drawableHeight));
    
                     // Adding 0.5 before the int cast rounds the non-negative product to the
                     // nearest pixel.
                     heightSize = (int) (ratio * drawableHeight + 0.5) + paddingY;
                     widthSize = (int) (ratio * drawableWidth + 0.5) + paddingX;
                     
                     // Both specs are replaced, so the parent's original limits are not applied
                     // again to the computed size.
                     widthMode = MeasureSpec.EXACTLY;
                     heightMode = MeasureSpec.EXACTLY;
                     
                     super.onMeasure(
                             MeasureSpec.makeMeasureSpec(widthSize, widthMode),
                             MeasureSpec.makeMeasureSpec(heightSize, heightMode));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthDriven) {
                double drawableWidth = (double) d.getIntrinsicWidth(), drawableHeight = (double) d.getIntrinsicHeight();

                if (drawableWidth > 0) {
                    // Example: targetWidth 300 and drawable 200x100 give 300*100/200 = 150, plus
                    // paddingY; the width spec is passed through unchanged.
                    heightSize = (int) (targetWidth * drawableHeight / drawableWidth + 0.5) + paddingY;
    
                    heightMode = MeasureSpec.EXACTLY;
                    
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, heightMode));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightDriven) {
                double drawableWidth = (double) d.getIntrinsicWidth(), drawableHeight = (double) d.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    // Example: targetHeight 150 and drawable 200x100 give 150*200/100 = 300, plus
                    // paddingX; the height spec is passed through unchanged.
                    widthSize = (int) (targetHeight * drawableWidth / drawableHeight + 0.5) + paddingX;
    
                    widthMode = MeasureSpec.EXACTLY;
                    
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // drivenBy 0 sets neither flag.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
