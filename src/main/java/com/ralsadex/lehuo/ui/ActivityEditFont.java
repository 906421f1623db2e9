/*
 * Edits a block of text along with the font and color it is drawn in, and returns all three to the
 * caller. The caller passes the text as a list of lines plus a font name and a color string. The
 * lines are joined with newlines into the edit box; on save they are split back into lines and
 * returned with the selected font and color under the same keys. Font names come from FontManager
 * asynchronously, and a worker thread turns them into typefaces and fits a preview size to a grid
 * cell. mHandler then fills the font grid and closes the progress dialog, while the color grid
 * shows the fixed mColor list.
 */
package com.ralsadex.lehuo.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.manage.FontManager;
import com.ralsadex.lehuo.util.Util;
import com.ralsadex.lehuo.widget.CircleView;
import com.ralsadex.lehuo.widget.FontGridView;

import java.util.ArrayList;

public class ActivityEditFont extends ActivityBase implements View.OnClickListener {
	private ImageView mIV_Cancel;
	private ImageView mIV_Save;
	private EditText mET_Text;
	private FontAdapter mFontAdapter;
	private ColorAdapter mColorAdapter;
	private FontGridView mGV_Font;
	private ArrayList<String> mText;
	/**
	 * mFontList and mTypefaces are parallel lists: font grid position i has the name
	 * mFontList.get(i) and the typeface mTypefaces.get(i), and the font click listener relies on
	 * this.
	 */
	private ArrayList<String> mFontList = new ArrayList<String>();
	private ArrayList<Typeface> mTypefaces = new ArrayList<Typeface>();
	private String[] mColor = { "#FFFFFF", "#585858", "#000000", "#3F291B",
			"#47476D", "#FF121C", "#04C17F", "#3BA2B5", "#1AE5DC", "#F9E615",
			"#FF4A4A", "#FF006C", "#004428", "#0070B6", "#0C6460", "#D4921E",
			"#391DFF", "#7BFF06" };
	private FontGridView mGV_Color;
	/**
	 * Pixel width of one font cell, set from the screen width in initViews. The font rows and the
	 * preview-size fit both use it.
	 */
	private int mFontItemWidth;
	private String mSelectedFont;
	private String mSelectedColor;
	public static final String TEXT = "text";
	public static final String TEXT_FONT = "font";
	public static final String TEXT_COLOR = "color";
	public static final int FONT = 10001;
	/**
	 * Text size at which the app name fits inside a font cell. It is computed on the worker thread
	 * before FONT is sent, so rows created after setData get it.
	 */
	private float mFontSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_font);
		mText = new ArrayList<String>();
		loadFont();
	}

	protected void initViews() {
		mFontItemWidth = getFontItemWidth();
		mIV_Cancel = (ImageView) findViewById(R.id.iv_font_cancel);
		mIV_Save = (ImageView) findViewById(R.id.iv_font_save);
		mET_Text = (EditText) findViewById(R.id.et_textcontent);
		mSelectedFont = getIntent().getStringExtra(TEXT_FONT);
		mSelectedColor = getIntent().getStringExtra(TEXT_COLOR);
		// The TEXT extra must hold at least one line, since the loop reads it directly and the
		// delete below assumes a trailing newline exists.
		ArrayList<String> text = getIntent()
				.getStringArrayListExtra(TEXT);
		StringBuilder content = new StringBuilder();
		for (String str : text) {
			content.append(str).append("\n");
		}
		// Drops the newline appended after the last line, so ["a", "b"] becomes "a\nb".
		content.delete(content.length() - 1, content.length());
		mET_Text.setText(content.toString());
		// Only white is shown as the gray #666666 in the edit box. mSelectedColor keeps the chosen
		// value, so white is what gets returned. The color extra must be a string Color.parseColor
		// accepts.
		if (Color.parseColor("#ffffff") == Color.parseColor(mSelectedColor)) {
			mET_Text.setTextColor(Color.parseColor("#666666"));
		} else {
			mET_Text.setTextColor(Color.parseColor(mSelectedColor));
		}

		mET_Text.setTypeface(FontManager.getInstance().getTypeface(this,
				mSelectedFont));
		mGV_Font = (FontGridView) findViewById(R.id.gv_font_content);
		mGV_Color = (FontGridView) findViewById(R.id.gv_color_content);

		mFontAdapter = new FontAdapter();
		mGV_Font.setAdapter(mFontAdapter);
		mColorAdapter = new ColorAdapter();
		mGV_Color.setAdapter(mColorAdapter);
	}

	protected void initListeners() {
		mIV_Cancel.setOnClickListener(this);
		mIV_Save.setOnClickListener(this);
		mGV_Font.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mSelectedFont = mFontList.get(position);
				mET_Text.setTypeface((Typeface) mFontAdapter.getItem(position));
			}
		});
		mGV_Color.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mSelectedColor = mColor[position];
				if (Color.parseColor("#ffffff") == Color
						.parseColor(mSelectedColor)) {
					mET_Text.setTextColor(Color.parseColor("#666666"));
				} else {
					mET_Text.setTextColor(Color.parseColor(mSelectedColor));
				}
			}
		});
	}

	private void loadFont() {
		showProgressDialog();
		dialogLoading.setText("正在加载字体...");
		FontManager.getInstance().loadFont(this,
				new FontManager.FontCallback() {
					@Override
					public void onFinish(ArrayList<String> fontList) {
						mFontList.clear();
						mFontList.addAll(fontList);
						// Typeface creation and size fitting run on a new thread, and their
						// results reach the views only through mHandler.
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Typefaces are built only while mTypefaces is empty, so a
								// repeated callback reuses them but still posts FONT.
								if (mTypefaces.size() <= 0) {
									for (String font : mFontList) {
										Typeface typeface = FontManager
												.getInstance().getTypeface(
														ActivityEditFont.this,
														font);
										mTypefaces.add(typeface);
									}
									String text = getResources().getString(
											R.string.app_name);
									int size = (int) Util
											.getPixelsFromSp(
													ActivityEditFont.this, 28);
									mFontSize = getCharacterWidth(
											new TextPaint(), text, size);
								}
								mHandler.sendEmptyMessage(FONT);
							}
						}).start();
					}
				});
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch the adapter and the
	 * dialog. The dialog is dismissed for any message, not only FONT.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == FONT) {
				mFontAdapter.setData(mTypefaces);
			}
			dismissProgressDialog();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_font_cancel:
			finish();
			break;
		case R.id.iv_font_save:
			// trim removes leading and trailing blank lines, but interior blank lines survive the
			// split, so "a\n\nb" returns ["a", "", "b"]. Text that is empty after trimming is
			// refused with a toast.
			String text = mET_Text.getText().toString().trim();
			if (TextUtils.isEmpty(text)) {
				Toast.makeText(this, "文字不能为空", Toast.LENGTH_SHORT).show();
			} else {
				String[] content = text.split("\n");
				for (String str : content) {
					mText.add(str);
				}
				Intent data = new Intent();
				data.putExtra(TEXT, mText);
				data.putExtra(TEXT_FONT, mSelectedFont);
				data.putExtra(TEXT_COLOR, mSelectedColor);
				setResult(RESULT_OK, data);
				finish();
			}
			break;
		}
	}

	/**
	 * Returns a text size, not a width. Starting from size, it lowers the paint's size one pixel
	 * at a time until the text measures no wider than the font cell minus 10px; for a 266px cell
	 * the text must end up at most 256px wide. Null or empty text returns the paint's current size
	 * unchanged.
	 */
	public float getCharacterWidth(TextPaint p, String text, int size) {
		if (null == text || "".equals(text))
			return p.getTextSize();
		int mSize = size;
		while (true) {
			p.setTextSize(mSize);
			float text_width = p.measureText(text);
			if (text_width > mFontItemWidth - 10) {
				mSize--;
			} else {
				break;
			}
		}
		return mSize;
	}

	public class FontAdapter extends BaseAdapter {

		ArrayList<Typeface> mFontData = new ArrayList<Typeface>();

		public void setData(ArrayList<Typeface> typeFaceList) {
			mFontData.clear();
			mFontData.addAll(typeFaceList);
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mFontData.size();
		}

		@Override
		public Object getItem(int position) {
			return mFontData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Only new rows get the cell width, the app-name sample and mFontSize. Recycled rows keep
		 * these and just switch typeface.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(ActivityEditFont.this,
						R.layout.item_text_font, null);
				convertView.findViewById(R.id.item_layout).setLayoutParams(
						new RelativeLayout.LayoutParams(mFontItemWidth,
								ViewGroup.LayoutParams.WRAP_CONTENT));
				viewHolder.tv_font = (TextView) convertView
						.findViewById(R.id.tv_font);
				viewHolder.tv_font.setText(R.string.app_name);
				viewHolder.tv_font.getPaint().setTextSize(mFontSize);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tv_font.setTypeface(mFontData.get(position));
			return convertView;
		}

		class ViewHolder {
			TextView tv_font;
		}
	}

	public class ColorAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mColor.length;
		}

		@Override
		public Object getItem(int position) {
			return mColor[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(ActivityEditFont.this,
						R.layout.item_text_color, null);
				convertView.findViewById(R.id.item_layout).setLayoutParams(
						new RelativeLayout.LayoutParams(getColorItemWidth(),
								getColorItemWidth()));
				viewHolder.v_color = (CircleView) convertView
						.findViewById(R.id.v_color);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.v_color.setColor(mColor[position]);
			return convertView;
		}

		class ViewHolder {
			CircleView v_color;
		}
	}

	/**
	 * Three font cells share the screen width left after two 20dp margins and two 27dp gaps. On a
	 * 1080px screen at 3 pixels per dp, that is (1080 - 120 - 162) / 3 = 266px.
	 */
	private int getFontItemWidth() {
		int screenWidth = Util.getDisplayWidth(this);
		int margin = (int) Util.getPixelsFromDp(this, 20);
		int space = (int) Util.getPixelsFromDp(this, 27);
		return (screenWidth - space * 2 - margin * 2) / 3;
	}

	/**
	 * Six square color cells fill a row after nine 10dp spaces. On a 1080px screen at 3 pixels per
	 * dp, that is (1080 - 270) / 6 = 135px.
	 */
	private int getColorItemWidth() {
		int screenWidth = Util.getDisplayWidth(this);
		int space = (int) Util.getPixelsFromDp(this, 10);
		return (screenWidth - space * 9) / 6;
	}
}
