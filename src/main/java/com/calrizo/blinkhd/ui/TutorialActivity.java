/*
 * Shows a swipeable tutorial of six images in a ViewPager, with one inflated page per image
 * carrying a "Page n of m" label. Moving to the last image changes the button text from Skip to
 * OK. Pressing that button or Back both go through finishTutorial, which stores false under the
 * show-tutorial key in the app config and closes the activity.
 */
package com.calrizo.blinkhd.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbebex.HubbleApplication;
import com.jalbebex.SecureConfig;
import com.jalbebex.firmware.R;
import com.squareup.picasso.Picasso;

public class TutorialActivity extends ActionBarActivity {
	private Button btnSkip;
	/**
	 * Shared app configuration, where the show-tutorial flag is written on exit.
	 */
	private SecureConfig settings = HubbleApplication.AppConfig;

	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        
        btnSkip = (Button) findViewById(R.id.tutorial_btn_skip);
        btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishTutorial();
			}
		});
        
        ViewPager mViewPager = (ViewPager) findViewById(R.id.tutorial_pager);
        // The order of this array sets the page order, and its length sets both the page count and
        // the total shown on each page label.
        final PagerAdapter mPagerAdapter = new TutorialPagerAdapter(getApplicationContext(), new int[]{R.drawable.tutorial_1, R.drawable.tutorial_2, R.drawable.tutorial_3, R.drawable.tutorial_4, R.drawable.tutorial_5, R.drawable.tutorial_6});
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Positions start at zero, so with six images only position 5 gives 5 + 1 == 6 and
				// shows OK, while positions 0 to 4 show Skip.
				if((position+1) == mPagerAdapter.getCount()) {
					btnSkip.setText(getString(R.string.ok));
				} else {
					btnSkip.setText(getString(R.string.skip));
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Not needed
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Not needed
			}
		});
    }
	
	/**
	 * Disables show tutorial and closes the activity
	 */
	private void finishTutorial() {
		this.settings.putBoolean("com.jalbebex_should_show_tutorial", false);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back does not simply close the activity; it also clears the flag, so leaving either way
		// counts as finishing the tutorial.
		finishTutorial();
	}
	
	private class TutorialPagerAdapter extends PagerAdapter {

		private int[] mImageResources;
		private Context mContext;
		private LayoutInflater mInflater;
		
		public TutorialPagerAdapter(Context context, int[] resources) {
			this.mImageResources = resources;
			this.mContext = context;
		} 
		
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false because the page is added to the container explicitly below.
			View pageView = mInflater.inflate(R.layout.activity_tutorial_pageritem, container, false);
			
			TextView mTVPageNumber = (TextView) pageView.findViewById(R.id.tutorial_pager_textview_pagenumber);
			mTVPageNumber.setText(String.format("Page %d of %d", position + 1, mImageResources.length));
			
			ImageView mTutorialImage = (ImageView) pageView.findViewById(R.id.tutorial_pager_item_image);
			Picasso.with(getApplicationContext()).load(mImageResources[position]).fit().centerInside().into(mTutorialImage);
	        // ViewPager expects instantiateItem to add the view itself, and the same view is
	        // returned as the page key.
	        container.addView(pageView);
	        return pageView;
		}
		
		
		
		@Override
		public int getCount() {
			return mImageResources.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// This works because instantiateItem returns the page view itself as its key object.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Assumes the page layout's root is a RelativeLayout; any other root type would make
			// this cast throw.
			container.removeView((RelativeLayout) object);
		}

	}
}
