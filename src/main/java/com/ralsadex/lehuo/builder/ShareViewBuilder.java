/*
 * Fills a share panel with a grid of share platforms and shares to the platform the user taps.
 * Before sharing, it sets the title, content, link and image on a ShareControl for that platform.
 * A constructor binds the panel, either from the activity's layout or from a given view.
 * builderShareTypeView then installs the grid adapter and the tap handler, and
 * builderShareTitleView switches the panel into app-sharing mode. The isShareForApp flag is read
 * inside the tap handler, so it affects every later tap whichever builder method ran first.
 */
package com.ralsadex.lehuo.builder;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.ralsadex.lehuo.Constants;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.adapter.ShareAdapter;
import com.ralsadex.lehuo.control.ShareControl;
import com.ralsadex.lehuo.util.LogUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.ArrayList;
import java.util.List;

public class ShareViewBuilder {

	private Activity mActivity;
	private View share_layout;
	private GridView gv_share;
	private TextView tv_share_friends;
	private View diliver_view;
	private boolean isShareForApp;

	/**
	 * Searches the activity's current content for ll_share_layout, so the layout must already be
	 * set; if the view is absent, share_layout is null and initView throws a NullPointerException.
	 */
	public ShareViewBuilder(Activity activity) {
		mActivity = activity;
		share_layout = mActivity.findViewById(R.id.ll_share_layout);
		initView(share_layout);
		tv_share_friends = (TextView) share_layout
				.findViewById(R.id.tv_share_friends);
	}

	/**
	 * Uses the given view as the panel instead of searching the activity, so that view must
	 * contain the same child ids.
	 */
	public ShareViewBuilder(Activity activity, View view) {
		mActivity = activity;
		share_layout = view;
		initView(share_layout);
	}

	/**
	 * Looks children up in share_layout, so that field must be assigned before this runs; a child
	 * id missing from the panel leaves its field null.
	 */
	private void initView(View view) {
		gv_share = (GridView) share_layout.findViewById(R.id.gv_share_type);
		tv_share_friends = (TextView) share_layout
				.findViewById(R.id.tv_share_friends);
		diliver_view = share_layout.findViewById(R.id.diliver_view);
	}

	public ShareViewBuilder builderShareTypeView(List<SHARE_MEDIA> lists,
			Object image_url, String content, String title, String shareHref) {
		// Works on its own copy, so the grid and the position-to-platform mapping do not follow
		// later changes to the caller's list; a null list falls back to six default platforms.
		final List<SHARE_MEDIA> shareLists = new ArrayList<SHARE_MEDIA>();
		if (lists == null) {
			shareLists.add(SHARE_MEDIA.WEIXIN_CIRCLE);
			shareLists.add(SHARE_MEDIA.WEIXIN);
			shareLists.add(SHARE_MEDIA.SINA);
			shareLists.add(SHARE_MEDIA.QZONE);
			shareLists.add(SHARE_MEDIA.DOUBAN);
			shareLists.add(SHARE_MEDIA.QQ);
		} else
			shareLists.addAll(lists);

		final ShareAdapter shareAdapter = new ShareAdapter(shareLists, mActivity);

		// One ShareControl serves every tap on this grid, and nothing resets it between taps, so a
		// value set for one platform stays set for later taps on other platforms.
		final ShareControl shareUtil = new ShareControl(mActivity);
		shareUtil.setShareImage(image_url);
		shareUtil.setShareLink(shareHref);
		shareUtil.setShareTitle(title);
		shareUtil.setShareContent(content);
		// With no grid view in the panel, nothing is installed and the builder is returned
		// unchanged.
		if (gv_share != null) {
			gv_share.setAdapter(shareAdapter);
			gv_share.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String shareContent;
					// In app-sharing mode, Sina text is formatted from the title and link;
					// otherwise the app name is passed as the first format argument.
					if (shareLists.get(position) == SHARE_MEDIA.SINA) {
						if (isShareForApp) {
							shareContent = mActivity.getString(
									R.string.share_app_on_sine_content, title,
									shareHref);
						} else {
							shareContent = mActivity.getString(
									R.string.share_story_on_sina_content,
									mActivity.getString(R.string.app_name),
									title, shareHref);
							LogUtil.e("savestory web", shareContent);
						}
						shareUtil.setShareContent(shareContent);
					} else if (shareLists.get(position) == SHARE_MEDIA.WEIXIN_CIRCLE) {
						// Moments takes the title and content joined by a newline as its title.
						shareUtil.setShareTitle(title + "\n" + content);
						shareUtil.init(shareLists);
					} else if (shareLists.get(position) == SHARE_MEDIA.DOUBAN) {
						// Outside app-sharing mode, the link is embedded in formatted text and the
						// separate link is cleared. In app-sharing mode, a fixed image is used and
						// the link is appended directly, so content "Hi " with link "h1" gives "Hi
						// h1".
						if (!isShareForApp) {
							shareContent = mActivity.getString(
									R.string.share_story_on_douban_content,
									title, shareHref);
							LogUtil.e("savestory web", shareContent);
							shareUtil.setShareContent(shareContent);
							shareUtil.setShareLink("");
						} else {
							shareUtil.setShareImage(Constants.DOUBAN_SHARE_IMG);
							shareUtil.setShareContent(content + shareHref);
						}
					}
					// Runs after the per-platform setters so that the share uses the values just
					// set.
					shareUtil.init(shareLists);
					shareUtil.shareOnPlatform(shareLists.get(position),
							new SocializeListeners.SnsPostListener() {
								@Override
								public void onStart() {
								}

								@Override
								public void onComplete(SHARE_MEDIA platform,
										int status, SocializeEntity entity) {

								}
							});

				}

			});
		}
		return this;
	}

	/**
	 * Turns on app-sharing mode, which changes how Sina and Douban taps build their text, and
	 * shows the label and divider; a null or empty title keeps the label's current text.
	 */
	public ShareViewBuilder builderShareTitleView(String title) {
		isShareForApp = true;
		if (!TextUtils.isEmpty(title)) {
			tv_share_friends.setText(title);
		}
		diliver_view.setVisibility(View.VISIBLE);
		tv_share_friends.setVisibility(View.VISIBLE);
		return this;
	}
}
