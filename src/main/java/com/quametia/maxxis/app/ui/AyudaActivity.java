/*
 * Shows the help screen: a ViewPager fed by AyudaFragmentAdapter, with the CirclePageIndicator
 * tied to it so the filled circle follows the selected page.
 */
package com.quametia.maxxis.app.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.quametia.maxxis.app.R;

/**
 * Help pages from AyudaFragmentAdapter, with a page indicator under them.
 */
public class AyudaActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ayuda);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new AyudaFragmentAdapter(getSupportFragmentManager()));

		PageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		// setViewPager makes the indicator the pager's page listener.
		indicator.setViewPager(pager);
	}
}
