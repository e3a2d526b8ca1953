/*
 * ImageView that sizes itself from its drawable's aspect ratio. The constructor reads XML
 * attributes: aspectFit bit flags (1 fits width, 2 fits height), an optional ancestor view id, and
 * width and height ratios. onMeasure takes the spec sizes minus padding as the space for content.
 * If an ancestor and a non-1 ratio are given, it caps that space at a fraction of the ancestor's
 * size. It then forces an EXACTLY spec on the fitted axis or axes from the drawable's intrinsic
 * size. With no drawable, no flags or no usable intrinsic size, it measures as a plain ImageView.
 */
package com.evtedor.tamilsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

// ImageView that sizes itself to the aspect ratio of its drawable

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    // PUBLIC METHODS

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectFit value 3 sets both bits, which scales the image to fit inside both dimensions.
        int flags = a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0);
        fitWidth = (flags & 1) == 1;
        fitHeight = (flags & 2) == 2;
        // View.NO_ID means no ancestor limits the size.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
        // Ratios default to 1; while both stay 1, the ancestor cap is skipped even if an id is
        // set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // The TypedArray must be recycled once the values are read.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding;
        int verticalPadding;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        horizontalPadding = getPaddingLeft() + getPaddingRight();
        verticalPadding = getPaddingTop() + getPaddingBottom();
        // The spec size is used whatever the spec mode, minus padding on that axis.
        double measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if (parentViewId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
            // Walks up the parents until the first one with the matching id, then breaks; with no
            // match, the sizes stay uncapped.
            for (View parentView = (View)getParent(); parentView != null; parentView = (View)parentView.getParent()) {
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        int parentWidth;
                        int parentHeight;
                        // Only a fixed positive layout size is used directly; MATCH_PARENT (-1)
                        // and WRAP_CONTENT (-2) fall back to the measured size, which comes from
                        // the ancestor's last measure pass.
                        if (params.width > 0) {
                            parentWidth = params.width;
                        }
                        else {
                            parentWidth = parentView.getMeasuredWidth();
                        }
                        // Example: ancestor width 400, widthRatio 0.5, 20 px of horizontal padding
                        // gives a cap of 180.
                        double parentMeasuredWidth = parentWidth * widthRatio - horizontalPadding;
                        if (params.height > 0) {
                            parentHeight = params.height;
                        }
                        else {
                            parentHeight = parentView.getMeasuredHeight();
                        }
                        double parentMeasuredHeight = parentHeight * heightRatio - verticalPadding;
                        // The cap can only shrink the space, and a cap of zero or less is ignored.
                        if (parentMeasuredWidth > 0 && measuredWidth > parentMeasuredWidth) {
                            measuredWidth = parentMeasuredWidth;
                        }
                        if (parentMeasuredHeight > 0 && measuredHeight > parentMeasuredHeight) {
                            measuredHeight = parentMeasuredHeight;
                        }
                    }
                    break;
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (fitWidth && fitHeight) {
                double imageWidth = drawable.getIntrinsicWidth();
                double imageHeight = drawable.getIntrinsicHeight();
                if (imageWidth > 0 && imageHeight > 0) {
                    // The smaller scale keeps the whole image inside. Example: 300x300 space with
                    // a 200x100 image gives scales 1.5 and 3, so 1.5 is used, for 300x150 plus
                    // padding.
                    double scale = Math.min(Math.abs(measuredWidth / imageWidth), Math.abs(measuredHeight / imageHeight));
                    // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
                    int newWidth = (int)(0.5 + imageWidth * scale) + horizontalPadding;
                    int newHeight = (int)(0.5 + imageHeight * scale) + verticalPadding;
                    // EXACTLY specs make ImageView take exactly these sizes.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                }
                else {
                    // Drawables with no intrinsic size report -1, so no ratio can be formed.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitWidth) {
                double imageWidth = drawable.getIntrinsicWidth();
                double imageHeight = drawable.getIntrinsicHeight();
                if (imageWidth > 0) {
                    // Height follows the width ratio: 300 wide with a 200x100 image gives 150 plus
                    // vertical padding. The width spec passes through unchanged.
                    int newHeight = (int)(0.5 + measuredWidth * imageHeight / imageWidth) + verticalPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitHeight) {
                double imageWidth = drawable.getIntrinsicWidth();
                double imageHeight = drawable.getIntrinsicHeight();
                if (imageHeight > 0) {
                    // Mirrors the fitWidth case: width is derived from the height, and the height
                    // spec passes through.
                    int newWidth = (int)(0.5 + measuredHeight * imageWidth / imageHeight) + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // No fit flag is set, so the view measures exactly like an ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
