/*
 * Measures AspectRatioImageView inside a bare activity, with its adjust, widthRatio and targetView
 * attributes built in code. Every view holds a 100 by 50 drawable, so each expected size keeps
 * that 2:1 shape. The tests check the size the view takes under AT_MOST and EXACTLY specs, first
 * on its own and then under an ancestor that the target attribute names.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * widthRatio and targetView are added only when asked for; the target is always the recycler
     * id, which the second test gives to the ancestor.
     */
    private AspectRatioImageView view(String adjust, String widthRatio, boolean target) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            b.addAttribute(R.attr.widthRatio, widthRatio);
        }
        if (target) {
            b.addAttribute(R.attr.targetView, "@id/recycler");
        }
        AttributeSet attrs = b.build();
        AspectRatioImageView v = new AspectRatioImageView(activity, attrs);
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(100);
        d.setIntrinsicHeight(50);
        v.setImageDrawable(d);
        return v;
    }

    private static int at(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void scalesTheDrawableToItsAspectRatio() {
        AspectRatioImageView both = view("width|height", null, false);
        // Both sides may adjust: the 300 width bound is used in full, and 300 / 2 gives a height
        // of 150, within the 300 bound.
        both.measure(at(300), at(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = view("width", null, false);
        width.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), at(500));
        assertEquals(200, width.getMeasuredWidth());
        assertEquals(100, width.getMeasuredHeight());
    }

    @Test
    public void aTargetAncestorShrinksTheMaximum() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // Under the 400-pixel ancestor with ratio 0.5, the width stops at 200 though the spec
        // allows 1000, and the 2:1 drawable gives the 100 height.
        AspectRatioImageView v = view("width|height", "0.5", true);
        ancestor.addView(v);
        v.measure(at(1000), at(1000));
        assertEquals(200, v.getMeasuredWidth());
        assertEquals(100, v.getMeasuredHeight());
    }
}
