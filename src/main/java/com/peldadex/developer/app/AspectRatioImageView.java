package com.peldadex.developer.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio, optionally bounded by a fraction of
 * a named ancestor view.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;

	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// attribute 0 holds the adjustment flags: bit 1 adjusts width, bit 2 adjusts height
		adjustWidth = (a.getInt(0, 0) & 1) == 1;
		adjustHeight = (a.getInt(0, 0) & 2) == 2;

		// attribute 2 is the reference view, 3 the width ratio, 1 the height ratio
		referenceViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		//if both height and widths are explicitly set then their respective MeasureSpecs will be EXACTLY the value set in the layout params and will thus dominate
		//similarly if both height and width are wrap content then the measure specs will contain the maximum allowed by the parent so we should adjust as necessary

		View parent = null;

		// Ratios of exactly 1.0 skip the ancestor search, so a reference view alone has no effect.
		if(referenceViewId != View.NO_ID && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			parent = (View) getParent();

			while (parent != null) {
				if (parent.getId() == referenceViewId) {
					//check if the layout has a defined width
					ViewGroup.LayoutParams parms = parent.getLayoutParams();
					if (parms != null) {
						// A positive layout width is a fixed size; otherwise the reference view's
						// measured width is used, which may still be zero if it has not been
						// measured yet.
						double maxW = parms.width > 0 ? parms.width : parent.getMeasuredWidth();
						maxW *= widthRatio;
						maxW -= hPadding;

						double maxH = parms.height > 0 ? parms.height : parent.getMeasuredHeight();
						maxH *= heightRatio;
						maxH -= vPadding;

						// The reference view only narrows the bound from the measure spec; a
						// non-positive result from the ratio and padding is ignored.
						if(maxW > 0 && maxWidth > maxW)
							maxWidth = maxW;

						if(maxH > 0 && maxHeight > maxH)
							maxHeight = maxH;

					}
					// Only the nearest ancestor with the matching id is used; if none matches, the
					// measure spec bounds stay.
					break;
				} else {
					// The window's root has a parent that is no View, where the walk ends.
					parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
				}

			}

		}

		Drawable drawable = this.getDrawable();
		if (drawable != null) {
			// A drawable whose intrinsic size is unknown reports -1, so the guards below fall back
			// to the plain measure.
			if (adjustWidth && adjustHeight) //adjust both
			{
				double width = drawable.getIntrinsicWidth();
				double height = drawable.getIntrinsicHeight();

				if (width > 0 && height > 0) {

					// Scaling by the smaller factor fits the drawable inside both bounds, e.g.
					// 100x50 into 300x300 gives scale 3 and 300x150 plus padding.
					double wGrow = Math.abs(maxWidth / width);
					double hGrow = Math.abs(maxHeight / height);
					double scale = Math.min(wGrow, hGrow);

					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) ((width * scale) + 0.5) + hPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) ((height * scale) + 0.5) + vPadding, MeasureSpec.EXACTLY)
					);

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (adjustWidth) //keep the width, derive the height
			{
				double width = drawable.getIntrinsicWidth();
				if (width > 0) {
					double height = drawable.getIntrinsicHeight();
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) ((maxWidth * height / width) + 0.5) + vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (adjustHeight) { //keep the height, derive the width

				double height = drawable.getIntrinsicHeight();

				if (height > 0) {
					double width = drawable.getIntrinsicWidth();
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) ((maxHeight * width / height) + 0.5) + hPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}


}
