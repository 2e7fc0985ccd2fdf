/*
 * Full-screen photo gallery. The Intent extra "fotos" is a list of strings that ImageUrl turns
 * into large-image URLs, and "current" is the start index (default 0). The pager adapter builds
 * one zoomable PhotoView per entry and loads it with Picasso. An underline indicator follows the
 * same pager, and both start on the "current" page.
 */
package es.caltafen.android.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bugsense.trace.BugSenseHandler;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.UnderlinePageIndicator;

import es.caltafen.android.R;
import es.caltafen.android.repository.ImageUrl;
import es.caltafen.android.widgets.HackyViewPager;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class FotoViewerActivity extends Activity {
	
	private HackyViewPager mPager;
	
	private class SamplePagerAdapter extends PagerAdapter {

		private List<String> mFotos;
		private Picasso mPicasso;
		private ImageUrl mImageUrl;
        private Context mContext;

        public SamplePagerAdapter(Context context, List<String> fotos) {
        	mContext = context;
        	mImageUrl = ImageUrl.getInstance(FotoViewerActivity.this);
        	mPicasso = Picasso.with(context);
        	mFotos = fotos;
		}
        
		@Override
		public int getCount() {
			return mFotos.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			// The bundled placeholder stays visible until Picasso replaces it with the downloaded
			// image.
			photoView.setImageResource(R.drawable.cuchillos_small);
			mPicasso.load(mImageUrl.getFotoUrl(mFotos.get(position), ImageUrl.TipoFoto.TIPO_GRANDE)).into(photoView);
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Registers the page under its position with the pager, which the ZoomIn transition
			// uses to find the views it animates.
			mPager.setObjectForPosition(photoView, position);
			return photoView;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the key object, so an identity comparison
			// is enough.
			return view == object;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This class extends plain Activity rather than BaseActivity, so it starts the BugSense
		// session itself.
		super.onCreate(savedInstanceState);

		String key = getString(R.string.bugsense_key);
		BugSenseHandler.initAndStartSession(this, key);

		setContentView(R.layout.activity_foto_viewer);

		int current = getIntent().getIntExtra("current", 0);
		mPager = (HackyViewPager) findViewById(R.id.pager);
		mPager.setAdapter(new SamplePagerAdapter(this, getIntent().getStringArrayListExtra("fotos")));
		// false jumps to the start page without a scroll animation.
		mPager.setCurrentItem(current, false);
		
		mPager.setTransitionEffect(JazzyViewPager.TransitionEffect.ZoomIn);

		UnderlinePageIndicator indicator = (UnderlinePageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(mPager);
        indicator.setCurrentItem(current);
	}




}
