/*
 * Runs the startup screen: onCreate starts push, a repeating location alarm, template, H5, font
 * and official-info updates, and a location fetch when the user is logged in, while initViews
 * draws the splash and posts MSG_ANIMATION_FINISHED 3000 ms later. When that message arrives, a
 * first launch swaps to a four-page guide whose last page has an enter button, and later launches
 * go straight on through goMain. goMain opens ActivityMain only once the delay has passed and the
 * app is visible, forwarding whether the receiver saw a new-template broadcast. Three flags shared
 * by the handler, receiver, visibility callback and button decide that hand-off: hasAnimationed,
 * mAppVisible and hasNewTemplete.
 */
package com.ralsadex.lehuo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.data.db.OfficalDAO;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.login.UserUtils;
import com.ralsadex.lehuo.manage.FontManager;
import com.ralsadex.lehuo.manage.H5Manager;
import com.ralsadex.lehuo.manage.MyAlarmManager;
import com.ralsadex.lehuo.manage.MyLocationManager;
import com.ralsadex.lehuo.model.Offical;
import com.ralsadex.lehuo.notifycation.MyMessageHandler;
import com.ralsadex.lehuo.template.TempleteHttpCallBackNew;
import com.ralsadex.lehuo.util.BitmapUtil;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.Util;
import com.umeng.message.PushAgent;

import java.util.ArrayList;

public class ActivityWelcome extends ActivityBase {
	/**
	 * The only message code mHandler handles; it is posted once from initViews and removed in
	 * onDestroy.
	 */
	private final int MSG_ANIMATION_FINISHED = 1;

	/**
	 * Starts true so goMain can proceed if no visibility change is ever reported;
	 * onAppVisibilityChanged keeps it current.
	 */
	private boolean mAppVisible = true;

	private View iv_icon;

	private LinearLayout mLL_Indicator;
	private ViewPager mVP_ImagePager;
	private ArrayList<View> mIndicatorList = new ArrayList<>();
	private ArrayList<View> mPageViewList = new ArrayList<>();
	/**
	 * hasAnimationed becomes true only when the delayed message is handled, and goMain refuses to
	 * run before that; hasNewTemplete is set by the receiver and read once, at launch time, into
	 * the intent extra.
	 */
	private boolean hasAnimationed, hasNewTemplete;
	private BroadcastReceiver mNewTempleteReceiver;
	/**
	 * Four guide backgrounds, indexed by the page loop in initViewPager, which also expects
	 * exactly four indicator views.
	 */
	private int[] mBgList = { R.drawable.bg_guide1, R.drawable.bg_guide2,
			R.drawable.bg_guide3, R.drawable.bg_guide4 };

