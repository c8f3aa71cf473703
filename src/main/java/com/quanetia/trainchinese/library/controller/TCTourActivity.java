/*
 * Runs a swipeable tour of seven full-screen images through a ViewPager whose adapter inflates one
 * ImageView per page from the PAGES table. A page-change listener hides the tour tip on the last
 * page, and tapping the last page's image closes the activity with a fade. onAttachedToWindow
 * switches the window to a 32-bit RGBA pixel format.
 */
package com.quanetia.trainchinese.library.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quanetia.trainchinese.library.R;

public class TCTourActivity extends Activity {

	/**
	 * Drawables shown in order; the array length sets the page count and which page counts as
	 * last.
	 */
	private static final int[] PAGES = new int[] { R.drawable.tour_1, R.drawable.tour_2, R.drawable.tour_3, R.drawable.tour_4, R.drawable.tour_5, R.drawable.tour_6, R.drawable.tour_7 };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.tour_activity);
		
		final LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewPager pager = (ViewPager)this.findViewById(R.id.tour_pager);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				TCTourActivity.this.findViewById(R.id.tour_tip).setVisibility((position == PAGES.length - 1)?View.INVISIBLE:View.VISIBLE);
			}
		});
		pager.setAdapter(new PagerAdapter() {
			
			@Override
			public int getCount() {
				return PAGES.length;
			}
			
			@Override
			public Object instantiateItem(View collection, int position) {
				// Inflated without a parent and added at index 0; destroyItem removes this same
				// view, and isViewFromObject matches by identity because the view itself is the
				// page key.
				ImageView view = (ImageView)inflater.inflate(R.layout.tour_page, null);
				view.setImageResource(PAGES[position]);
				((ViewPager)collection).addView(view, 0);
				// Only the last page closes the tour when tapped.
				if (position == PAGES.length - 1) {
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TCTourActivity.this.finish();
							TCTourActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						}
					});
				}
				return view;
			}
			
			@Override
			public void destroyItem(ViewGroup collection, int position, Object object) {
				((ViewPager)collection).removeView((View)object);
			}
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return (view == object);
			}
			
		});
		
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = this.getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}
	
}
