/*
 * Prepares share content for several social platforms through the social SDK and sends it. Setters
 * fill in the title, text, link and one image source. init then registers platform handlers and
 * copies the current fields into per-platform content objects, so setters must run before init to
 * take effect. shareOnPlatform(Object, ...) runs that whole sequence and then shares directly to
 * one platform, taking the platform from the stored login_type when none is given; openShare shows
 * the SDK's share board instead.
 */
package com.ralsadex.lehuo.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ralsadex.lehuo.Constants;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.util.LogUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.DoubanShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 分享
 * 
 */
public class ShareControl {

	private Activity mActivity;
	private Context mContext;
	/**
	 * Uses the same service descriptor as LoginControl.
	 */
	private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
	private String shareTitle;
	private String shareContent;
	private String shareLink;
	/**
	 * The four image sources below are mutually exclusive: each private setter stores one and
	 * clears the other three.
	 */
	private String shareImgPath;
	private Integer shareIconId;
	private File shareImgFile;
	private Bitmap shareBitmap;

	/**
	 * Title, link and icon start with defaults; content stays null until setShareContent receives
	 * non-empty text.
	 */
	public ShareControl(Activity activity) {
		mActivity = activity;
		mContext = activity;
		shareTitle = "乐活分享";
		shareLink = "http://www.umeng.com/social";
		shareIconId = R.drawable.ic_launcher;
	}

	/**
	 * Accepts a String path, File, Integer resource id or Bitmap; any other type changes nothing.
	 * null clears the path, file, icon id and bitmap.
	 */
	public void setShareImage(Object imgFile) {
		if (imgFile != null) {
			if (imgFile instanceof String)
				setShareImgResPath((String) imgFile);
			if (imgFile instanceof File)
				setShareImgResFile((File) imgFile);
			if (imgFile instanceof Integer)
				setShareImgResId((Integer) imgFile);
			if (imgFile instanceof Bitmap)
				setShareImgBitmap((Bitmap) imgFile);
		} else {
			shareImgFile = null;
			shareImgPath = null;
			shareIconId = null;
			shareBitmap = null;
		}

	}

	/**
	 * A null or empty title is ignored, so the previous title is kept.
	 */
	public void setShareTitle(String title) {
		if (!TextUtils.isEmpty(title))
			shareTitle = title;
	}

	public void setShareContent(String content) {
		if (!TextUtils.isEmpty(content))
			shareContent = content;
	}

	/**
	 * Unlike the title and content setters, an empty link is not ignored: it replaces the old link
	 * with an empty string.
	 */
	public void setShareLink(String link) {
		if (!TextUtils.isEmpty(link))
			shareLink = link;
		else
			shareLink = "";
	}

	private void setShareImgResId(Integer id) {
		shareIconId = id;
		shareImgFile = null;
		shareImgPath = null;
		shareBitmap = null;
	}

	private void setShareImgResFile(File file) {
		shareImgFile = file;
		shareImgPath = null;
		shareIconId = null;
		shareBitmap = null;
	}

	private void setShareImgResPath(String path) {
		shareImgPath = path;
		shareImgFile = null;
		shareIconId = null;
		shareBitmap = null;
	}

	private void setShareImgBitmap(Bitmap bit) {
		shareBitmap = bit;
		shareImgPath = null;
		shareImgFile = null;
		shareIconId = null;
	}

	/**
	 * Order matters: handlers for the listed platforms are registered before content built from
	 * the current fields is attached.
	 */
	public void init(List<SHARE_MEDIA> lists) {
		configPlatforms(lists);
		setShareContent();
	}

