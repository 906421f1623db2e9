/*
 * List adapter for share targets. Each cell shows a label and an icon chosen from the SHARE_MEDIA
 * value at that position. The constructor copies the given platforms into the adapter's own list,
 * and getView maps each of eight known platforms to its string and drawable.
 */
package com.ralsadex.lehuo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

public class ShareAdapter extends BaseAdapter {
	List<SHARE_MEDIA> share_lists = new ArrayList<SHARE_MEDIA>();
	Context mContext;

	public ShareAdapter(List<SHARE_MEDIA> platforms, Context context) {

		mContext = context;
		share_lists.clear();
		// Copies the elements, so later changes to the caller's list do not affect this adapter.
		share_lists.addAll(platforms);
	}

	@Override
	public int getCount() {

		return share_lists == null ? 0 : share_lists.size();
	}

	@Override
	public Object getItem(int position) {
		return share_lists.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.share_item, null);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.share_icon);
			holder.textView = (TextView) convertView
					.findViewById(R.id.tv_share_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A platform outside the eight checks below keeps the empty label and resource id 0.
		String share_name = "";
		int resid = 0;
		SHARE_MEDIA share_MEDIA = (SHARE_MEDIA) getItem(position);
		// Each value matches at most one of these separate checks, so their order does not matter.
		if (share_MEDIA == SHARE_MEDIA.WEIXIN_CIRCLE) {
			share_name = mContext.getString(R.string.weixin_circle);
			resid = R.drawable.wchat_circle;
		}
		if (share_MEDIA == SHARE_MEDIA.WEIXIN) { // 微信好友
			share_name = mContext.getString(R.string.weixin);
			resid = R.drawable.wchat;
		}
		if (share_MEDIA == SHARE_MEDIA.SINA) { // 新浪
			share_name = mContext.getString(R.string.sina);
			resid = R.drawable.sina;
		}
		if (share_MEDIA == SHARE_MEDIA.QZONE) { // qq空间
			share_name = mContext.getString(R.string.qzone);
			resid = R.drawable.qq_zone;
		}
		if (share_MEDIA == SHARE_MEDIA.DOUBAN) { // 豆瓣
			share_name = mContext.getString(R.string.douban);
			resid = R.drawable.douban;
		}
		if (share_MEDIA == SHARE_MEDIA.RENREN) { // 人人
			share_name = mContext.getString(R.string.renren);
			resid = R.drawable.umeng_socialize_renren_on;
		}

		if (share_MEDIA == SHARE_MEDIA.SMS) { // 手机
			share_name = mContext.getString(R.string.sms);
			resid = R.drawable.umeng_socialize_sms_on;
		}

		if (share_MEDIA == SHARE_MEDIA.QQ) { // qq
			share_name = mContext.getString(R.string.qq);
			resid = R.drawable.qq;
		}
		holder.img.setImageResource(resid);
		holder.textView.setText(share_name);
		return convertView;
	}

	class ViewHolder {
		private ImageView img;
		private TextView textView;
	}

}
