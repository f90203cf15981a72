/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor copies a two-bit
 * mode mask, an optional ancestor id and two scale ratios from styled attributes into final
 * fields. onMeasure may first shrink the usable space to a scaled size of that ancestor. It then
 * derives height from width, width from height, or fits both, and passes EXACTLY specs for the
 * derived sides to ImageView.
 */
package com.mivorio.dev804224.app927803;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean widthFromHeight;
    /**
     * Bit 0x01 of the mode mask, while bit 0x02 sets widthFromHeight; with both bits set (mask 3)
     * the image is fitted inside both bounds.
     */
    private final boolean heightFromWidth;
    /**
     * Holds -1 when the attribute is absent, which turns the ancestor lookup off.
     */
    private final int parentViewId;
    /**
     * Multipliers for the ancestor's width and height, both defaulting to 1; the ancestor is
     * consulted only when at least one of them differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    private static final int WIDTH_FROM_HEIGHT = 0x02;
    private static final int HEIGHT_FROM_WIDTH = 0x01;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by their index in the styleable array: 0 is the mode mask, 1 the
        // height ratio, 2 the ancestor id and 3 the width ratio. The array is recycled only after
        // every value has been copied into a field.
        TypedArray attributes = context.obtainStyledAttributes(attrs, AttrResources.styleable.AspectRatioImageView, defStyle, 0);
        final int maskHandle = attributes.getInt(0, 0);
        heightFromWidth = (maskHandle & HEIGHT_FROM_WIDTH) == HEIGHT_FROM_WIDTH;
        widthFromHeight = (maskHandle & WIDTH_FROM_HEIGHT) == WIDTH_FROM_HEIGHT;
        parentViewId = attributes.getResourceId(2, -1);
        widthRatio = attributes.getFloat(3, 1f);
        heightRatio = attributes.getFloat(1, 1f);
        attributes.recycle();

    }

    /**
     * Each derived case returns right after super.onMeasure, so the final calls run only when
     * nothing could be derived.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();

        double allowedWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double allowedHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        // See if one of the parent ViewGroups has dimensions that need to be considered

        if (parentViewId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
            // Walks up the parent chain and uses only the first ancestor whose id matches; the
            // break ends the walk there.
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getId() == parentViewId) {

                    double pWidth = 0d;
                    double pHeight = 0d;
                    final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout size (greater than 0) wins, while MATCH_PARENT,
                        // WRAP_CONTENT and 0 fall back to the ancestor's last measured size.
                        // Example: width 400, widthRatio 0.5 and horizontal padding 20 give pWidth
                        // 180.
                        if (layoutParams.width > 0) {
                            pWidth = (layoutParams.width * widthRatio) - paddingH;
                        } else {
                            pWidth = (parent.getMeasuredWidth() * widthRatio) - paddingH;
                        }
                        if (layoutParams.height > 0) {
                            pHeight = (layoutParams.height * heightRatio) - paddingV;
                        } else {
                            pHeight = (parent.getMeasuredHeight() * heightRatio) - paddingV;
                        }
                    }

                    // The ancestor can only shrink the allowed size, and a non-positive result,
                    // such as from an unmeasured ancestor, is ignored.
                    if (pWidth > 0 && allowedWidth > pWidth) {
                        allowedWidth = pWidth;
                    }
                    if (pHeight > 0 && allowedHeight > pHeight) {
                        allowedHeight = pHeight;
                    }

                    break;
                }
                parent = (View) parent.getParent();
            }
        }

        int finalWidth = -1;
        int finalHeight = -1;

        Drawable d = getDrawable();

        if (d != null) {
            // Fit mode scales by the smaller of the two available-to-intrinsic ratios. Example:
            // allowed 300x400 and intrinsic 100x200 give ratios 3 and 2, so the scale is 2 and the
            // content is 200x400 before padding. Adding 0.5 before the int cast rounds to the
            // nearest pixel.
            if (heightFromWidth && widthFromHeight) {

                final double iWidth = d.getIntrinsicWidth();
                final double iHeight = d.getIntrinsicHeight();
                if (iWidth > 0 && iHeight > 0) {

                    double availWidthRatio = Math.abs(allowedWidth / iWidth);
                    double availHeightRatio = Math.abs(allowedHeight / iHeight);

                    double hwRatio = Math.min(availWidthRatio, availHeightRatio);

                    int scaledWidth = (int) ((iWidth * hwRatio) + 0.5);
                    int scaledHeight = (int) ((iHeight * hwRatio) + 0.5);

                    finalWidth = scaledWidth + paddingH;
                    finalHeight = scaledHeight + paddingV;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                    return;
                }

            } else {
                // Example: an allowed width of 300 and an intrinsic size of 100x50 give a height
                // of 150 plus vertical padding; the incoming width spec is passed on unchanged.
                if (heightFromWidth) {
                    final double iWidth = d.getIntrinsicWidth();
                    if (iWidth > 0) {
                        double ratio = (allowedWidth * d.getIntrinsicHeight()) / iWidth;
                        finalHeight = ((int) (ratio + 0.5)) + paddingV;
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                        return;
                    }

                } else {
                    if (widthFromHeight) {
                        final double iHeight = d.getIntrinsicHeight();
                        if (iHeight > 0) {
                            double ratio = (allowedHeight * d.getIntrinsicWidth()) / iHeight;
                            finalWidth = ((int) (ratio + 0.5)) + paddingH;
                            super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                            return;
                        }

                    }
                }
            }
            // Reached when no mode bit is set or an intrinsic size is not positive; drawables
            // without an intrinsic size report -1.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

}
