/*
 * Supplies a list of filter previews: each row shows one preset image filter applied to a bundled
 * sample picture, with the filter's name and a selection mask. The constructor loads the sample
 * bitmap into a single shared GPUImage, builds the fixed filter list with genImageFilter, and
 * sizes a thumbnail array to match it. getView renders each preview the first time its position is
 * shown and reuses it after that, while setSelect marks one position and redraws. Positions are
 * indexes into the generated list, so getFilter, the thumbnail array and the mask all refer to the
 * same entry for a given index.
 */
package com.ralsadex.lehuo.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.model.ImageFilter;
import com.ralsadex.lehuo.util.BitmapUtil;
import com.ralsadex.lehuo.util.Util;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSourceOverBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

public class FilterEffectAdapter extends BaseAdapter {

	/**
	 * Filters in display order. The constructor builds this list once and nothing here changes it,
	 * so its size fixes both getCount and the length of the thumbnail array.
	 */
	private ArrayList<ImageFilter> mData;
	private Context mContext;
	/**
	 * Rendered preview for each position. An entry stays null until getView first draws that
	 * position, and it is kept for as long as the adapter lives.
	 */
	private Bitmap[] mGpuImages;
	/**
	 * One GPUImage holds the sample picture and is reused for every preview by swapping its
	 * filter.
	 */
	private GPUImage mGpuImage;
	/**
	 * Position whose mask is shown. The value -1 matches no position, so nothing is marked until
	 * setSelect is called.
	 */
	private int mSelectIndex = -1;

	public FilterEffectAdapter(Context context) {
		// The same decoded picture backs every preview, and each preview differs only in the
		// filter applied to it.
		Bitmap mBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.filter_default, null);

