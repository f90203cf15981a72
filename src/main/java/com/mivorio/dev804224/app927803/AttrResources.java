package com.mivorio.dev804224.app927803;

/**
 * Styleable attributes of the app's own views (res/values/attrs.xml).
 */
public final class AttrResources {
    private AttrResources() {
    }

    public static final class styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
