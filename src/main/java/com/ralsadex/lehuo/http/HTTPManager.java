/*
 * Builds the parameter maps for the app's server requests and hands each one to HTTPClient (get,
 * normalPost, getAuth, getByUrl), or to HttpMultipartPost for file uploads; the typed HTTPCallback
 * passed in receives the parsed reply. Most methods first call addBaseParam, which copies the
 * stored login type and user id from SharedPreferenceUtil, so those values must be saved before
 * these calls can identify a user. Numbers are sent as text made by string concatenation. Upload
 * methods fill a LinkedHashMap, so the multipart parts go out in the order they were put.
 * getTemplteLocalList works on its own thread: it rewrites the template task rows in DBControl and
 * then starts their downloads.
 */
package com.ralsadex.lehuo.http;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.Constants;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.login.UserUtils;
import com.ralsadex.lehuo.model.ActBean;
import com.ralsadex.lehuo.model.CloudGalleryBean;
import com.ralsadex.lehuo.model.CloudMedaiItemBean;
import com.ralsadex.lehuo.model.CloudMediaListBean;
import com.ralsadex.lehuo.model.H5Templete;
import com.ralsadex.lehuo.model.MusicCategory;
import com.ralsadex.lehuo.model.MusicList;
import com.ralsadex.lehuo.model.Offical;
import com.ralsadex.lehuo.model.PraiseBean;
import com.ralsadex.lehuo.model.StickerList;
import com.ralsadex.lehuo.model.StickerType;
import com.ralsadex.lehuo.model.Story;
import com.ralsadex.lehuo.model.StoryLikeBean;
import com.ralsadex.lehuo.model.StoryListBean;
import com.ralsadex.lehuo.model.StoryListItemBean;
import com.ralsadex.lehuo.model.SubtitleList;
import com.ralsadex.lehuo.model.Tag;
import com.ralsadex.lehuo.model.TempleteTaskInfo;
import com.ralsadex.lehuo.model.UserInfo;
import com.ralsadex.lehuo.model.VersionBean;
import com.ralsadex.lehuo.model.WXAuthBean;
import com.ralsadex.lehuo.template.DBControl;
import com.ralsadex.lehuo.template.TempleteHttpCallBackNew;
import com.ralsadex.lehuo.util.LogUtil;
import com.ralsadex.lehuo.util.MediaFile;
import com.umeng.message.UmengRegistrar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPManager {

	/**
	 *
	 *            获取可用的字幕列表
	 * 
	 * 
	 */
	public static void getSubtiles(long templateTypeId,
			 int pageIndex,
			 HTTPCallback<SubtitleList> callback) {

		HashMap<String, String> params = new HashMap<String, String>();
		// Adds utype and uid from preferences; the two numbers are sent as decimal text, so a
		// pageIndex of 3 becomes "3".
		addBaseParam(params);

		params.put("templateTypeId", templateTypeId + "");
		params.put("pageNo", pageIndex + "");

		HTTPClient.get("templatetextlist", params, callback);
	}

	/**
	 *
	 *       统计字幕云
	 */
	public static void uploadSubtileClick(String textId) {

		HashMap<String, String> params = new HashMap<String, String>();
		addBaseParam(params);

		params.put("textId", textId);

		// No callback is passed, so nothing here waits on or handles the reply to this click
		// count.
		HTTPClient.get("clicktext", params, null);
	}

	/**
	 *
	 *            获取可用的音乐分类列表
	 * 
	 * 
	 */
	public static void getMusicCategory(HTTPCallback<ArrayList<MusicCategory>> callback) {

		// Passes null rather than a map, so this request gets no base params from this class.
		HTTPClient.get("musictypes", null, callback);
	}

	/**
	 *
	 *            获取音乐列表
	 */
	public static void getMusicList(int pageNo, int musicTypeId,
									  HTTPCallback<MusicList> callback) {
		// addBaseParam is not called here, so this method sends only the music type id and the
		// page number.
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("musicTypeId", musicTypeId+"");
		params.put("pageNo", pageNo + "");

		HTTPClient.get("musiclist", params, callback);
	}

	/**
	 *
	 *            保存故事
	 * 
	 * @param story
	 * @param httpCallback
	 * @param listener
	 */
	public static void saveStory(Story story,
									 HTTPCallback<StoryListItemBean> httpCallback,
									 CustomMultipartEntity.ProgressListener listener) {

		// The map holds Objects so that File values can be sent as file parts, and LinkedHashMap
		// fixes the part order to the order of the puts below. HttpMultipartPost turns any null
		// getter result into an empty text part instead of dropping the key.
		HashMap<String, Object> params = new LinkedHashMap<String, Object>();
		addBaseParam(params);

		params.put("title", story.getTitle());
		params.put("coverPic", story.getCoverPic());
		params.put("templateId", story.getTemplateId());
		params.put("musicId", story.getMusicId());
		params.put("secretFlag", story.getSecretFlag());
		params.put("tags", story.getTags());
		params.put("location", story.getLocation());
		params.put("scenes", story.getPages());
		params.put("piczip", story.getPicsZip());

		// Sends to a full URL through HttpMultipartPost instead of naming an HTTPClient endpoint.
		// execute returns at once, and both the progress and the parsed reply arrive later on the
		// main thread.
		HttpMultipartPost task = new HttpMultipartPost(
				"http://story.app.example/api/savestory", httpCallback, listener);
		task.execute(params);
	}

	/**
	 *
	 *
	 *            把图片上传到相册
	 * 
	 * @param cloudAlumbID
	 * @param file
	 * @param listener
	 */
	public static void uploadAlbum(long cloudAlumbID, File file, File file_thb,
								   HTTPCallback<CloudMedaiItemBean> httpCallback,
								   CustomMultipartEntity.ProgressListener listener) {

		HashMap<String, Object> params = new LinkedHashMap<String, Object>();
		addBaseParam(params);
		params.put("albumId", cloudAlumbID);
		// contentType is 2 when MediaFile classes the file name as a video, otherwise 1 for an
		// image.
		params.put("contentType", MediaFile.isVideoFileType(file.getName()) ? 2 : 1); // 1：图片
		// 2：视频
		params.put("file", file);
		// The cover key is left out entirely rather than put as null, because a null value would
		// still be sent as an empty coverFile part.
		if (null != file_thb) {
			params.put("coverFile", file_thb);
		}
		HttpMultipartPost task = new HttpMultipartPost(
				"http://story.app.example/api/addalbumcontent", httpCallback, listener);
		task.execute(params);
	}

	/**
	 *
	 *
	 *            设置相册封面
	 * 
	 * @param contentId
	 * @param cloudAlumbID
	 */
	public static void setAlbumCoverPic(long cloudAlumbID, long contentId,
										  HTTPCallback<CloudGalleryBean.CloudGallery> httpCallback) {

		HashMap<String, String> params = new LinkedHashMap<String, String>();
		addBaseParam(params);
		params.put("albumId", cloudAlumbID + "");
		params.put("contentId", contentId + "");

		HTTPClient.get("setalbumcover", params, httpCallback);
	}

	/**
	 *
	 *
	 *            第三方登陆 用户信息获取
	 * 
	 * @param uid
	 * @param token
	 * @param utype
	 */
	public static void getUserInfo(String uid, String token, String utype,
								   HTTPCallback<UserInfo> httpCallback) {

		// uid and utype come from the third-party login arguments instead of addBaseParam, so the
		// stored login values are not read here.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("token", token);
		params.put("utype", utype);
		LogUtil.e("http", "==http: parmas uid=" + uid + ", utype=" + utype);
		HTTPClient.get("getuserinfo", params, httpCallback);

	}

	/**
	 * Takes a raw Map so that both the String maps and the Object maps used for uploads can be
	 * filled. The login type is stored as an int and is sent as text. Callers put their own keys
	 * afterwards, so a later put with the same key replaces these values.
	 */
	private static void addBaseParam(Map param) {
		param.put("utype", "" + SharedPreferenceUtil.getIntData("login_type"));
		param.put("uid", SharedPreferenceUtil.getStringData("user_id"));
	}

	public static void getTemplteLocalList(final Context context) {
		// Runs on a new thread so that the database work and the download start stay off the
		// caller's thread.
		new Thread() {
			@Override
			public void run() {
				ArrayList<TempleteTaskInfo> localTask = DBControl
						.initLocalTemplete();
				// The flag is set before the loop, so it is already true even if a later row
				// fails.
				SharedPreferenceUtil.saveBooleanData("loadLocalTemplete", true);
				for (int i = 0; i < localTask.size(); i++) {
					TempleteTaskInfo t = localTask.get(i);
					// Deletes by baseUrl before inserting, so each template is stored fresh; the
					// download then starts with null callbacks.
					DBControl.getInstance().deleteTaskInfo(t.baseUrl);
					DBControl.getInstance().insertTaskInfo(t);
					t.startDownload(context, null, null);
				}
			}
		}.start();
	}

	/**
	 *
	 *
	 * 发送用户反馈
	 * 
	 * @param content
	 *            ：反馈内容
	 * @param contact
	 *            ：联系方式
	 * @param appVersion
	 *            ：应用版本
	 */
	public static void submitFeedBack(String content, String contact,
										String appVersion, HTTPCallback<String> httpCallback) {

		HashMap<String, String> params = new HashMap<String, String>();
		addBaseParam(params);

		params.put("content", content);
		// contact is left out when it is null or empty, while content and appVersion are always
		// put.
		if (!TextUtils.isEmpty(contact))
			params.put("contact", contact);
		params.put("appVersion", appVersion);

		HTTPClient.normalPost("feedback", params, httpCallback);
	}

	/**
	 *
	 *
	 *            创建相册
	 * 
	 * @param albumId
	 *            ：相册ID，修改时传入
	 * @param title
	 *            ：相册标题
	 * @param description
	 *            ：相册描述
	 */
	public static void saveAlbum(Long albumId, String title,
								   String description,
								   HTTPCallback<CloudGalleryBean.CloudGallery> httpCallback) {

		HashMap<String, String> params = new HashMap<String, String>();
		addBaseParam(params);
		// albumId is a boxed Long so that null can stand for a new album; only a non-null id is
		// sent, as text.
		if (null != albumId)
			params.put("albumId", albumId + "");
		params.put("title", title);
		params.put("description", description);

		HTTPClient.normalPost("savealbum", params, httpCallback);
	}

	/**
	 *
	 *            获取故事列表
	 * 
	 * @param pageSize
	 *            ：每页条数
	 * @param pageNo
	 *            ：页码
	 */
	public static void getStoryList(int pageSize, int pageNo,
									  HTTPCallback<StoryListBean> httpCallback) {

		HashMap<String, String> params = new HashMap<String, String>();
		addBaseParam(params);

		params.put("pageSize", pageSize + "");
		params.put("pageNo", pageNo + "");
		LogUtil.e("http", "==http: parmas" + params.toString());
		HTTPClient.get("storylist", params, httpCallback);

	}

	/**
	 *
	 *            删除故事
	 * 
	 * @param storyIds
	 *            ：要删除的故事id
	 */
	public static void delStoryByIds(String storyIds,
									   HTTPCallback<Object> httpCallback) {

		HashMap<String, String> params = new HashMap<String, String>();
		addBaseParam(params);

		params.put("storyIds", storyIds);
		LogUtil.e("http", "==http delStoryById: parmas" + params.toString());
		HTTPClient.get("deletestorys", params, httpCallback);
	}

	/**
	 *
	 *
	 *            上传经纬度
	 * 
	 * @param location
	 *            ：当前位置
	 * @param httpCallback
	 */

	public static void uplocation(Location location,
									HTTPCallback<Object> httpCallback) {

		HashMap<String, String> params = new HashMap<String, String>();
		addBaseParam(params);
		String deviceToken = UmengRegistrar
				.getRegistrationId(ApplicationImp.getInstance());
		// Returns without any request, and without calling httpCallback, when there is no push
		// registration id or no stored uid. Callers must not count on a reply.
		if (TextUtils.isEmpty(deviceToken) || params.get("uid") == null) {
			return;
		}
		params.put("deviceToken", deviceToken);
		// Coordinates are sent as Java double text; for example, a longitude of 116.4 becomes
		// "116.4".
		params.put("longitude", "" + location.getLongitude());
		params.put("latitude", "" + location.getLatitude());
		LogUtil.e("http", "==http uplocation: parmas" + params.toString());
		HTTPClient.get("uplocation", params, httpCallback);
	}

	/**
	 *
	 *
	 *            获取微信授权
	 * 
	 * @param code
	 *            ：授权码
	 */
	public static void getAuth(String code, HTTPCallback<WXAuthBean> httpCallback) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appid", "YOUR_WECHAT_APP_ID");
		params.put("secret", Constants.WEIXIN_SECRET);
		params.put("code", code+"");
		params.put("grant_type", "authorization_code");
		// The endpoint argument is empty, so the target is chosen inside HTTPClient.getAuth; no
		// base params are added.
		HTTPClient.getAuth("", params, httpCallback);
	}
	/**
	 *
	 *
	 *保存用户信息
	 *
	 */
	public static void upLoadUserInfo(String name, String nickname, String headPic, String unionid, HTTPCallback<Object> httpCallback){
		HashMap<String, String> params = new HashMap<String, String>();
		addBaseParam(params);
		if(!TextUtils.isEmpty(name)) {
			params.put("name", name);
		}
		if(!TextUtils.isEmpty(headPic)){
			params.put("headPic", headPic);
		}
		// nickname is required: if it is empty, the method returns before sending, even when name
		// or headPic were set, and the callback is never called. unionId is sent only together
		// with a nickname.
		if(!TextUtils.isEmpty(nickname)){
			if(!TextUtils.isEmpty(unionid)) {
				params.put("unionId", unionid);
			}
			params.put("nickname", nickname);
		}else{
			return;
		}

		HTTPClient.normalPost("upuserinfo", params, httpCallback);

	}

	/**
	 *
	 *
	 *            获取热门故事列表
	 * 
	 * 
	 * @param pageSize
	 *            ：每页条数
	 * @param pageNo
	 *            ：页码
	 */
	public static void getHotStoryList(int pageSize, int pageNo,
										 HTTPCallback<StoryListBean> httpCallback) {
		HashMap<String, String> params = new HashMap<String, String>();
		addBaseParam(params);
		params.put("pageSize", pageSize + "");
		params.put("pageNo", pageNo + "");

		HTTPClient.get("hotstorylist", params, httpCallback);
	}

	/**
	 *
	 *
	 *            获取某个故事的点赞数量和点赞列表
	 * 
	 * @param storyId
	 *            ：故事id
	 */
	public static void getLikeCount(String storyId,
									  HTTPCallback<PraiseBean> httpCallback) {

		HashMap<String, String> params = new HashMap<String, String>();
		// Base params are added only for a logged-in user, so an anonymous request carries only
		// storyId.
		if (!UserUtils.isUnLogin()) {
			addBaseParam(params);
		}
		params.put("storyId", storyId);

		HTTPClient.get("storylikecount", params, httpCallback);

	}

	/**
	 *
	 *
	 *            为故事点一个赞
	 * 
	 * @param storyId
	 *            ：故事id
	 */

	public static void likestory(String storyId,
								   HTTPCallback<StoryLikeBean> httpCallback) {

		HashMap<String, String> params = new HashMap<String, String>();
		addBaseParam(params);
		params.put("storyId", storyId);

		HTTPClient.get("likestory", params, httpCallback);
	}

	/**
	 *
	 *
	 *             取消赞
	 * 
	 * @param storyId
	 *            ：故事id
	 */

	public static void unLikestory(String storyId,
									 HTTPCallback<StoryLikeBean> httpCallback) {

		HashMap<String, String> params = new HashMap<String, String>();
		addBaseParam(params);
		params.put("storyId", storyId);

		HTTPClient.get("unlikestory", params, httpCallback);
	}

	/**
	 *
	 *
	 *            获取新版本
	 * 
	 * @param version
	 *            ：当前版本号
	 */
	public static void getVersion(int version, HTTPCallback<VersionBean> httpCallback) {

		HashMap<String, String> params = new HashMap<String, String>();
		addBaseParam(params);

		params.put("version", version + "");

		HTTPClient.get("havenewversion", params, httpCallback);
	}

	/**
	 *
	 *
	 *
	 *            获取故事跳转链接
	 * 
	 * @param url
	 *            ：二维码url
	 */
	public static void getBoundTV(String url, HTTPCallback<Object> httpCallback) {

		// A leading "@@" marker is stripped before the URL is parsed.
		if (url.startsWith("@@")) {
			url = url.substring(2);
		}

		HashMap<String, String> params = new HashMap<String, String>();
		addBaseParam(params);

		// Splits at '?' (escaped, because split takes a regex). The part before it is the request
		// target, and the query is split on '&' and then '='. For example, "h/p?a=1&b" sends a=1
		// and b="" to "h/p". Values are not URL-decoded here. An empty query such as "h/p?" yields
		// no extra params, because split drops trailing empty strings.
		String[] reUrls = url.split("\\?");
		String reUrlHead = reUrls[0];

		String[] ends = reUrls.length > 1 ? reUrls[1].split("&") : new String[0];
		for (int i = 0; i < ends.length; i++) {
			String[] pair = ends[i].split("=");
			String head = pair[0];
			String end = pair.length > 1 ? pair[1] : "";
			// Query keys are put after the base params, so a uid or utype in the URL replaces the
			// stored one.
			params.put(head, end);
		}
		HTTPClient.getByUrl(reUrlHead, params, httpCallback);
	}

	/**
	 *
	 *相册接口
	 *
	 */
	public static void getCloudMediaList(long albumId, int pageSize, int pageNo,
										   HTTPCallback<CloudMediaListBean> httpCallback) {

		HashMap<String, String> params = new HashMap<String, String>();
		addBaseParam(params);

		params.put("albumId", "" + albumId);
		params.put("pageSize", pageSize + "");
		params.put("pageNo", pageNo + "");

		LogUtil.e("http", "==http: parmas" + params.toString());
		HTTPClient.get("albumcontent", params, httpCallback);
	}

	/**
	 *
	 *
	 *            删除相册文件
	 * 
	 * @param albumId
	 *            ：相册id
	 * @param contentIds
	 *            : 要删除的文件id
	 */
	public static void deleteMediaFormCloud(long albumId, String contentIds,
											  HTTPCallback<Object> httpCallback) {
		HashMap<String, String> params = new HashMap<String, String>();
		addBaseParam(params);

		params.put("albumId", "" + albumId);
		// contentIds is passed through as one string; concatenating with "" makes the value text.
		params.put("contentIds", "" + contentIds);
		LogUtil.e("http", "==http: parmas" + params.toString());
		HTTPClient.get("deletealbumcontent", params, httpCallback);
	}

	/**
	 *
	 *
	 *            获取相册列表
	 * 
	 * @param pageNo
	 *            ：页码
	 * @param pageSize
	 *            ：每页条数
	 */
	public static void getCloudAlbumlist(int pageNo, int pageSize,
										   HTTPCallback<CloudGalleryBean> httpCallback) {
		HashMap<String, String> params = new HashMap<String, String>();
		addBaseParam(params);
		params.put("pageSize", pageSize + "");
		params.put("pageNo", pageNo + "");

		LogUtil.e("http", "==http:getCloudAlbumlist parmas" + params.toString());

		HTTPClient.get("albumlist", params, httpCallback);
	}

	/**
	 *
	 *
	 *            删除相册
	 * 
	 * @param albumId
	 *            ：删除的相册，以逗号分割（即，21,22,23,24,25）
	 */

	public static void deletealbum(String albumId,
									 HTTPCallback<Object> httpCallback) {

		HashMap<String, String> params = new HashMap<String, String>();
		addBaseParam(params);

		params.put("albumIds", albumId);

		LogUtil.e("http", "==http: deletealbum parmas" + params.toString());

		HTTPClient.get("deletealbum", params, httpCallback);

	}

	/**
	 *
	 *
	 *            贴纸 分类
	 */
	public static void getStickerCategory(HTTPCallback<ArrayList<StickerType>> httpCallback) {
		// Passes null params, as the other list-only lookups do, so no base params are sent.
		HTTPClient.get("stickertypes", null, httpCallback);
	}

	/**
	 *
	 *
	 *            获取贴纸列表
	 * 
	 * @param type
	 *            ：分类ID
	 * @param pageSize
	 *            ：每页条数
	 * @param pageNo
	 *            ：页码
	 */

	public static void getStickerItemList(int type, int pageSize, int pageNo,
											HTTPCallback<StickerList> httpCallback) {
		HashMap<String, String> params = new HashMap<String, String>();
		addBaseParam(params);

		params.put("typeId", "" + type);
		params.put("pageSize", pageSize + "");
		params.put("pageNo", pageNo + "");

		LogUtil.e("http", "==http: StickerItem parmas" + params.toString());
		HTTPClient.get("stickersbytype", params, httpCallback);

	}

	/**
	 *
	 *
	 *            贴纸使用次数 +1
	 * 
	 * 
	 * @param stickerId
	 *            ：贴纸Id
	 */

	public static void sendStickerUsed(int stickerId) {

		HashMap<String, String> params = new HashMap<String, String>();
		addBaseParam(params);

		params.put("stickerId", stickerId + "");
		LogUtil.e("http", "==http: StickerItem parmas" + params.toString());
		// No callback is passed, so this use count is sent without any handling of the reply.
		HTTPClient.get("stickeruse", params, null);

	}

	/**
	 *
	 *
	 *            获取H5模板
	 * 
	 */

	public static void getH5Templete(HTTPCallback<H5Templete> httpCallback) {

		HTTPClient.get("h5frame", null, httpCallback);

	}

	/**
	 *
	 *            获取热门标签列表
	 * 
	 */
	public static void getHotTagList(HTTPCallback<ArrayList<Tag>> httpCallback) {

		HTTPClient.get("hottaglist", null, httpCallback);

	}

	/**
	 *
	 *            标签获取故事列表
	 * 
	 * @param tagId
	 * @param pageSize
	 * @param pageNo
	 */
	public static void getTagStoryList(int tagId, int pageSize, int pageNo,
										 HTTPCallback<StoryListBean> httpCallback) {

		HashMap<String, String> params = new HashMap<String, String>();
		addBaseParam(params);
		params.put("pageSize", pageSize + "");
		params.put("pageNo", pageNo + "");
		params.put("tagId", tagId + "");

		HTTPClient.get("tagstorylist", params, httpCallback);
	}

	/**
	 *
	 * 新版本模版接口
	 * 
	 */
	public static void getAllTempleteList(TempleteHttpCallBackNew callback) {
		// Passes an empty map instead of null and uses the TempleteHttpCallBackNew callback type;
		// no base params are added.
		HashMap<String, String> params = new HashMap<String, String>();
		HTTPClient.get("alltemplates", params, callback);
	}

	/**
	 *
	 * 获取活动红包
	 * 
	 * 
	 */

	public static void getActivity(HTTPCallback<ActBean> httpCallback) {

		// Sends no params; the reply is parsed into an ActBean for the callback.
		HTTPClient.get("redpacketact", null, httpCallback);

	}

	/**
	 *
	 * 获取官方
	 *
	 *
	 */

	public static void getOfficalInfo(HTTPCallback<ArrayList<Offical>> httpCallback) {

		HTTPClient.get("getwenan", null, httpCallback);

	}

}
