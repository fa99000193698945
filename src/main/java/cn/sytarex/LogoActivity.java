/*
 * Runs the first-launch guide screen. After a 1500 ms delay it reveals a four-page fragment
 * ViewPager and its dot indicator. CrossfadePageTransformer animates the pages while they are
 * swiped. onPageSelected keeps the indicator dots in step with the current page, slides the
 * login/register button group in on the last page, and slides it out again when the user swipes
 * back. Login is started for a result so that a successful login closes this screen; register and
 * the conference link start other activities and record analytics events.
 */
package cn.sytarex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sytarex.banhui.MainActivity;
import cn.sytarex.banhui.R;
import cn.sytarex.constant.IOnlineDefines;
import cn.sytarex.constant.IUmengEventDefines;

import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class LogoActivity extends BasicActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,IOnlineDefines,IUmengEventDefines{
	private static final String LOG_TAG = LogoActivity.class.getSimpleName();
	/**
	 * NUM_PAGES sets the fragment adapter count and the last-page test, while TOTAL_PAGES sizes
	 * the indicator array; both must match the four indicator views and the four layouts handled
	 * in getItem.
	 */
	static final int NUM_PAGES = 4;
	private ImageView iv_image_back;
	private TextView mIntoConference;
	private ViewPager mViewPager;
	private View mStartGroup;
	private static final String EXTRA_FIRST_TIME = "first_time";
	/**
	 * Delay in milliseconds before showPager runs.
	 */
	private static final int DURATION_SHOW_TIME = 1500;
	private static final int TOTAL_PAGES = 4;
	private ImageView[] mIndicater;
	/**
	 * Request code that onActivityResult checks so it can close this screen after a successful
	 * login.
	 */
	private static final int ACTION_REQUEST_LOGIN = 1002;
	private Context mContext;
	private ImageView iv_hand_icon;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // On API 19 and 20 the status bar stays translucent. On API 21 and above the flag is
        // cleared and replaced by layout-fullscreen flags and a fully transparent status bar
        // colour, so the content draws behind the bar.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
		 mContext = this;
		if(Build.VERSION.SDK_INT >= 21 ){
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(0);
		}
		setContentView(R.layout.activity_logo);
		mViewPager = (ViewPager) findViewById(R.id.guide_pager);
		// The Handler is created on the UI thread, so showPager runs on the main thread after the
		// delay.
		Handler mHandler = new Handler();
		Runnable mPagerRunnable = new Runnable() {
			@Override
			public void run() {
				showPager();
			}
		};
		mHandler.postDelayed(mPagerRunnable, DURATION_SHOW_TIME);
		findViewById(R.id.login).setOnClickListener(this);
		findViewById(R.id.register).setOnClickListener(this);
		findViewById(R.id.tv_into_conference).setOnClickListener(this);
		mIntoConference = (TextView)findViewById(R.id.tv_into_conference);
		// setFlags replaces every paint flag with underline alone, so anti-aliasing has to be
		// enabled again afterwards.
		mIntoConference.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mIntoConference.getPaint().setAntiAlias(true);
		mStartGroup = findViewById(R.id.button_container);
		mViewPager.setAdapter(new GuideAnimAdapter(getSupportFragmentManager()));
		mViewPager.setPageTransformer(true, new CrossfadePageTransformer());
		mViewPager.setOnPageChangeListener(this);
		
		// Array index equals the page position, which the loop in onPageSelected depends on.
		mIndicater = new ImageView[TOTAL_PAGES];
		mIndicater[0] = (ImageView) findViewById(R.id.indicater_first);
		mIndicater[1] = (ImageView) findViewById(R.id.indicater_second);
		mIndicater[2] = (ImageView) findViewById(R.id.indicater_third);
		mIndicater[3] = (ImageView) findViewById(R.id.indicater_forth);
	}

	/**
	 * Shows the pager and its indicator row together.
	 */
	private void showPager() {
		mViewPager.setVisibility(View.VISIBLE);
		findViewById(R.id.indicater).setVisibility(View.VISIBLE);
		
	}


	/**
	 * position is the page's offset from the current page: 0 is centred, -1 is fully off to the
	 * left and 1 is fully off to the right. Translating by pageWidth * -position cancels the
	 * pager's own scroll, so the pages stay stacked while their children move. For example, on a
	 * 1080 px page at position 0.5, the page is shifted -540 px, and its title moves +540 px and
	 * fades to alpha 0.5.
	 */
	public class CrossfadePageTransformer implements ViewPager.PageTransformer {

		@Override
		public void transformPage(View page, float position) {

			int pageWidth = page.getWidth();
			int pageHeight = page.getHeight();

			// findViewById returns null when a page layout has no view with that id, so the
			// background, title and description are null-checked before use.
			View  image_back = page.findViewById(R.id.iv_image_back);
			View backgroundView = page.findViewById(R.id.welcome_fragment);

			View text_head = page.findViewById(cn.sytarex.sdk.R.id.title);
			View text_content = page.findViewById(R.id.des);
		
			if (0 <= position && position < 1) {
				ViewHelper.setTranslationX(page, pageWidth * -position);
			}
			if (-1 < position && position < 0) {
				ViewHelper.setTranslationX(page, pageWidth * -position);
			}

			// Pages that are fully off screen, and a page that is exactly centred, are left
			// unchanged; only pages in the middle of a swipe get fades and offsets.
			if (position <= -1 || position >= 1) {

			} else if (position == 0) {

			} else {

				// Alpha falls linearly with distance, so an offset of 0.25 gives alpha 0.75.
				if (backgroundView != null) {
					ViewHelper.setAlpha(backgroundView, 1 - Math.abs(position));
				}

				// Special transition for background view
			
				if (position < 0 && position > -1) {
					// A page leaving to the left moves its back image horizontally (-0.5 on a 1080
					// px page gives -540 px). An incoming page at a positive offset lifts the
					// image upward by pageHeight * position.
					ViewHelper.setTranslationX(image_back, pageWidth * position);
					
					
				} else {
					ViewHelper.setTranslationY(image_back, -pageHeight * position);
				}

				if (text_head != null) {
					// The title moves with the offset and the description at 143 moves the
					// opposite way, so the two spread apart as the page fades.
					ViewHelper.setTranslationX(text_head, pageWidth * position);
					ViewHelper.setAlpha(text_head, 1 - Math.abs(position));
				}
                 if(text_content != null){
                	 ViewHelper.setTranslationX(text_content, -pageWidth * position);
					 ViewHelper.setAlpha(text_content, 1 - Math.abs(position));
                 }
			
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from the login request closes this screen; every result is still passed
		// on to super.
		switch (requestCode) {
		case ACTION_REQUEST_LOGIN:
			if(resultCode == RESULT_OK){
				finish();
			}
		default:
			break;
		}
	
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onClick(View v) {
		// A null view opens MainActivity directly without logging an analytics event.
		if(v == null){
			Intent intent = new Intent(LogoActivity.this,MainActivity.class);
			startActivity(intent);
		}else{
			
			switch (v.getId()) {
			case R.id.login:
				Intent intent = new Intent(LogoActivity.this,LoginActivity.class);
				// The login screen is started for a result so onActivityResult can finish this
				// screen. The event is tagged TYPE=guide to record that login was entered from the
				// guide.
				startActivityForResult(intent, ACTION_REQUEST_LOGIN);
				Map<String,String> map_value = new HashMap<String,String>();
	            map_value.put("TYPE","guide"); 
				MobclickAgent.onEvent(mContext, "login_entry",map_value);
				break;
			case R.id.register:
				// Register is started without a result, so the guide stays in the back stack
				// behind it.
				Intent mIntent = new Intent(LogoActivity.this,RegisterActivity.class);
				startActivity(mIntent);	
				Map<String,String> m_value = new HashMap<String,String>();
	            m_value.put("TYPE","guide"); 
	            MobclickAgent.onEvent(mContext, "registry_entry",m_value);
				break;
			case R.id.tv_into_conference:
				// MainActivity is opened without finishing this screen.
				Intent m = new Intent(LogoActivity.this,MainActivity.class);
				startActivity(m);
				MobclickAgent.onEvent(mContext, "into_conference");
			default:
				break;
			}
		}
		
	}

	/**
	 * Creates a fragment from a different welcome layout for each position. getItem returns null
	 * for positions outside 0..3, and getCount keeps the pager within that range.
	 */
	private class GuideAnimAdapter extends FragmentStatePagerAdapter {

		public GuideAnimAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			ProductTourFragment tp = null;
			switch (position) {
			case 0:
				tp = ProductTourFragment.newInstance(R.layout.welcome_fragment1);
				break;
			case 1:
				tp = ProductTourFragment
						.newInstance(R.layout.welcome_fragment2);
				break;
			case 2:
				tp = ProductTourFragment
						.newInstance(R.layout.welcome_fragment3);
				break;
			case 3:
				tp = ProductTourFragment
						.newInstance(R.layout.welcome_fragment4);
				break;

			default:
			break;
			}
			return tp;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}

	@Override
	public void onPageSelected(int position) {
		// On the last page the buttons slide in only if they are currently GONE, so selecting that
		// page again does not replay the animation. Swiping back from the last page always selects
		// the third page first, which is where the buttons slide out and are hidden.
		if (position == NUM_PAGES - 1) {
			if (mStartGroup.getVisibility() == View.GONE) {
				mStartGroup.setVisibility(View.VISIBLE);
				mStartGroup.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slide_in_from_bottom));
			}
		}else if(position == NUM_PAGES - 2){
			if (mStartGroup.getVisibility() == View.VISIBLE) {
				mStartGroup.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slide_out_from_bottom));
				mStartGroup.setVisibility(View.GONE);
			}
		}
		// Exactly one dot is set to the selected image, the one whose index equals position.
		for(int i = 0 ;i < TOTAL_PAGES ;i++){
            mIndicater[i].setImageResource(position == i ? R.mipmap.icon_indicater_white_selected :R.mipmap.icon_indicater_white_normal);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Builds guide pages from plain views using parallel arrays indexed by position; all four
	 * arrays must have at least getCount entries.
	 */
	class GuidAdapter extends PagerAdapter {
		int[] drawables = { R.mipmap.guide_first, R.mipmap.guide_second,
				R.mipmap.guide_third, R.mipmap.guide_forth };
		int[] colors = {R.color.color_guide_first,R.color.color_guide_second,R.color.color_guide_third,R.color.color_guide_forth};

		int[] titleContent = { R.string.guide_fist_title,
				R.string.guide_second_title, R.string.guide_thrid_title,
				R.string.guide_forth_title };
		int[] textContent = { R.string.guide_fist_content,
				R.string.guide_second_content, R.string.guide_thrid_content,
				R.string.guide_forth_content };

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The view is inflated with a null parent, so its layout params are set explicitly to
			// fill the pager. It also overwrites the activity field iv_image_back, which therefore
			// points at the most recently built page.
			View view = getLayoutInflater().inflate(R.layout.item_guide_detial,
					null);
			view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ));
			 iv_image_back = (ImageView) view.findViewById(R.id.iv_image_back);
			 TextView title = (TextView) view.findViewById(cn.sytarex.sdk.R.id.title);
			 title.setText(titleContent[position]);
			 TextView content = (TextView)view.findViewById(R.id.des);
			 content.setText(textContent[position]);
			 iv_image_back.setImageResource(drawables[position]);
			 view.setBackgroundResource(colors[position]);
			container.addView(view);
			return view;
		}

		@Override
		public int getCount() {
			return TOTAL_PAGES;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so matching is by identity.
			return view == object;
		}

	}
	

}
