/*
 * Lays out stories as rows of three cover tiles, using one of three row layouts: one large square
 * with two small ones, or three small squares. getView picks a row's layout through
 * getItemViewType, builds or reuses a ViewHolder for it, and valueViewHolder binds the stories at
 * indexes 3p, 3p+1 and 3p+2 to row p. Each tile first shows a placeholder color level and then its
 * cover, taken from a small in-memory bitmap cache or loaded through the shared image loader.
 * Clicking a tile opens the web screen for that story. Row layouts and tile colors are cached by
 * position, so a row keeps its look when it is drawn again.
 */
package com.ralsadex.lehuo.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.manage.ImageManager;
import com.ralsadex.lehuo.model.StoryListItemBean;
import com.ralsadex.lehuo.ui.ActivityWeb;
import com.ralsadex.lehuo.util.DateUtil;
import com.ralsadex.lehuo.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HotStoryAdapter extends BaseAdapter {
	private static final int TYPE_ONE = 0;
	private static final int TYPE_TWO = 1;
	private static final int TYPE_THREE = 2;
	private Activity mActivity;
	private List<StoryListItemBean> mData = new ArrayList<StoryListItemBean>();
	private DisplayMetrics mMetrics = new DisplayMetrics();
	/**
	 * Maps row position to layout type. Entries are filled lazily and are kept even when setData
	 * or addData replaces or extends the stories.
	 */
	private HashMap<Integer, Integer> mTypeCache = new HashMap<Integer, Integer>();
	/**
	 * Maps story index to placeholder color level, so a tile gets the same color every time it is
	 * bound.
	 */
	private HashMap<Integer, Integer> mColorCache = new HashMap<Integer, Integer>();
	/**
	 * Pool of color levels not yet handed out in the current round. getColorLevel refills it with
	 * 0 to COLOR_SIZE-1 whenever it is empty.
	 */
	private LinkedList<Integer> mColorTemporary = new LinkedList<Integer>();
	private Random mRandom = new Random();
	private final int COLOR_SIZE = 12;
	/**
	 * Cover bitmaps keyed by a width followed by the image URI.
	 */
	private LruCache<String, Bitmap> mCache;
	private ExecutorService mSavExecutorService = Executors.newCachedThreadPool();

	public HotStoryAdapter(Activity activity) {
		mActivity = activity;
		// Screen metrics are read once here, and every tile size below is derived from
		// widthPixels.
		activity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		// sizeOf returns 1, so the limit of 30 counts bitmaps rather than bytes: at most 30 covers
		// are held, whatever their size.
		mCache = new LruCache<String, Bitmap>(30) {
			@Override
			protected int sizeOf(String key, Bitmap f) {
				return 1;
			}
		};
	}

	public void addData(List<StoryListItemBean> data) {
		if (data != null) {
			mData.addAll(data);
			notifyDataSetChanged();
		}
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later addData calls append to that
	 * same list. Passing null makes getCount return 0.
	 */
	public void setData(List<StoryListItemBean> data) {
		mData = data;
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Returns the live list, so changes made through it show up after the next
	 * notifyDataSetChanged.
	 */
	public List<StoryListItemBean> getData() {
		return mData;
	}

	// Each row randomly picks a layout different from the row above it.
	@Override
	public int getItemViewType(int position) {
		// Position 0 always gets TYPE_ONE. Every other position is worked out once and afterwards
		// read from mTypeCache.
		int type = TYPE_ONE;
		if (mTypeCache.containsKey(position)) {
			type = mTypeCache.get(position);
		} else if (position == 0) {
			mTypeCache.put(0, TYPE_ONE);
		} else {
			// Works out the row above first when it is not cached yet. Adding 1 or 2 modulo 3
			// never gives typeAbove back. For example, above = 2 gives (2+2)%3 = 1 or
			// (2+1)%3 = 0.
			int typeAbove = getItemViewType(position - 1);
			if (mRandom.nextInt(2) == 0) {
				type = (typeAbove + 2) % 3;
				mTypeCache.put(position, type);
			} else {
				type = (typeAbove + 1) % 3;
				mTypeCache.put(position, type);
			}
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the types getItemViewType returns (0, 1 and 2), because the list recycles
		// views separately for each type.
		return 3;
	}

	@Override
	public int getCount() {
		// Uses integer division because each row holds three stories, so a trailing one or two
		// stories are not shown. For example, 10 stories give 3 rows covering indexes 0 to 8.
		return mData == null ? 0 : mData.size() / 3;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// The list passes back only a convertView built for the same type, so each branch can read
		// its tag as a ViewHolder without checking which layout it came from.
		int type = getItemViewType(position);
		if (type == TYPE_ONE) {
			if (convertView == null) {
				// In this layout layout1 gets the large square and layout2 and layout3 get small
				// ones. The root layout is forced to the full screen width.
				int bigWidth = getBigWidth();
				int smallWidth = getSmallWidth();
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.hot_story_item_1, null);
				viewHolder.layout1 = convertView.findViewById(R.id.layout1);
				viewHolder.layout2 = convertView.findViewById(R.id.layout2);
				viewHolder.layout3 = convertView.findViewById(R.id.layout3);
				RelativeLayout.LayoutParams paramLayout = new RelativeLayout.LayoutParams(
						mMetrics.widthPixels,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				convertView.findViewById(R.id.layout).setLayoutParams(
						paramLayout);
				LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
						bigWidth, bigWidth);
				viewHolder.layout1.setLayoutParams(param1);
				LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
						smallWidth, smallWidth);
				viewHolder.layout2.setLayoutParams(param2);
				LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(
						smallWidth, smallWidth);
				viewHolder.layout3.setLayoutParams(param3);
				initViewHolder(viewHolder);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
		} else if (type == TYPE_TWO) {
			if (convertView == null) {
				// All three tiles get the small square size.
				int smallWidth = getSmallWidth();
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.hot_story_item_2, null);
				viewHolder.layout1 = convertView.findViewById(R.id.layout1);
				viewHolder.layout2 = convertView.findViewById(R.id.layout2);
				viewHolder.layout3 = convertView.findViewById(R.id.layout3);
				RelativeLayout.LayoutParams paramLayout = new RelativeLayout.LayoutParams(
						mMetrics.widthPixels,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				convertView.findViewById(R.id.layout).setLayoutParams(
						paramLayout);
				LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
						smallWidth, smallWidth);
				viewHolder.layout1.setLayoutParams(param1);
				LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
						smallWidth, smallWidth);
				viewHolder.layout2.setLayoutParams(param2);
				LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(
						smallWidth, smallWidth);
				viewHolder.layout3.setLayoutParams(param3);
				initViewHolder(viewHolder);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
		} else if (type == TYPE_THREE) {
			if (convertView == null) {
				// This mirrors the first type, with the large square going to layout3 instead of
				// layout1.
				int bigWidth = getBigWidth();
				int smallWidth = getSmallWidth();
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mActivity).inflate(
						R.layout.hot_story_item_3, null);
				viewHolder.layout1 = convertView.findViewById(R.id.layout1);
				viewHolder.layout2 = convertView.findViewById(R.id.layout2);
				viewHolder.layout3 = convertView.findViewById(R.id.layout3);

				RelativeLayout.LayoutParams paramLayout = new RelativeLayout.LayoutParams(
						mMetrics.widthPixels,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				convertView.findViewById(R.id.layout).setLayoutParams(
						paramLayout);

				LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
						smallWidth, smallWidth);
				viewHolder.layout1.setLayoutParams(param1);
				LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
						smallWidth, smallWidth);
				viewHolder.layout2.setLayoutParams(param2);
				LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(
						bigWidth, bigWidth);
				viewHolder.layout3.setLayoutParams(param3);
				initViewHolder(viewHolder);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
		}
		// Binding runs for both freshly inflated and recycled views, so everything the previous
		// row set is overwritten here.
		valueViewHolder(viewHolder, position);
		return convertView;
	}

	/**
	 * Creates one listener per tile, once per inflated row, and valueViewHolder only updates their
	 * positions on later binds. All three tile layouts hold views with the same ids, so each
	 * lookup is scoped to its own tile layout.
	 */
	private void initViewHolder(ViewHolder viewHolder) {
		viewHolder.listener1 = new MyListener();
		viewHolder.layout1.setOnClickListener(viewHolder.listener1);
		viewHolder.listener2 = new MyListener();
		viewHolder.layout2.setOnClickListener(viewHolder.listener2);
		viewHolder.listener3 = new MyListener();
		viewHolder.layout3.setOnClickListener(viewHolder.listener3);

		viewHolder.image1 = (ImageView) viewHolder.layout1
				.findViewById(R.id.iv_story_conver);
		viewHolder.image2 = (ImageView) viewHolder.layout2
				.findViewById(R.id.iv_story_conver);
		viewHolder.image3 = (ImageView) viewHolder.layout3
				.findViewById(R.id.iv_story_conver);

		viewHolder.title1 = (TextView) viewHolder.layout1
				.findViewById(R.id.tv_story_title);
		viewHolder.title2 = (TextView) viewHolder.layout2
				.findViewById(R.id.tv_story_title);
		viewHolder.title3 = (TextView) viewHolder.layout3
				.findViewById(R.id.tv_story_title);

		viewHolder.time1 = (TextView) viewHolder.layout1
				.findViewById(R.id.tv_story_time);
		viewHolder.time2 = (TextView) viewHolder.layout2
				.findViewById(R.id.tv_story_time);
		viewHolder.time3 = (TextView) viewHolder.layout3
				.findViewById(R.id.tv_story_time);

		viewHolder.mask1 = viewHolder.layout1.findViewById(R.id.mask);
		viewHolder.mask2 = viewHolder.layout2.findViewById(R.id.mask);
		viewHolder.mask3 = viewHolder.layout3.findViewById(R.id.mask);

		viewHolder.image1.setTag(viewHolder.mask1);
		viewHolder.image2.setTag(viewHolder.mask2);
		viewHolder.image3.setTag(viewHolder.mask3);
	}

	/**
	 * For any row p below getCount, indexes 3p to 3p+2 fall inside the list, because 3p+2 is at
	 * most 3·(size/3)−1.
	 */
	private void valueViewHolder(ViewHolder viewHolder, int position) {
		StoryListItemBean story1 = mData.get(position * 3);
		StoryListItemBean story2 = mData.get(position * 3 + 1);
		StoryListItemBean story3 = mData.get(position * 3 + 2);
		int colorLevel1 = getColorLevel(position * 3);
		int colorLevel2 = getColorLevel(position * 3 + 1);
		int colorLevel3 = getColorLevel(position * 3 + 2);

		// The placeholder drawable is set again before its level, because an earlier cache hit or
		// finished load will have replaced the image with a cover. The level comes from
		// getColorLevel and lies in 0 to 11.
		viewHolder.image1.setImageResource(R.drawable.hot_item_color);
		viewHolder.image2.setImageResource(R.drawable.hot_item_color);
		viewHolder.image3.setImageResource(R.drawable.hot_item_color);
		viewHolder.image1.setImageLevel(colorLevel1);
		viewHolder.image2.setImageLevel(colorLevel2);
		viewHolder.image3.setImageLevel(colorLevel3);

		// Masks start hidden here, and MyImageLoadListener shows one only when its cover finishes
		// loading.
		viewHolder.mask1.setVisibility(View.GONE);
		viewHolder.mask2.setVisibility(View.GONE);
		viewHolder.mask3.setVisibility(View.GONE);
		displayImage(story1.coverPic, viewHolder.layout1, viewHolder.image1,
				viewHolder.mask1);
		displayImage(story2.coverPic, viewHolder.layout2, viewHolder.image2,
				viewHolder.mask2);
		displayImage(story3.coverPic, viewHolder.layout3, viewHolder.image3,
				viewHolder.mask3);

		viewHolder.time1.setText("| " + getTime(story1.createdTime));
		viewHolder.time2.setText("| " + getTime(story2.createdTime));
		viewHolder.time3.setText("| " + getTime(story3.createdTime));

		viewHolder.title1.setText(story1.title);
		viewHolder.title2.setText(story2.title);
		viewHolder.title3.setText(story3.title);

		// Updating the listeners' positions is what makes a click on a recycled row open the
		// stories it now shows.
		viewHolder.listener1.position = position * 3;
		viewHolder.listener2.position = position * 3 + 1;
		viewHolder.listener3.position = position * 3 + 2;
	}

	/**
	 * Holds a story index rather than a row index; valueViewHolder sets it.
	 */
	class MyListener implements View.OnClickListener {
		int position;

		@Override
		public void onClick(View v) {
			Intent webIntent = new Intent(mActivity, ActivityWeb.class);
			// Passes the story under the key "story", so StoryListItemBean must implement
			// Serializable or this cast throws ClassCastException.
			webIntent.putExtra("story", (Serializable) mData.get(position));
			mActivity.startActivity(webIntent);
		}

	}

	/**
	 * Holds the tile's mask view, which is separate from the ImageView the loader passes to
	 * onLoadingComplete.
	 */
	private class MyImageLoadListener extends SimpleImageLoadingListener {
		private View view;

		public MyImageLoadListener(View view) {
			this.view = view;
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// The mask is shown only if a bitmap actually arrived. The result is stored under the
			// loaded view's current width followed by the URI.
			if (loadedImage != null) {
				this.view.setVisibility(View.VISIBLE);
			}
			mCache.put(view.getWidth() + imageUri, loadedImage);
		}
	}

	private void displayImage(final String url, final View container,
			ImageView imageView, View mask) {
		// The lookup key is the tile's assigned square width followed by the URL. For example, a
		// width of 340 gives "340" followed by the URL.
		final Bitmap bitmap = mCache.get(container.getLayoutParams().width
				+ url);
		if (bitmap != null) {
			// Cancelling first stops a load still running for this recycled ImageView from
			// replacing the cached cover later.
			ImageManager.getImageLoader(mActivity).cancelDisplayTask(imageView);
			imageView.setImageBitmap(bitmap);
		} else {
			// On a cache miss the loader fetches the cover with options sized by getOption, and
			// the listener shows the mask when the load completes.
			ImageManager.getImageLoader(mActivity).displayImage(url, imageView,
					getOption(container), new MyImageLoadListener(mask));
		}
	}

	private DisplayImageOptions getOption(View view) {
		// The container must carry LinearLayout.LayoutParams, which getView assigns to every tile.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		// For one specific model and device-code pair, the cover is requested at a third of the
		// tile's width and height, with 2dp as the last argument. Every other device uses the full
		// tile size and 6dp.
		return Build.MODEL.equals("6045Y")
				&& Build.DEVICE.equals("idol3") ? ImageManager
				.getCommonOptionWithoutImage(lp.width / 3, lp.height / 3,
						(int) Util.getPixelsFromDp(mActivity, 2)) : ImageManager
				.getCommonOptionWithoutImage(lp.width, lp.height,
						(int) Util.getPixelsFromDp(mActivity, 6));
	}

	/**
	 * Hands out levels 0 to 11 at random. Each miss removes one value from the pool, and the pool
	 * refills only after all 12 are used, so no level repeats within one refill. Once a story
	 * index has a level it keeps it.
	 */
	private int getColorLevel(int position) {
		int color;
		if (mColorCache.containsKey(position)) {
			color = mColorCache.get(position);
		} else {
			if (mColorTemporary.size() == 0) {
				for (int i = 0; i < COLOR_SIZE; i++) {
					mColorTemporary.add(i);
				}
			}
			color = mColorTemporary.remove(mRandom.nextInt(mColorTemporary
					.size()));
			mColorCache.put(position, color);
		}
		return color;
	}

	/**
	 * Times that DateUtil counts as today show the today string. Any other time is passed to
	 * DateUtil's formatter as a decimal string.
	 */
	private String getTime(long createTime) {
		String time;
		if (DateUtil.isToday(createTime)) {
			time = mActivity.getString(R.string.today);
		} else {
			time = DateUtil.getMillToDate5("" + createTime);
		}

		return time;
	}

	/**
	 * Side of the large tile: two thirds of the row width left after 5dp padding on each side,
	 * minus one 5dp gap. At density 3 on a 1080 px screen, padding and gap are 15 px each, the row
	 * is 1050 px, and the result is (2100 - 15) / 3 = 695.
	 */
	private int getBigWidth() {
		int padding = (int) Util.getPixelsFromDp(mActivity, 5);
		int divider = (int) Util.getPixelsFromDp(mActivity, 5);

		int width = mMetrics.widthPixels - padding * 2;
		return (width * 2 - divider) / 3;
	}

	/**
	 * Side of a small tile: the row width minus two 5dp gaps, divided by three. With the same
	 * numbers this is (1050 - 30) / 3 = 340, so a large tile, a small tile and a gap fill 695 +
	 * 340 + 15 = 1050. Two small tiles stacked with a gap also match the large tile: 340 + 15 +
	 * 340 = 695.
	 */
	private int getSmallWidth() {
		int padding = (int) Util.getPixelsFromDp(mActivity, 5);
		int divider = (int) Util.getPixelsFromDp(mActivity, 5);
		int width = mMetrics.widthPixels - padding * 2;
		return (width - divider * 2) / 3;
	}

	/**
	 * Three parallel sets of views, one set per tile in a row, plus one click listener for each
	 * tile.
	 */
	class ViewHolder {
		View layout1;
		ImageView image1;
		TextView title1;
		TextView time1;
		View mask1;
		View layout2;
		ImageView image2;
		TextView time2;
		TextView title2;
		View mask2;
		View layout3;
		ImageView image3;
		TextView time3;
		TextView title3;
		View mask3;
		MyListener listener1, listener2, listener3;
	}

}
