/*
 * A PagerAdapter that shows one inflated GridLayout page per Drawable in the list, and after each
 * pager update sets a page-indicator image to match the selected page. instantiateItem inflates a
 * page, adds it to the pager, sets its picture and registers the shared listener. That listener
 * records the selected page, and finishUpdate reads it to choose the indicator drawable. Only
 * pages 0 to 2 have an indicator image.
 */
package de.dordatia.homecharger.ui.util;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.dordatia.homecharger.R;

import java.util.List;

public class StartscreenViewPagerAdapter extends PagerAdapter {
	private final static String TAG = StartscreenViewPagerAdapter.class.getSimpleName();
	/**
	 * Stored without copying; getCount and instantiateItem read this list directly.
	 */
	private List<Drawable> wallboxPicturesList;
	private LayoutInflater inflater;
	private MyOnPageChangeListener pageChangeListener;

	public StartscreenViewPagerAdapter(LayoutInflater _inflater, List<Drawable> _images) {
		this.wallboxPicturesList = _images;
		this.inflater = _inflater;
		// One listener is shared by all pages; currentPage starts at 0, so the first update shows
		// the first indicator.
		this.pageChangeListener = new MyOnPageChangeListener();
	}

	@Override
	public Object instantiateItem(View container, final int position) {

		Drawable pic = wallboxPicturesList.get(position);

		// Inflated with no parent so it can be added to the pager by hand. The returned view
		// itself is the page object that isViewFromObject compares by identity.
		GridLayout gridLayout = (GridLayout) inflater.inflate(R.layout.view_startscreen_wallboxpics_gridlayout, null);
		ImageView picture = (ImageView) gridLayout.findViewById(R.id.startscreen_iv_wallboxpic_gridlayout);

		((ViewPager) container).addView(gridLayout);

		picture.setImageDrawable(pic);

		((ViewPager) container).setOnPageChangeListener(pageChangeListener);

		return gridLayout;
	}

	@Override
	public void destroyItem(View container, int position, Object view) {
		((ViewPager) container).removeView((View) view);
	}

	@Override
	public int getCount() {
		return wallboxPicturesList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {

		// The indicator is found three parents above the pager, so this lookup depends on that
		// exact layout nesting.
		ImageView dot_indicator = (ImageView) ((ViewGroup) container.getParent().getParent().getParent()).findViewById(R.id.startscreen_iv_page_indicator);

		Drawable dot = null;
		int page = pageChangeListener.getCurrentPage();

		// Any page other than 0 to 2 leaves dot null, which clears the indicator image.
		switch (page) {
		case 0:
			dot = container.getResources().getDrawable(R.drawable.indicator_element1_active);
			break;
		case 1:
			dot = container.getResources().getDrawable(R.drawable.indicator_element2_active);
			break;
		case 2:
			dot = container.getResources().getDrawable(R.drawable.indicator_element3_active);
			break;
		}

		dot_indicator.setImageDrawable(dot);

		super.finishUpdate(container);
	}

	public class MyOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		private int currentPage;

		@Override
		public void onPageSelected(int pos) {
			// Updated on selection; finishUpdate reads it afterwards.
			currentPage = pos;
		}

		public final int getCurrentPage() {
			return currentPage;
		}

	}

}
