/*
 * Wraps the Umeng social SDK for sharing a title, text, link and one image. Setters store these
 * values; init registers login handlers for the requested platforms and then builds one
 * share-content object per platform from the current values. The values must therefore be set
 * before init, since later changes reach the SDK only on the next init. openShare shows the share
 * panel, while shareOnPlatform sets the values, can choose a platform from the stored login type,
 * runs init and shares directly.
 */
package com.ralsadex.lehuo.share;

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

public class ShareControl {

    /**
     * Every configuration and share call goes through this one controller.
     */
    private final UMSocialService mController = UMServiceFactory
            .getUMSocialService("com.umeng.login");
    private Activity mActivity;
    private Context mContext;
    private String shareTitle;
    private String shareContent;
    private String shareLink;
    /**
     * At most one of these four image fields is non-null after any image setter.
     */
    private File shareImgFile;
    private Integer shareIconId;
    private String shareImgPath;
    private Bitmap shareBitmap;

    /**
     * Defaults are a fixed title, a link and the launcher icon; the content stays null until it is
     * set.
     */
    public ShareControl(Activity act) {
        mActivity = act;
        mContext = act;
        shareTitle = "乐活分享";
        shareLink = "http://www.umeng.com/social";
        shareIconId = R.drawable.ic_launcher;
    }

    /**
     * Each image setter clears the other image fields, so only one source is kept. Objects of
     * other types change nothing. null clears path, file, icon id and bitmap.
     */
    public void setShareImage(Object img_obj) {
        if (img_obj != null) {
            if (img_obj instanceof String) {
                setShareImgResPath((String) img_obj);
            }
            if (img_obj instanceof File) {
                setShareImgResFile((File) img_obj);
            }
            if (img_obj instanceof Integer) {
                setShareImgResId((Integer) img_obj);
            }
            if (img_obj instanceof Bitmap) {
                setShareImgBitmap((Bitmap) img_obj);
            }
        } else {
            shareImgFile = null;
            shareImgPath = null;
            shareIconId = null;
            shareBitmap = null;
        }
    }

    /**
     * A null or empty title is ignored and the previous title kept; setShareContent behaves the
     * same way.
     */
    public void setShareTitle(String titel) {
        if (!TextUtils.isEmpty(titel))
            shareTitle = titel;
    }

    public void setShareContent(String Content) {
        if (!TextUtils.isEmpty(Content))
            shareContent = Content;
    }

    /**
     * Unlike title and content, an empty link replaces the default with "".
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
     * Handlers are registered before the per-platform content is built from the current fields.
     */
    public void init(List<SHARE_MEDIA> lists) {
        configPlatforms(lists);
        setShareContent();
    }