	public void openShare() {
		// The share board always offers these ten platforms, whichever ones init registered
		// handlers for.
		mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QQ,
				SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT, SHARE_MEDIA.DOUBAN, SHARE_MEDIA.RENREN,
				SHARE_MEDIA.EMAIL, SHARE_MEDIA.SMS);
		mController.openShare(mActivity, false);
	}

	/**
	 * Each pair shares one helper, so for the six-entry list in shareOnPlatform, addWXPlatform and
	 * addQQQZonePlatform each run twice.
	 */
	private void configPlatforms(List<SHARE_MEDIA> lists) {

		for (SHARE_MEDIA media : lists) {

			if (media == SHARE_MEDIA.WEIXIN_CIRCLE || media == SHARE_MEDIA.WEIXIN)
				addWXPlatform();

			if (media == SHARE_MEDIA.SINA)
				mController.getConfig().setSsoHandler(new SinaSsoHandler());

			if (media == SHARE_MEDIA.QZONE || media == SHARE_MEDIA.QQ)
				addQQQZonePlatform();
		}
	}

	private void setShareContent() {

		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		mController.setShareContent(shareContent);
		UMImage localImage;
		// Image precedence is path, then file, then icon id, then bitmap, then the launcher icon.
		// Since only one source is ever set, after setShareImage(null) the launcher icon is used.
		if (!TextUtils.isEmpty(shareImgPath)) {
			localImage = new UMImage(mActivity, shareImgPath);
			LogUtil.e("shareImage:", shareImgPath);
		}

		else if (shareImgFile != null)
			localImage = new UMImage(mActivity, shareImgFile);
		else if (shareIconId != null) {
			localImage = new UMImage(mActivity, shareIconId);
			LogUtil.e("shareImage:", shareIconId + "");
		} else if (shareBitmap != null)
			localImage = new UMImage(mActivity, shareBitmap);
		else

			localImage = new UMImage(mActivity, R.drawable.ic_launcher);
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(shareContent);
		weixinContent.setTitle(shareTitle);
		weixinContent.setTargetUrl(shareLink);
		weixinContent.setShareImage(localImage);
		mController.setShareMedia(weixinContent);

		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareContent(shareContent);
		circleMedia.setTitle(shareTitle);
		circleMedia.setShareImage(localImage);
		circleMedia.setTargetUrl(shareLink);
		mController.setShareMedia(circleMedia);

		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareContent(shareContent);
		qzone.setTargetUrl(shareLink);
		qzone.setTitle(shareTitle);
		qzone.setShareImage(localImage);
		mController.setShareMedia(qzone);
		// 设置QQ分享内容
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareContent(shareContent);
		qqShareContent.setTitle(shareTitle);
		qqShareContent.setShareImage(localImage);
		qqShareContent.setTargetUrl(shareLink);
		mController.setShareMedia(qqShareContent);

		// Sina content gets no target URL; for Sina logins, shareOnPlatform puts the link into the
		// text instead.
		SinaShareContent sinaContent = new SinaShareContent();
		sinaContent.setShareContent(shareContent);
		sinaContent.setTitle(shareTitle);
		sinaContent.setShareImage(localImage);

		mController.setShareMedia(sinaContent);

		DoubanShareContent doubanContent = new DoubanShareContent();
		doubanContent.setShareContent(shareContent);
		doubanContent.setShareImage(localImage);
		doubanContent.setTargetUrl(shareLink);
		doubanContent.setAppWebSite(shareLink);
		// Also sets the image on the controller itself, besides the per-platform content objects.
		mController.setShareImage(localImage);
		mController.setShareMedia(doubanContent);
	}

	/**
	 * Registers two WeChat handlers with the same credentials; the second is set to post to the
	 * circle, which backs WEIXIN_CIRCLE.
	 */
	private void addWXPlatform() {
		String appId = "YOUR_WX_APP_ID";
		// appsecret
		String appSecret = Constants.WINXN_SECRET;
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(mActivity, appId, appSecret);
		wxHandler.addToSocialSDK();

		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(mActivity, appId, appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}

	/**
	 * QQ and QZone share one app id and key; only the QQ handler gets a fixed target URL.
	 */
	private void addQQQZonePlatform() {
		String appId = "YOUR_QQ_APP_ID";
		String appKey = "YOUR_QQ_APP_KEY";
		// 添加QQ支持, 并且设置QQ分享内容的target url
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(mActivity, appId, appKey);
		qqSsoHandler.setTargetUrl("http://www.umeng.com/social");
		qqSsoHandler.addToSocialSDK();
		// 添加QQ空间SSO授权支持
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(mActivity, appId, appKey);
		qZoneSsoHandler.addToSocialSDK();
	}

	/**
	 * Applies the arguments through the setters, so an empty title or content keeps its earlier
	 * value. When media is null it comes from login_type: 1 chooses SINA, with the content rebuilt
	 * from a string resource using the app name, title and link; 3 chooses WEIXIN_CIRCLE, with a
	 * resource string as the title. For any other type media stays null.
	 */
	public void shareOnPlatform(Object imgFile, String link, String title, String content, SHARE_MEDIA media, SocializeListeners.SnsPostListener listener) {
		List<SHARE_MEDIA> shareLists = new ArrayList<SHARE_MEDIA>();
		shareLists.add(SHARE_MEDIA.WEIXIN_CIRCLE);
		shareLists.add(SHARE_MEDIA.WEIXIN);
		shareLists.add(SHARE_MEDIA.SINA);
		shareLists.add(SHARE_MEDIA.QZONE);
		shareLists.add(SHARE_MEDIA.DOUBAN);
		shareLists.add(SHARE_MEDIA.QQ);

		setShareImage(imgFile);
		setShareLink(link);
		setShareTitle(title);
		setShareContent(content);
		if (media == null) {
			if (SharedPreferenceUtil.getIntData("login_type") == 1) {
				media = SHARE_MEDIA.SINA;
				content = mActivity.getString(R.string.share_story_on_sina_content, mActivity.getString(R.string.app_name), title, link);
				LogUtil.e("savestory", content);
				setShareContent(content);
			}
			if (SharedPreferenceUtil.getIntData("login_type") == 3) {

				media = SHARE_MEDIA.WEIXIN_CIRCLE;
				setShareTitle(mActivity.getString(R.string.share_story_on_other_content));
			}
		}
		// Runs after all the setters so that the content it builds reflects these arguments.
		init(shareLists);
		shareOnPlatform(media, listener);
	}

	/**
	 * Shares straight to one platform using whatever content init last attached to the controller.
	 */
	public void shareOnPlatform(SHARE_MEDIA media, SocializeListeners.SnsPostListener listener) {

		mController.directShare(mContext, media, listener);
	}

}
