/*
 * A ViewPager that, under an AT_MOST height, measures its first child within the height it would
 * otherwise take and then fixes its own height to that child's height. Under other height modes
 * the normal ViewPager measurement stands.
 */
package de.dordatia.homecharger.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import de.dordatia.homecharger.utils.DeviceInformation;

public class WrapContentHeightViewPager extends ViewPager {
	private final static String TAG = WrapContentHeightViewPager.class.getSimpleName();

	public WrapContentHeightViewPager(Context context) {
		super(context);
	}

	public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// wrap the height to the height of the first child

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// AT_MOST is what a bounded parent passes for wrap_content.
		boolean wrapHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST;

		if (wrapHeight) {
			int width = getMeasuredWidth();
			// The first pass's height is used as the ceiling for the child's measurement.
			int child_height = getMeasuredHeight();

			// workaround for viewpager in wrap_content in bb z10 screens
			if (DeviceInformation.isBlackBerryZ10Device()) {
				// Adds 50 px of headroom before the child is measured on that device.
				child_height += 50;
			}

			int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

			// With no children, the height stays at the first pass's result plus any headroom.
			if (getChildCount() > 0) {
				View child = getChildAt(0);
				// The exact width makes the child measure at the pager's own width.
				child.measure(widthSpec, MeasureSpec.makeMeasureSpec(child_height, MeasureSpec.AT_MOST));
				child_height = child.getMeasuredHeight();
			}

			// The second pass locks the pager to the chosen height.
			super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(child_height, MeasureSpec.EXACTLY));
		}
	}

}
