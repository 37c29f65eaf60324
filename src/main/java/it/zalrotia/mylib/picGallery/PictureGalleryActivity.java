/*
 * Shows a full-screen, swipeable gallery of images whose paths and titles arrive as intent extras,
 * with close and share buttons. ImagePagerAdapter gives the ViewPager one fragment per path.
 * Selecting a page updates the title and the position that sharing reads. Timer tasks post an
 * empty message to buttonHideHandler, which fades out and disables the controls on the UI thread.
 * showCancelButton shows them again and schedules that hide, so onCreate must create the handler
 * and find the buttons before calling it.
 */
package it.zalrotia.mylib.picGallery;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.picGallery.utils.ImageViewTouchViewPager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class PictureGalleryActivity extends FragmentActivity {

	/**
	 * Extra keys; this activity reads only the list, title and current-image keys.
	 */
	public static final String EXTRA_PICSLIST = "com.example.testpictures.picsGallery.PICSLIST";
	public static final String EXTRA_PICSTITLE = "com.example.testpictures.picsGallery.PICSTITLE";
	public static final String EXTRA_PICSDS = "com.example.testpictures.picsGallery.PICSDS";
	public static final String EXTRA_CURIMG = "com.example.testpictures.picsGallery.CURIMG";
	public static final String EXTRA_UID = "com.example.testpictures.picsGallery.UID";

	/**
	 * Parallel lists indexed by pager position: the picture at position i is shown and shared with
	 * the title at the same index.
	 */
	private ArrayList<String> picPaths = null;
	private ArrayList<String> titlePaths = null;
	private ArrayList<String> dsPaths = null;

	private ImagePagerAdapter mAdapter;
	private ViewPager mPager;

	/**
	 * The handler cancels this timer and clears it once a hide has run.
	 */
	private Timer  hideButtonTimer;
    private ImageButton closeButton;
    private ImageButton shareButton;
    private TextView labelDs;
    private Handler buttonHideHandler;
    
    /**
     * Index of the selected page, set by the page listener and read by doShare.
     */
    int posizione = 0;

	@SuppressLint({ "NewApi", "InlinedApi", "HandlerLeak" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView for it to take effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.picgallery_activity);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			picPaths = extras.getStringArrayList(EXTRA_PICSLIST);
			titlePaths = extras.getStringArrayList(EXTRA_PICSTITLE);

		} else {
			picPaths = null;
			titlePaths = null;
		}
		

        final TextView title = (TextView) findViewById(R.id.pic_title);
        labelDs = (TextView) findViewById(R.id.pic_ds);

        title.setText(titlePaths.get(0));

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		closeButton = (ImageButton) findViewById(R.id.pic_closebutton);
		shareButton = (ImageButton) findViewById(R.id.pic_sharebutton);

		// handler to auto-hide the buttons and the description
		buttonHideHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (hideButtonTimer != null) {
					hideButtonTimer.cancel();
					hideButtonTimer = null;
				}

				// Honeycomb and later fade the controls over 500 ms; older versions hide them at
				// once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					closeButton.animate().alpha(0).setDuration(500)
							.setListener(null);
					shareButton.animate().alpha(0).setDuration(500)
					.setListener(null);
					labelDs.animate().alpha(0).setDuration(500)
					.setListener(null);
				} else {
					// NOTE: This is a deprecated call, but required for older
					// api's
					closeButton.setAlpha(0);
					shareButton.setAlpha(0);
					labelDs.setAlpha(0);
				}

				// Disabled so the hidden buttons ignore taps until showCancelButton enables them
				// again.
				closeButton.setEnabled(false);
				shareButton.setEnabled(false);
			}
		};
		hideButtonTimer = null;
		showCancelButton();

		if (null != picPaths) {
			mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), picPaths.size());
			mPager = (ViewPager) findViewById(R.id.pic_pager);
			mPager.setAdapter(mAdapter);
			mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
			// Keeps two pages on each side of the current one alive.
			mPager.setOffscreenPageLimit(2);
			((ImageViewTouchViewPager)mPager).setOnPageSelectedListener(new ImageViewTouchViewPager.OnPageSelectedListener() {
				@Override
				public void onPageSelected(int position) {
					title.setText(titlePaths.get(position));
					posizione = position;
					 // Each page change starts a new timer that hides the controls 4500 ms later.
					 hideButtonTimer = new Timer ();
					 ButtonHideTimerTask buttonTimerTask = new ButtonHideTimerTask();
					 hideButtonTimer.schedule(buttonTimerTask, 4500);
				}
			});
			// Optional start page; -1 means the extra was not given.
			int extra_cur_img = extras.getInt(EXTRA_CURIMG,-1);
			if (extra_cur_img!=-1) {
				mPager.setCurrentItem(extra_cur_img);
			}


			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Low-profile mode dims the system bars while the gallery is shown.
				mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			} 
		}
	}
	
	@SuppressLint("NewApi")
	public void showCancelButton() {
		// show the close button
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			closeButton.animate().alpha(1).setDuration(300).setListener(null);
			shareButton.animate().alpha(1).setDuration(300).setListener(null);
		} else {
			// NOTE: This is a deprecated call, but required for older api's
			closeButton.setAlpha(255);
			shareButton.setAlpha(255);
		}
		closeButton.setEnabled(true);
		shareButton.setEnabled(true);

		// hide the close button after 4 seconds
		if (hideButtonTimer != null) {
			hideButtonTimer.cancel();
			hideButtonTimer = null;
		}
		hideButtonTimer = new Timer();
		ButtonHideTimerTask buttonTimerTask = new ButtonHideTimerTask();
		hideButtonTimer.schedule(buttonTimerTask,4000);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	public void quitFromActivity() {
		// Returns RESULT_OK with an empty intent to the caller.
		setResult(RESULT_OK, new Intent());
		finish();
	}
	
	public void buttonPushed(View v) {
		// Only the close button quits; any other view passed here does nothing.
		if (v.getId() == closeButton.getId()) {
			quitFromActivity();
		}
	}
	
	/**
	 * Shares plain text: the subject is the app name plus the current title, and the body is the
	 * current picture's path string.
	 */
	public void doShare (View v) {
    	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    	   sharingIntent.setType("text/plain");
    	   String nome = getString(R.string.app_name)+" "+titlePaths.get(posizione);
    	   sharingIntent.putExtra(Intent.EXTRA_SUBJECT, nome);
    	   String sharecontent =  picPaths.get(posizione);
    	   sharingIntent.putExtra(Intent.EXTRA_TEXT, sharecontent);
    	   startActivity(Intent.createChooser(sharingIntent,null));
    }
	
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Fixed at construction from picPaths.size(), so the lists must not change size while the
         * pager is in use.
         */
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            String img = picPaths.get(position);
            // FragmentStatePagerAdapter may destroy this fragment when it goes off screen and
            // later ask for it again.
            return PictureGalleryFragment.newInstance(img, position);
        }
    }
	
	private class ButtonHideTimerTask extends TimerTask {
	    public void run() {
	    	// Runs on the Timer thread, so it only posts a message and leaves the view changes to
	    	// the handler.
	    	buttonHideHandler.sendEmptyMessage(0);
	    }   
	}
	
}