	/**
	 * Filled in initViews and read again by initViewPager, so the guide can only be built after
	 * initViews has run.
	 */
	private DisplayMetrics mMetric;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_guide_welcome);

		openPush();

		openLocationServiceAlarm();
		// The receiver is registered before the template requests below are issued, so any
		// matching broadcast from this point on sets the flag.
		registReciver();
		getTemplate();
		updateH5Tmplete();

		loadFonts();
		updateOfficallInfo();

		getLocation();
	}

	private void registReciver() {
		mNewTempleteReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only records the event; if it arrives after goMain has launched ActivityMain,
				// the value is never forwarded.
				hasNewTemplete = true;
				LogUtil.e("zc", "== receiver in welcome");
			}

		};
		// Registered with the activity context, so it must be unregistered in onDestroy to avoid
		// leaking the receiver.
		registerReceiver(mNewTempleteReceiver, new IntentFilter(
				"tcl.lehuo.new.templete"));
	}

	@Override
	protected void initViews() {
		mMetric = new DisplayMetrics();
		// Screen size in pixels, used to decode backgrounds at display size and to scale margins
		// in initViewPager.
		getWindowManager().getDefaultDisplay().getMetrics(mMetric);

		ImageView iv_bg = (ImageView) findViewById(R.id.iv_bg);
		iv_bg.setImageBitmap(BitmapUtil.getResBitmap(this, R.drawable.welcome_bg,
				mMetric.widthPixels, mMetric.heightPixels));

		// Begins the 3-second splash; what follows depends on the first-start flag when the
		// message is handled.
		mHandler.sendEmptyMessageDelayed(MSG_ANIMATION_FINISHED, 3000);
	}

	/**
	 * Empty on purpose so the back key cannot leave the splash or the guide; the only ways out are
	 * goMain or the enter button.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onAppVisibilityChanged(boolean visible) {
		// If the app was hidden when the delay ran out, goMain was skipped. It is retried here
		// once the app is visible again. While the guide shows, only its button leads on.
		mAppVisible = visible;

		if (mVP_ImagePager == null) goMain();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mNewTempleteReceiver);
		// Drops a pending delayed message so the handler does not touch views or start
		// ActivityMain after the activity is destroyed.
		mHandler.removeMessages(MSG_ANIMATION_FINISHED);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * handleMessage runs on the UI thread and may touch views.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ANIMATION_FINISHED:
				hasAnimationed = true;
				// A fresh install reads the default true; the flag is written false right after
				// the guide is shown, so the guide appears at most once even if the user leaves it
				// early.
				if (isFirstStartApp()) {
					ActivityWelcome.this.findViewById(R.id.guide).setVisibility(
							View.VISIBLE);
					ActivityWelcome.this.findViewById(R.id.welcome).setVisibility(
							View.GONE);
					initViewPager();
					// 标记不为第一次启动应用
					SharedPreferenceUtil.saveBooleanData("isFirstStart", false);
				} else {
					goMain();
				}
				break;
			}
		}
	};

	private void goMain() {
		// Example: the delay ends while the app is hidden, so mAppVisible is false and nothing
		// happens; when the app becomes visible, onAppVisibilityChanged calls this again and the
		// launch goes through.
		if (hasAnimationed && mAppVisible) {
			Intent launcherIntent = new Intent(ActivityWelcome.this,
					ActivityMain.class);
			LogUtil.e("zc", "== hasNewTemplete in welcome" + hasNewTemplete);
			launcherIntent.putExtra("new_templety", hasNewTemplete);
			startActivity(launcherIntent);

			// Finishing removes the welcome screen from the back stack, so back from ActivityMain
			// does not return here.
			finish();
		}
	}

	/**
	 * 判断应用是否是第一次启动
	 */
	private boolean isFirstStartApp() {
		// 取得保存的值，如果没有该值，返回第二个参数的默认值
		return SharedPreferenceUtil.getBooleanData("isFirstStart", true);
	}

	private void openPush() {
		PushAgent mPushAgent = PushAgent.getInstance(this);

		mPushAgent.enable();
		mPushAgent.setMessageHandler(new MyMessageHandler());
	}

	/** 上传位置定时器 */
	private void openLocationServiceAlarm() {
		MyAlarmManager manager = MyAlarmManager.getInstance();
		// Called on every launch; whether repeated calls replace or stack alarms depends on
		// MyAlarmManager.
		manager.startRepeatAlarm(ActivityWelcome.this);
	}

	private void initViewPager() {
		mLL_Indicator = (LinearLayout) findViewById(R.id.ll_indicator);
		FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) mLL_Indicator
				.getLayoutParams();
		// Scales a 28 dp margin by screen height over 1920, multiplying before dividing to keep
		// integer precision; if dip2px returns 84 on a 1080-pixel-high screen, 1080*84/1920 = 47
		// pixels.
		params.setMargins(0, 0, 0, mMetric.heightPixels
				* Util.dip2px(ActivityWelcome.this, 28) / 1920);
		mLL_Indicator.setLayoutParams(params);

		mVP_ImagePager = (ViewPager) findViewById(R.id.vp_guide);
		// With four pages and a limit of 3, every page stays attached, so swiping does not
		// normally trigger destroyItem.
		mVP_ImagePager.setOffscreenPageLimit(3);

		mIndicatorList.add(findViewById(R.id.v_indicator1));
		mIndicatorList.add(findViewById(R.id.v_indicator2));
		mIndicatorList.add(findViewById(R.id.v_indicator3));
		mIndicatorList.add(findViewById(R.id.v_indicator4));

		// The count of 4 must match mBgList and mIndicatorList, both of which are indexed by page
		// number.
		for (int i = 0; i < 4; i++) {
			// 加载view
			View pageView = View.inflate(this, R.layout.fragment_guide_page, null);
			ImageView iv_PageBg = (ImageView) pageView.findViewById(R.id.iv_guid_bg);
			iv_PageBg.setImageBitmap(BitmapUtil.getResBitmap(ActivityWelcome.this,
					mBgList[i], mMetric.widthPixels, mMetric.heightPixels));
			// Only the last page gets the enter button, with its bottom margin scaled the same way
			// from 84 dp.
			if (i == 3) {
				final Button btn_EnterApp = (Button) pageView
						.findViewById(R.id.btn_into_app);
				FrameLayout.LayoutParams params2 = (android.widget.FrameLayout.LayoutParams) btn_EnterApp
						.getLayoutParams();
				params2.setMargins(0, 0, 0, mMetric.heightPixels
						* Util.dip2px(ActivityWelcome.this, 84) / 1920);
				btn_EnterApp.setLayoutParams(params2);
				btn_EnterApp.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// hasAnimationed is already true here because the guide is built only from
						// the handler, so goMain is held back only while the app is hidden.
						ActivityWelcome.this.findViewById(R.id.welcome).setVisibility(
								View.GONE);
						goMain();
					}
				});
				btn_EnterApp.setVisibility(View.VISIBLE);
			}
			mPageViewList.add(pageView);
		}

		mVP_ImagePager.setAdapter(new ViewPagerAdapter(mPageViewList));
		// The listener only recolours indicators on page changes; the starting colours come from
		// the layout.
		mVP_ImagePager.setOnPageChangeListener(new MyPageChangeListener());
	}

	/**
	 * Serves pre-built page views, so each page object is the view itself and nothing is inflated
	 * on demand.
	 */
	class ViewPagerAdapter extends PagerAdapter {
		private ArrayList<View> data = null;

		public ViewPagerAdapter(ArrayList<View> list) {
			this.data = list;
		}

		public int getCount() {
			return data.size();
		}

		public Object instantiateItem(ViewGroup container, int position) {

			// The same view instance is added back each time; destroyItem removes it without
			// discarding it, so its decoded bitmap is reused.
			container.addView(data.get(position));

			return data.get(position);

		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(data.get(position));
		}

		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the view that was added.
			return view == object;
		}
	}

	/**
	 * 滑动监听
	 */
	class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int i) {
			// Loops over the page count but indexes mIndicatorList, so both lists must stay the
			// same length (four).
			for (int index = 0; index < mPageViewList.size(); index++) {
				if (i == index) {
					// The selected indicator is fully opaque; the others use the same colour with
					// 0x7F alpha, roughly half transparent.
					mIndicatorList.get(index).setBackgroundColor(
							Color.parseColor("#FE5722"));
				} else {
					mIndicatorList.get(index).setBackgroundColor(
							Color.parseColor("#7FFE5722"));
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}

	private void getTemplate() {
		// The local template list is requested only while this flag is not true, but the full
		// template list is requested on every launch.
		boolean hasLocal = SharedPreferenceUtil
				.getBooleanData("loadLocalTemplete");
		if (!hasLocal) {
			HTTPManager.getTemplteLocalList(ApplicationImp.getInstance());
		}

		HTTPManager.getAllTempleteList(new TempleteHttpCallBackNew(ApplicationImp
				.getInstance()));

	}

	private void loadFonts() {
		FontManager mFontUtil = FontManager.getInstance();
		mFontUtil.loadFont(ActivityWelcome.this, new FontManager.FontCallback() {

			@Override
			public void onFinish(ArrayList<String> fontList) {

			}

		});
	}

	private void getLocation() {
		if (!UserUtils.isUnLogin()) {
			// The location fetch runs on a new thread and only when the user is logged in; nothing
			// waits for its result.
			new Thread(new Runnable() {

				@Override
				public void run() {
					MyLocationManager myLocationManager = MyLocationManager
							.getInstance();
					myLocationManager.getLocation(ApplicationImp.getInstance());
				}
			}).start();
		}
	}

	private void updateH5Tmplete() {
		/* 如果第一次更新，需要先拷贝一份默认的H5模板 */
		if (TextUtils.isEmpty(SharedPreferenceUtil
				.getStringData("isFirstLoadH5"))) {
			H5Manager.getInstance().saveDefaultH5Templete();
			SharedPreferenceUtil.saveStringData(
					"isFirstLoadH5", "1");
		}

		// Every callback is empty, so the outcome of the H5 update has no effect on this screen.
		H5Manager.getInstance().updateH5(new H5Manager.H5CallBack() {

			@Override
			public void onSuccess(String version) {

			}

			@Override
			public void onProgress(int progress) {

			}

			@Override
			public void onError(String msg) {

			}
		});
	}

	private void updateOfficallInfo() {
		HTTPManager.getOfficalInfo(new HTTPCallback<ArrayList<Offical>>() {

			@Override
			public void onSuccess(ArrayList<Offical> result) {
				// Stored records are replaced only when the result is non-empty, so a null or
				// empty reply keeps the old data; the delete comes first so no duplicates remain
				// after the insert.
				if (result != null && result.size() > 0) {
					OfficalDAO.getInstance().deleteAllOffical();
					OfficalDAO.getInstance().insertOfficals(result);
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {

			}
		});
	}
}