    /**
     * The panel lists these ten platforms in this order, whichever ones init configured; it shows
     * content only from an earlier init.
     */
    public void openShare() {
        mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE,
                SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT, SHARE_MEDIA.DOUBAN,
                SHARE_MEDIA.RENREN, SHARE_MEDIA.EMAIL, SHARE_MEDIA.SMS);
        mController.openShare(mActivity, false);
    }

    /**
     * Each list entry is handled on its own, so WEIXIN and WEIXIN_CIRCLE each run addWXPlatform,
     * and QQ and QZONE each run addQQQZonePlatform; DOUBAN adds nothing.
     */
    private void configPlatforms(List<SHARE_MEDIA> lists) {
        // 添加微信、微信朋友圈平台

        for (SHARE_MEDIA share_MEDIA : lists) {
            if (share_MEDIA == SHARE_MEDIA.WEIXIN_CIRCLE
                    || share_MEDIA == SHARE_MEDIA.WEIXIN) {
                addWXPlatform();
            }
            if (share_MEDIA == SHARE_MEDIA.SINA) {
                mController.getConfig().setSsoHandler(new SinaSsoHandler());
            }
            if (share_MEDIA == SHARE_MEDIA.QZONE
                    || share_MEDIA == SHARE_MEDIA.QQ) {
                addQQQZonePlatform();
            }
            if (share_MEDIA == SHARE_MEDIA.DOUBAN) {

            }
        }
    }

    private void setShareContent() {

        // The Sina handler is set on every call, whether or not SINA was requested.
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        mController.setShareContent(shareContent);  
        UMImage localImage = null;;  
        // Image precedence is path, then file, icon id, bitmap, then the launcher icon as
        // fallback. Normally only one field is set.
        if(!TextUtils.isEmpty(shareImgPath)){
            localImage = new UMImage(mActivity, shareImgPath);
            LogUtil.e("shareImage:", shareImgPath);
        }else if (shareImgFile != null) {  
            localImage = new UMImage(mActivity, shareImgFile);  
        }else if(shareIconId!=null){
            localImage = new UMImage(mActivity, shareIconId);  
            LogUtil.e("shareImage:", shareIconId+"");
        }else if(shareBitmap != null){
            localImage = new UMImage(mActivity, shareBitmap);  
        }else{
            localImage = new UMImage(mActivity, R.drawable.ic_launcher);  
        }
        // 设置微信好友分享内容
        WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setShareContent(shareContent);
        weixinContent.setTitle(shareTitle);
        weixinContent.setTargetUrl(shareLink);
        weixinContent.setShareImage(localImage);
        mController.setShareMedia(weixinContent);

        // 设置微信朋友圈分享内容
        CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setShareContent(shareContent);
        circleMedia.setTitle(shareTitle);
        circleMedia.setShareImage(localImage);
        circleMedia.setTargetUrl(shareLink);
        mController.setShareMedia(circleMedia);

        // 设置QQ空间分享内容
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

        // 设置新浪微博
        SinaShareContent sinaContent = new SinaShareContent();
        sinaContent.setShareContent(shareContent);
        sinaContent.setTitle(shareTitle);
        sinaContent.setShareImage(localImage);
        mController.setShareMedia(sinaContent);

        // 设置豆瓣分享内容
        DoubanShareContent doubanContent = new DoubanShareContent();
        doubanContent.setShareContent(shareContent);
        doubanContent.setShareImage(localImage);
        doubanContent.setTargetUrl(shareLink);
        // Douban uses the link as both target and app website; the controller-level image set next
        // is shared by any platform without its own media.
        doubanContent.setAppWebSite(shareLink);
        mController.setShareImage(localImage);
        mController.setShareMedia(doubanContent);

    }

    /**
     * Registers two WeChat handlers with the same id and secret; the second is marked for Moments.
     */
    private void addWXPlatform() {
        String appId = "YOUR_WEIXIN_APP_ID";
        String appSecret = Constants.WEIXIN_SECRET;
        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(mActivity, appId, appSecret);
        wxHandler.addToSocialSDK();

        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(mActivity, appId,
                appSecret);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
    }

    /**
     * The QQ handler gets a fixed target URL; the QQ content built in setShareContent sets
     * shareLink separately.
     */
    private void addQQQZonePlatform() {
        String appId = "YOUR_QQ_APP_ID";
        String appKey = "YOUR_QQ_APP_KEY";

        // 添加QQ支持, 并且设置QQ分享内容的target url
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(mActivity, appId,
                appKey);
        qqSsoHandler.setTargetUrl("http://www.umeng.com/social");
        qqSsoHandler.addToSocialSDK();

        // 添加QZone平台
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(mActivity, appId,
                appKey);
        qZoneSsoHandler.addToSocialSDK();
    }

    /**
     * Always registers the same six platforms. When no platform is given, the stored login_type
     * decides: 1 shares to Sina with content built from the app name, title and url; 3 shares to
     * WeChat Moments with a replaced title; any other value passes null on to directShare.
     */
    public void shareOnPlatform(Object img_obj, String url, String title,
            String content, SHARE_MEDIA share_MEDIA, SocializeListeners.SnsPostListener listener) {
        List<SHARE_MEDIA> shareLists = new ArrayList<SHARE_MEDIA>();
        shareLists.add(SHARE_MEDIA.WEIXIN_CIRCLE);
        shareLists.add(SHARE_MEDIA.WEIXIN);
        shareLists.add(SHARE_MEDIA.SINA);
        shareLists.add(SHARE_MEDIA.QZONE);
        shareLists.add(SHARE_MEDIA.DOUBAN);
        shareLists.add(SHARE_MEDIA.QQ);
        setShareImage(img_obj);
        setShareLink(url);
        setShareTitle(title);
        setShareContent(content);
        if(share_MEDIA==null){
            switch (SharedPreferenceUtil.getIntData("login_type")) {
                case 1:
                    share_MEDIA = SHARE_MEDIA.SINA;
                    String str = mActivity.getString(R.string.share_story_on_sina_content, mActivity.getString(R.string.app_name), title, url);
                    LogUtil.e("savestory", str);
                    setShareContent(str);
                    break;
                case 3:
                    share_MEDIA = SHARE_MEDIA.WEIXIN_CIRCLE;
                    setShareTitle(mActivity.getString(R.string.share_story_on_other_content, title, ""));
                    break;
            }
        }
        init(shareLists);
        shareOnPlatform(share_MEDIA, listener);
    }

    /**
     * Shares straight to one platform with the content from the last init, without showing the
     * panel.
     */
    public void shareOnPlatform(SHARE_MEDIA share_MEDIA,
            SocializeListeners.SnsPostListener listener2) {
        mController.directShare(mContext, share_MEDIA, listener2);
    }

}
