/*
 * Shows one help page: a square image above centered text, both given as resource ids. newInstance
 * stores the ids in fields, onSaveInstanceState writes them to the bundle, and onCreate reads them
 * back when both keys are present, so a restored fragment keeps its page. onCreateView builds the
 * whole layout in code each time it is called.
 */
package com.quametia.maxxis.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quametia.maxxis.app.R;
import com.squareup.picasso.Picasso;

public class AyudaFragment extends Fragment {

	private static final String KEY_IMAGE = "image";
	private static final String KEY_TEXT = "text";

	/**
	 * Drawable resource id that Picasso loads in onCreateView; mText is the matching string
	 * resource id.
	 */
	private int mImage;
	private int mText;

	public static AyudaFragment newInstance(int image, int text) {
		AyudaFragment fragment = new AyudaFragment();
		fragment.mImage = image;
		fragment.mText = text;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both keys must be present; if either is missing, the fields keep the values set by
		// newInstance.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_IMAGE)
				&& savedInstanceState.containsKey(KEY_TEXT)) {
			mImage = savedInstanceState.getInt(KEY_IMAGE);
			mText = savedInstanceState.getInt(KEY_TEXT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The image side is two thirds of the screen width, e.g. 1080 px gives 720 px, used for
		// both width and height of the square image below.
		int width = Math.round(metrics.widthPixels / 1.5f);
		int pad = getResources().getDimensionPixelSize(R.dimen.item_horizontal_margin);

		ImageView image = new ImageView(getActivity());
		TextView text = new TextView(getActivity());

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.addView(image);
		layout.addView(text);
		image.setLayoutParams(new LinearLayout.LayoutParams(width, width));
		text.setGravity(Gravity.CENTER);
		text.setPadding(pad, pad, pad, pad);
		text.setTextAppearance(getActivity(), R.style.TextView_Medium_White);
		text.setText(mText);

		// fit() needs the view's measured size, which the fixed width-by-width params guarantee.
		Picasso.with(getActivity()).load(mImage).fit().centerCrop().into(image);

		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_IMAGE, mImage);
		outState.putInt(KEY_TEXT, mText);
	}

}
