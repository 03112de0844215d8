/*
 * Sizes an ImageView from its drawable's aspect ratio, within the space the parent offers and
 * optionally capped by a scaled size of a chosen ancestor. The constructor reads the XML
 * attributes once into final fields. onMeasure first removes padding from the available width and
 * height, then applies the ancestor cap. It then replaces one or both measure specs with EXACTLY
 * specs derived from the drawable before handing them to ImageView.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view with optional aspect ratio, size scaling, and constraints
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final double heightRatio;
    private final int targetViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load styled attributes set in XML
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle,
                0);
        // The adjust attribute is a bit set: bit 1 enables adjustWidth and bit 2 enables
        // adjustHeight. So 3 enables both, and 0, the default, leaves measuring to ImageView.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // View.NO_ID means no target ancestor, and the ancestor constraint is skipped.
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
        // Both ratios default to 1. With both at 1, the ancestor cap is not applied even when a
        // target view is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthSpecInt, int heightSpecInt) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Padding is removed here and added back when the new specs are built, so the scaling
        // below works on the content area only.
        double maxWidth = MeasureSpec.getSize(widthSpecInt) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightSpecInt) - verticalPadding;

        // Constrain the max image size to the scaled size of the target ancestor view
        if (targetViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent p = getParent();
            // Walks up the parent chain and stops at the first view whose id matches. If none
            // matches, the limits stay as the specs gave them.
            while (p instanceof View) {
                View v = (View) p;
                if (v.getId() == targetViewId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        double pWidth = 0;
                        double pHeight = 0;

                        // A positive layout width is an explicit pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead.
                        if (lp.width > 0) {
                            pWidth = lp.width;
                        } else {
                            pWidth = v.getMeasuredWidth();
                        }

                        if (lp.height > 0) {
                            pHeight = lp.height;
                        } else {
                            pHeight = v.getMeasuredHeight();
                        }

                        // Example: an ancestor 400 px wide with widthRatio 0.5 and 20 px of
                        // padding gives 180. A spec width of 300 is lowered to 180, while a
                        // smaller one is kept.
                        pWidth = (pWidth * widthRatio) - horizontalPadding;
                        pHeight = (pHeight * heightRatio) - verticalPadding;

                        if (pWidth > 0 && maxWidth > pWidth) {
                            maxWidth = pWidth;
                        }

                        if (pHeight > 0 && maxHeight > pHeight) {
                            maxHeight = pHeight;
                        }
                    }

                    break;
                } else {
                    p = v.getParent();
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                // Scale the drawable uniformly so that it fits within the max width and height
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();

                if (dw > 0 && dh > 0) {
                    // Taking the smaller scale factor makes the image fit both limits. Example: a
                    // 200x100 drawable with limits 180x300 gives s = min(0.9, 3) = 0.9, so 180x90.
                    // A drawable without a positive intrinsic size skips this and keeps the
                    // original specs.
                    double s = Math.min(Math.abs(maxWidth / dw), Math.abs(maxHeight / dh));

                    dw *= s;
                    dh *= s;

                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    dw += .5;
                    dh += .5;

                    widthSpecInt = MeasureSpec.makeMeasureSpec((int) dw + horizontalPadding, MeasureSpec.EXACTLY);
                    heightSpecInt = MeasureSpec.makeMeasureSpec((int) dh + verticalPadding, MeasureSpec.EXACTLY);
                }
            } else if (adjustWidth) {
                // Derive the height from the max width and the drawable's aspect ratio
                double dw = d.getIntrinsicWidth();

                if (dw > 0) {
                    // Example: maxWidth 180 and a 200x100 drawable give a height of 90. The width
                    // spec is left as passed in.
                    double dh = maxWidth * d.getIntrinsicHeight() / dw;

                    dh += .5;

                    heightSpecInt = MeasureSpec.makeMeasureSpec((int) dh + verticalPadding, MeasureSpec.EXACTLY);
                }
            } else if (adjustHeight) {
                // Derive the width from the max height and the drawable's aspect ratio
                double dh = d.getIntrinsicHeight();

                if (dh > 0) {
                    // The width is derived from maxHeight in the same way, and the height spec is
                    // left as passed in.
                    double dw = maxHeight * d.getIntrinsicWidth() / dh;

                    dw += .5;

                    widthSpecInt = MeasureSpec.makeMeasureSpec((int) dw + horizontalPadding, MeasureSpec.EXACTLY);
                }
            }
        }

        super.onMeasure(widthSpecInt, heightSpecInt);
    }
}
