/*
 * Gives the pager one AyudaFragment per help page, pairing the image and the text found at the
 * same index of two parallel arrays.
 */
package com.quametia.maxxis.app.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.quametia.maxxis.app.R;

public class AyudaFragmentAdapter extends FragmentPagerAdapter {

	protected static final int[] IMAGE_CONTENT = new int[] { R.drawable.ayuda1, R.drawable.ayuda2, R.drawable.ayuda3 };
	protected static final int[] TEXT_CONTENT = new int[] { R.string.message_ayuda_1, R.string.message_ayuda_2,
			R.string.message_ayuda_3 };

	/**
	 * Three pages, counted from the image array; the text array must have at least as many
	 * entries.
	 */
	private int mCount = IMAGE_CONTENT.length;

	public AyudaFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// The modulo keeps the index inside the arrays, e.g. position 4 maps to entry 1; both
		// arrays use the image array's length.
		return AyudaFragment.newInstance(IMAGE_CONTENT[position % IMAGE_CONTENT.length],
				TEXT_CONTENT[position % IMAGE_CONTENT.length]);
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "Ayuda";
	}

}
