package com.evtedor.tamilsongs;

// Resource ids used by views that are not referenced through R
public class ResourceIds {

    public static class Styleable {
        /**
         * In index order: aspectFit (flags: fitWidth 1, fitHeight 2), heightRatio, parentView,
         * widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
