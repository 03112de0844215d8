package com.zennolio.ekonomi.sabyan.el.oum;

/**
 * The app's view attributes, as the views read them.
 */
final class ViewResources {

    static final class Styleable {
        /** adjust flags, heightRatio, targetView, widthRatio: in this order, as AspectRatioImageView indexes them. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
