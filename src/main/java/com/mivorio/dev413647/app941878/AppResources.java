package com.mivorio.dev413647.app941878;

/**
 * Resource arrays used by the app's custom views
 */
final class AppResources
{
    static final class Styleable
    {
        /**
         * Indices: 0 match flags, 1 height ratio, 2 reference view, 3 width ratio
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