		mGpuImage = new GPUImage(context);
		mGpuImage.setImage(mBitmap);
		mContext = context;
		mData = genImageFilter(mContext);
		// Has the same length as mData, so any position getView receives is a valid index into
		// both.
		mGpuImages = new Bitmap[mData.size()];
	}

	public GPUImageFilter getFilter(int position) {
		return mData.get(position).getFilter();
	}

	/**
	 * Redrawing hides the mask on the old selection and shows it on the new one. Any value outside
	 * 0..count-1, such as -1, clears the mark.
	 */
	public void setSelect(int select) {
		this.mSelectIndex = select;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself; getFilter is the way to reach the filter at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.filter_item, null);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.select = convertView.findViewById(R.id.mask);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Previews are rendered lazily. setFilter and getBitmapWithFilterApplied run back to back
		// because the shared GPUImage holds only the last filter set. The result gets corners
		// rounded with an 8dp radius and is then cached, so scrolling back reuses it instead of
		// rendering again.
		if (mGpuImages[position] == null) {
			mGpuImage.setFilter(mData.get(position).getFilter());
			mGpuImages[position] = BitmapUtil.getRoundedCornerBitmap(
					mGpuImage.getBitmapWithFilterApplied(),
					Util.getPixelsFromDp(mContext, 8));
		}
		// Both branches are needed because a recycled row may still show the mask from the
		// position it displayed before.
		if (position == mSelectIndex) {
			viewHolder.select.setVisibility(View.VISIBLE);
		} else {
			viewHolder.select.setVisibility(View.GONE);
		}
		viewHolder.image.setImageBitmap(mGpuImages[position]);
		viewHolder.title.setText(mData.get(position).getName());
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView title;
		View select;
	}

	/**
	 * Builds 15 entries in a fixed order. That order is both the order shown in the list and the
	 * index every other method uses. Each tone-curve entry reads its curve from a raw resource.
	 */
	private ArrayList<ImageFilter> genImageFilter(Context context) {
		ArrayList<ImageFilter> mData = new ArrayList<ImageFilter>();

		// The first entry wraps a plain GPUImageFilter, which passes the image through unchanged,
		// so position 0 previews the unfiltered picture.
		GPUImageFilterGroup filter0 = new GPUImageFilterGroup();
		GPUImageFilter filter0_0 = new GPUImageFilter();
		filter0.addFilter(filter0_0);
		mData.add(new ImageFilter(filter0, "原图"));

		GPUImageToneCurveFilter filter1 = new GPUImageToneCurveFilter();
		filter1.setFromCurveFileInputStream(context.getResources()
				.openRawResource(R.raw.lomo));
		mData.add(new ImageFilter(filter1, "LOMO"));

		GPUImageToneCurveFilter filter2 = new GPUImageToneCurveFilter();
		filter2.setFromCurveFileInputStream(context.getResources()
				.openRawResource(R.raw.yunduan));
		mData.add(new ImageFilter(filter2, "云端"));

		GPUImageToneCurveFilter gete = new GPUImageToneCurveFilter();
		gete.setFromCurveFileInputStream(context.getResources()
				.openRawResource(R.raw.gete));
		mData.add(new ImageFilter(gete, "哥特"));

		// A group applies its filters in the order they were added: contrast 0.92, then brightness
		// 0.24, then a blend with a decoded mask picture, then a tone curve read from a raw
		// resource.
		GPUImageFilterGroup filter3 = new GPUImageFilterGroup();
		GPUImageContrastFilter filter3_0 = new GPUImageContrastFilter(0.92f);
		GPUImageBrightnessFilter filter3_1 = new GPUImageBrightnessFilter(
				0.24f);
		GPUImageTwoInputFilter filter3_2 = new GPUImageSourceOverBlendFilter();
		filter3_2.setBitmap(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.filter_mask_pinganye));
		GPUImageToneCurveFilter filter3_3 = new GPUImageToneCurveFilter();
		filter3_3.setFromCurveFileInputStream(context.getResources()
				.openRawResource(R.raw.pinganye));
		filter3.addFilter(filter3_0);
		filter3.addFilter(filter3_1);
		filter3.addFilter(filter3_2);
		filter3.addFilter(filter3_3);

		mData.add(new ImageFilter(filter3, "平安夜"));

		// The tone curve runs first, and the mask picture is then blended with its result.
		GPUImageFilterGroup filter4 = new GPUImageFilterGroup();
		GPUImageToneCurveFilter filter4_0 = new GPUImageToneCurveFilter();
		filter4_0.setFromCurveFileInputStream(context.getResources()
				.openRawResource(R.raw.qiangguang));
		filter4.addFilter(filter4_0);

		GPUImageTwoInputFilter filter4_2 = new GPUImageSourceOverBlendFilter();
		filter4_2.setBitmap(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.filter_mask_qiangguang));
		filter4.addFilter(filter4_2);
		mData.add(new ImageFilter(filter4, "强光"));

		GPUImageToneCurveFilter filter5 = new GPUImageToneCurveFilter();
		filter5.setFromCurveFileInputStream(context.getResources()
				.openRawResource(R.raw.rixi));
		mData.add(new ImageFilter(filter5, "日系"));

		GPUImageToneCurveFilter filter6 = new GPUImageToneCurveFilter();
		filter6.setFromCurveFileInputStream(context.getResources()
				.openRawResource(R.raw.nuanri));
		mData.add(new ImageFilter(filter6, "暖日"));

		GPUImageToneCurveFilter filter7 = new GPUImageToneCurveFilter();
		filter7.setFromCurveFileInputStream(context.getResources()
				.openRawResource(R.raw.shiguang));
		mData.add(new ImageFilter(filter7, "时光"));

		GPUImageToneCurveFilter filter8 = new GPUImageToneCurveFilter();
		filter8.setFromCurveFileInputStream(context.getResources()
				.openRawResource(R.raw.fanhuang));
		mData.add(new ImageFilter(filter8, "泛黄"));

		GPUImageToneCurveFilter filter9 = new GPUImageToneCurveFilter();
		filter9.setFromCurveFileInputStream(context.getResources()
				.openRawResource(R.raw.danya));
		mData.add(new ImageFilter(filter9, "淡雅"));

		GPUImageToneCurveFilter filter10 = new GPUImageToneCurveFilter();
		filter10.setFromCurveFileInputStream(context.getResources()
				.openRawResource(R.raw.fennen));
		mData.add(new ImageFilter(filter10, "粉嫩"));

		// Applies contrast 0.82, sharpen 0.64 and gamma 0.81 in that order. The entry after it is
		// a single sepia filter at 1.02 with no group around it.
		GPUImageFilterGroup filter11 = new GPUImageFilterGroup();
		filter11.addFilter(new GPUImageContrastFilter(0.82f));
		filter11.addFilter(new GPUImageSharpenFilter(0.64f));
		filter11.addFilter(new GPUImageGammaFilter(0.81f));
		mData.add(new ImageFilter(filter11, "美颜"));
		mData.add(new ImageFilter(new GPUImageSepiaFilter(1.02f), "老照片"));

		// Contrast is raised to 1.18 before the grayscale step, so the gray result keeps stronger
		// tonal differences.
		GPUImageFilterGroup filter13 = new GPUImageFilterGroup();
		filter13.addFilter(new GPUImageContrastFilter(1.18f));
		filter13.addFilter(new GPUImageGrayscaleFilter());
		mData.add(new ImageFilter(filter13, "黑白"));
		return mData;
	}
}
