/*
 * Binds a share panel's grid of platforms to share actions. A constructor locates the grid, a
 * header text and a divider, either in a layout it inflates or in a view the caller supplies.
 * builderShareTypeView fills the grid and installs a click handler. On each click the handler
 * looks up an official text record keyed by "app" or "story" and by "weibo", "tencent" or "other",
 * or falls back to string resources, then shares through one ShareControl. builderShareTitleView
 * sets a flag that each click reads at click time, so it takes effect whichever order the two are
 * called in. sharePlatformViewBuilder shares straight to one platform without the grid.
 */
package com.ralsadex.lehuo.share;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.ralsadex.lehuo.Constants;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.db.OfficalDAO;
import com.ralsadex.lehuo.model.Offical;
import com.ralsadex.lehuo.ui.adapter.ShareAdapter;
import com.ralsadex.lehuo.util.LogUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ShareViewBuilder {

	private Activity mActivity;
	/**
	 * False until builderShareTitleView runs; each click reads it to choose the "app" or "story"
	 * lookup key and the matching fallback string.
	 */
	private boolean isShareForApp;

	public ShareViewBuilder(Activity activity) {
		this.mActivity = activity;
		share_layout = View.inflate(mActivity, R.layout.shareview, null);
		initView(share_layout);
	}

	/**
	 * The supplied view must contain the gv_share_type, tv_share_friends and diliver_view ids; the
	 * header and divider are used without a null check.
	 */
	public ShareViewBuilder(Activity activity, View shareView) {
		this.mActivity = activity;
		share_layout = shareView;
		initView(share_layout);
	}

	private View share_layout;
	private GridView gv_share;
	private TextView tv_share_friends;
	private View diliver_view;

	/**
	 * Lookups go through the share_layout field rather than the parameter; both constructors set
	 * that field before calling here, so the two are the same view.
	 */
	private void initView(View shView) {

		gv_share = (GridView) share_layout.findViewById(R.id.gv_share_type);
		tv_share_friends = (TextView) share_layout.findViewById(R.id.tv_share_friends);
		diliver_view = share_layout.findViewById(R.id.diliver_view);
	}

	/**
	 * 设置分享平台列表及分享内容，列表为空时使用默认平台
	 * 
	 * @param shareLists 分享平台列表，可为 null
	 * @return
	 */
	public ShareViewBuilder builderShareTypeView(final List<SHARE_MEDIA> shareLists, final Object imageObject,
			final String content, final String title, final String link) {

		LogUtil.e("zc", "&&&content:" + content);
		LogUtil.e("zc", "&&&title:" + title);

		// A fresh copy, so later changes to the caller's list cannot shift it; the adapter and the
		// click listener share this one list, so a grid position indexes the clicked platform.
		final List<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>();
		if (shareLists == null) {

			platforms.add(SHARE_MEDIA.WEIXIN_CIRCLE);
			platforms.add(SHARE_MEDIA.WEIXIN);
			platforms.add(SHARE_MEDIA.SINA);
			platforms.add(SHARE_MEDIA.QZONE);
			platforms.add(SHARE_MEDIA.DOUBAN);
			platforms.add(SHARE_MEDIA.QQ);
		} else {

			platforms.addAll(shareLists);
		}

		final ShareAdapter shareAdapter = new ShareAdapter(platforms, mActivity);
		// One ShareControl serves every click from this grid. Values a click sets stay for later
		// clicks: after a story Douban click empties the link, a later WEIXIN click, which never
		// sets the link, shares with it empty.
		final ShareControl shareUtil = new ShareControl(mActivity);
		shareUtil.setShareImage(imageObject);
		shareUtil.setShareLink(link);
		shareUtil.setShareTitle(title);
		shareUtil.setShareContent(content);

		// A layout without the grid gets no adapter and no listener, but the builder is still
		// returned.
		if (gv_share != null) {
			gv_share.setAdapter(shareAdapter);
			gv_share.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					String mContent = "";
					Offical offical;
					// Sina: the text from the record, or the fallback string with the link,
					// replaces the content; the record's image and title apply only when its
					// content is non-empty.
					if (platforms.get(position) == SHARE_MEDIA.SINA) {

						if (isShareForApp) {

							offical = OfficalDAO.getInstance().queryOffical("app", "weibo");

							if (offical != null && !TextUtils.isEmpty(offical.getContent())) {

								mContent = handleOfficalContent(offical, title, link);
								handleImgAndTitle(offical, shareUtil);
							} else {

								mContent = mActivity.getString(R.string.share_app_on_sine_content,
										"\u7f8e\u4e3d\u6545\u4e8b", link);
							}
						} else {

							offical = OfficalDAO.getInstance().queryOffical("story", "weibo");
							if (offical != null && !TextUtils.isEmpty(offical.getContent())) {

								mContent = handleOfficalContent(offical, title, link);
								handleImgAndTitle(offical, shareUtil);
							} else {

								mContent = mActivity.getString(R.string.share_story_on_sina_content,
										mActivity.getString(R.string.app_name), title, link);
							}
						}

						shareUtil.setShareContent(mContent);

					} else if (platforms.get(position) == SHARE_MEDIA.WEIXIN_CIRCLE) {

						if (isShareForApp) {

							offical = OfficalDAO.getInstance().queryOffical("app", "tencent");
							if (offical != null && !TextUtils.isEmpty(offical.getContent())) {

								mContent = handleOfficalContent(offical, title, link);
							} else {

								mContent = mActivity.getString(R.string.share_app_on_wx_content);
							}
						} else {
							offical = OfficalDAO.getInstance().queryOffical("story", "tencent");
							if (offical != null && !TextUtils.isEmpty(offical.getContent())) {

								mContent = handleOfficalContent(offical, title, link);
							} else {

								mContent = mActivity.getString(R.string.share_story_on_other_content, title, "");
							}
						}

						// Unlike the other branches, the record's image is used whenever it has
						// one, even when its content was empty and the fallback text was chosen.
						if (offical != null && !TextUtils.isEmpty(offical.getImage())) {

							shareUtil.setShareImage(offical.getImage());
						}
						// The composed text goes into the title; the content stays whatever was
						// passed in or set by an earlier click.
						shareUtil.setShareTitle(mContent);

					} else if (platforms.get(position) == SHARE_MEDIA.WEIXIN) {

						if (!isShareForApp) {
							offical = OfficalDAO.getInstance().queryOffical("story", "tencent");

							if (offical != null && !TextUtils.isEmpty(offical.getContent())) {

								mContent = handleOfficalContent(offical, title, link);
								handleImgAndTitle(offical, shareUtil);
							} else {

								mContent = mActivity.getString(R.string.share_story_on_other_content, title, "");
							}
						} else {
							offical = OfficalDAO.getInstance().queryOffical("app", "tencent");

							if (offical != null && !TextUtils.isEmpty(offical.getContent())) {

								mContent = handleOfficalContent(offical, title, link);
								handleImgAndTitle(offical, shareUtil);
							} else {

								mContent = mActivity.getString(R.string.share_app_on_wx_content,
										"\u7f8e\u4e3d\u6545\u4e8b", "");
							}
						}

						shareUtil.setShareContent(mContent);
					} else if (platforms.get(position) == SHARE_MEDIA.QQ) {

						if (!isShareForApp) {

							offical = OfficalDAO.getInstance().queryOffical("story", "tencent");
							if (offical != null && !TextUtils.isEmpty(offical.getContent())) {

								mContent = handleOfficalContent(offical, title, link);
								handleImgAndTitle(offical, shareUtil);
							} else {

								mContent = mActivity.getString(R.string.share_story_on_qq_content);
							}
							// Only the story case sets content. In the app case below, the
							// record's image and title are applied if present and the content is
							// left as it was.
							shareUtil.setShareContent(mContent);

						} else {

							offical = OfficalDAO.getInstance().queryOffical("app", "tencent");
							handleImgAndTitle(offical, shareUtil);
						}
					} else if (platforms.get(position) == SHARE_MEDIA.DOUBAN) {

						if (!isShareForApp) {
							offical = OfficalDAO.getInstance().queryOffical("story", "other");

							if (offical != null && !TextUtils.isEmpty(offical.getContent())) {

								mContent = handleOfficalContent(offical, title, link);
								handleImgAndTitle(offical, shareUtil);
							} else {

								mContent = mActivity.getString(R.string.share_story_on_douban_content, title, link);
							}

							// For story Douban the link is cleared, so the only link shared is any
							// one inside the text.
							shareUtil.setShareLink("");
						} else {

							offical = OfficalDAO.getInstance().queryOffical("app", "other");
							if (offical != null && !TextUtils.isEmpty(offical.getContent())) {

								mContent = handleOfficalContent(offical, title, link);
								handleImgAndTitle(offical, shareUtil);
							} else {

								mContent = mActivity.getString(R.string.share_app_on_other_content,
										"\u7f8e\u4e3d\u6545\u4e8b", link);

							}

							// App Douban always ends with this fixed image, overriding any image
							// the record set above.
							shareUtil.setShareImage(Constants.DOUBAN_SHARE_IMG);
						}

						shareUtil.setShareContent(mContent);
					} else {

						// Any other platform, QZONE or anything in a caller list, takes only image
						// and title from a tencent record; content is left unchanged.
						if (!isShareForApp) {

							offical = OfficalDAO.getInstance().queryOffical("story", "tencent");
						} else {

							offical = OfficalDAO.getInstance().queryOffical("app", "tencent");
						}

						handleImgAndTitle(offical, shareUtil);
					}

					// The whole platform list is passed to init on every click, not just the one
					// being shared.
					shareUtil.init(platforms);
					// The listener's callbacks are empty, so nothing is reported when a share
					// starts or finishes.
					shareUtil.shareOnPlatform(platforms.get(position), new SocializeListeners.SnsPostListener() {

						@Override
						public void onStart() {

						}

						@Override
						public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {

						}
					});
				}
			});
		}
		return this;
	}

	/**
	 * Does nothing for a null record. A field overrides the ShareControl value only when it is
	 * non-empty, so an empty image or title keeps the earlier value.
	 */
	private void handleImgAndTitle(Offical offical, ShareControl shareControl) {

		if (offical != null) {

			if (!TextUtils.isEmpty(offical.getImage())) {

				shareControl.setShareImage(offical.getImage());
			}

			if (!TextUtils.isEmpty(offical.getTitle())) {

				shareControl.setShareTitle(offical.getTitle());
			}
		}
	}

	// Fills the #App_Name#, #Story_Name# and #url# placeholders of the official share text
	private String handleOfficalContent(Offical offical, final String title, String shareUrl) {

		// Every occurrence of each placeholder is replaced. For example, "Read #Story_Name# at
		// #url#" with title "Moon" and link "L" gives "Read Moon at L". A null title or link makes
		// String.replace throw.
		return offical.getContent().replace("#App_Name#", "\u7f8e\u4e3d\u6545\u4e8b")
				.replace("#Story_Name#", title).replace("#url#", shareUrl);
	}

	/**
	 * 标记为分享应用
	 * 
	 * @return
	 */
	public ShareViewBuilder builderShareTitleView(String shareContentStr) {

		// Never cleared, so every later click uses app texts. The header above the grid shows.
		isShareForApp = true;
		// Showing the header text and the divider is the only visible effect; the flag changes
		// only the texts chosen at click time.
		tv_share_friends.setVisibility(View.VISIBLE);
		diliver_view.setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * Uses the caller's texts as given, with no official-record lookup and no regard for
	 * isShareForApp; each platform combines title, content and link in its own way.
	 */
	public void sharePlatformViewBuilder(final SHARE_MEDIA platform, final Object imageObject, final String content,
			final String title, final String link) {

		LogUtil.e("wf", "platform=" + platform + " imageObject=" + imageObject + " content=" + content + " title="
				+ title + " link=" + link);
		final ShareControl shareControl = new ShareControl(mActivity);
		// When the image is null, no image is set, so whatever ShareControl starts with is kept.
		if (imageObject != null) {
			shareControl.setShareImage(imageObject);
		}

		String shareStr = "";
		if (platform == SHARE_MEDIA.SINA) {

			shareControl.setShareTitle(title);
			// The link is joined to the content with no separator: content "Read" and link "L"
			// give "ReadL".
			shareStr = content + link;
			shareControl.setShareContent(shareStr);
		} else if (platform == SHARE_MEDIA.WEIXIN) {

			shareControl.setShareTitle(title);
			shareControl.setShareContent(content);
			shareControl.setShareLink(link);
		} else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
			shareControl.setShareLink(link);
			// Title and content are joined with a newline, and that one string is used as both
			// content and title: "T" and "C" give "T\nC".
			shareStr = title + "\n" + content;
			shareControl.setShareContent(shareStr);
			shareControl.setShareTitle(shareStr);
		} else if (platform == SHARE_MEDIA.DOUBAN) {
			shareStr = content + link;
			shareControl.setShareTitle(title);
			shareControl.setShareContent(shareStr);
		} else if (platform == SHARE_MEDIA.QQ) {
			shareControl.setShareTitle(title);
			shareControl.setShareContent(content);
			shareControl.setShareLink(link);
		} else if (platform == SHARE_MEDIA.QZONE) {
			shareControl.setShareTitle(title);
			shareControl.setShareContent(content);
			shareControl.setShareLink(link);
		}

		LogUtil.e("wf", "platform=" + platform + " shareStr=" + shareStr);
		// init gets a list holding only the target platform. A platform matched by none of the
		// branches above still gets shared, with no text set and shareStr left empty.
		List<SHARE_MEDIA> shareLists = new ArrayList<SHARE_MEDIA>();
		shareLists.add(platform);

		shareControl.init(shareLists);
		shareControl.shareOnPlatform(platform, new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {
			}
		});
	}
}
