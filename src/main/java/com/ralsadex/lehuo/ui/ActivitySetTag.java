/*
 * Lets the user pick one tag (typed, chosen from recently used tags, or chosen from hot tags) and
 * returns it in the result extra KEY_CUSTOMTAG. initViews puts a header on the hot-tag list,
 * holding the recent tags and a no-network row, shows a loading dialog and starts two background
 * loads. One load reads recent tags from RecentlyTagDAO into the header; the other reads the
 * cached hot tags from TagDAO and then calls loadTagFromNet. The network refresh is throttled by a
 * saved timestamp and replaces the cache on success. Every pick is checked against the tags passed
 * in "tag_list" and then goes through updateLocalRecentlyTag, which records it and finishes.
 */
package com.ralsadex.lehuo.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.data.SharedPreferenceUtil;
import com.ralsadex.lehuo.data.db.RecentlyTagDAO;
import com.ralsadex.lehuo.data.db.TagDAO;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.model.RecentlyTag;
import com.ralsadex.lehuo.model.Tag;
import com.ralsadex.lehuo.util.Util;
import com.ralsadex.lehuo.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class ActivitySetTag extends ActivityBase {

    /**
     * Key of the result extra that holds the chosen tag name.
     */
    public static final String KEY_CUSTOMTAG = "custom_tag";
    
    /** 取消 */
    private TextView mTV_Cancel;
    /** 自定义标签确定 */
    private TextView mTV_Ok;
    /** 自定义标签内容 */
    private EditText mET_CustomTag;
    
    /** 热门标签list */
    private ListView mLV_HotTag;
    /** 热门标签list的头部视图 */
    private View mHeadView;
    /** 无网 */
    private LinearLayout mLL_NoNetwork;
    /** 最近使用的标签流式布局 */
    private FlowLayout mFL_view;
    
    /** 已经使用过的标签 */
    private ArrayList<String> mUsedTags;
    
    /** 存放热门标签的集合 */
    private ArrayList<Tag> mCacheData;
    /**
     * Draws mHotData, which its setData fills. Hot-tag clicks also read mHotData, so the rows and
     * the clicks index the same list.
     */
    private TagsAdapter mTagAdapter;
    
    /**
     * Recently used tags in the order the DAO returned them. The list is filled once, on the main
     * thread, after the background query.
     */
    private ArrayList<RecentlyTag> mRecentlyData = new ArrayList<RecentlyTag>();
    /**
     * Backing list of the hot-tag adapter. It is changed only through TagsAdapter.setData.
     */
    private ArrayList<Tag> mHotData = new ArrayList<Tag>();

    /**
     * Both lists are created here, before onCreate, so initParams can clear and fill mUsedTags.
     */
    public ActivitySetTag() {
        super();
        mCacheData = new ArrayList<Tag>();
        mUsedTags = new ArrayList<String>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_tag);
    }

    @Override
    protected void initParams() {
        mUsedTags.clear();
        // The caller must pass "tag_list", because ArrayList.addAll throws NullPointerException if
        // the extra is missing.
        mUsedTags.addAll(getIntent().getStringArrayListExtra("tag_list"));
    }
    
    @Override
    protected void initViews() {
        mTV_Cancel = (TextView) findViewById(R.id.tv_cancel);
        mTV_Ok = (TextView) findViewById(R.id.tv_ok);
        mET_CustomTag = (EditText) findViewById(R.id.et_custom_tag);
        Util.setEditTextLength(mET_CustomTag, 20);
        mLV_HotTag = (ListView) findViewById(R.id.lv_hot_tag_list);
        
        //初始化头部视图
        mHeadView = View.inflate(this, R.layout.view_stickerlist_head, null);
        mLL_NoNetwork = (LinearLayout) mHeadView.findViewById(R.id.ll_no_network);
        mFL_view = (FlowLayout) mHeadView.findViewById(R.id.fl_recently_tag);
        
        // The header is added before setAdapter. List position 0 is therefore the header, and hot
        // tags start at position getHeaderViewsCount.
        mLV_HotTag.addHeaderView(mHeadView);
        
        mTagAdapter = new TagsAdapter(this);
        mLV_HotTag.setAdapter(mTagAdapter);
        
        // The dialog stays up until cached tags are shown or the network attempt ends.
        showProgressDialog();
        dialogLoading.setText("正在加载标签...");
        //初始化标签数据
        initRecentlyTag();
        initHotTag();
    }
    
    @Override
    protected void initListeners() {
        mTV_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTV_Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text may hold only ASCII letters, digits and characters from U+4E00
                // to U+9FA5, so "ab 1" fails on its inner space. The pattern also matches an empty
                // string; empty input passes it and is caught by the next check.
                String reg = "[a-zA-Z0-9\u4E00-\u9FA5]*";
                String tag = mET_CustomTag.getText().toString().trim();
                if (!tag.matches(reg)) {
					Toast.makeText(ActivitySetTag.this, "名字中只能包含中文、数字、字母，请检查！", Toast.LENGTH_SHORT).show();
				} else if (tag == null || TextUtils.isEmpty(tag)) {
                    Toast.makeText(ActivitySetTag.this, "输入标签为空！", Toast.LENGTH_SHORT).show();
                } else if(mUsedTags.contains(tag)) {
                    Toast.makeText(ActivitySetTag.this, "已经添加过此标签了！", Toast.LENGTH_SHORT).show();
                } else {
					updateLocalRecentlyTag(tag);
				}
            }
        });
        mLV_HotTag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts the header rows. With one header, position 3 is mHotData index 2, and
                // the header itself gives -1, which is ignored.
                int index = position - mLV_HotTag.getHeaderViewsCount();
                if (index >= 0) {
                    String tag = mHotData.get(index).getName();
                    if(mUsedTags.contains(tag)) {
                        //已经添加过此标签了
                        Toast.makeText(ActivitySetTag.this, "已经添加过此标签了！", Toast.LENGTH_SHORT).show();
                    } else {
						updateLocalRecentlyTag(tag);
					}
                }
            }
        });
        mLL_NoNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the row and retries. The timestamp is saved only on success, so after a
                // failure the retry asks the server again.
                mLL_NoNetwork.setVisibility(View.GONE);
                showProgressDialog();
                dialogLoading.setText("正在加载标签...");
                loadTagFromNet();
            }
        });
    }
    
    /**
     * 更新最近使用的标签到本地.
     */
    private void updateLocalRecentlyTag(String name) {
		RecentlyTag addTag = new RecentlyTag();
		addTag.setName(name);
		addTag.setTime(System.currentTimeMillis());
		
		// A stored tag with the same name is deleted first, so the name is kept once, with the new
		// time. Removing inside the for-each works only because of the break; going on after
		// remove would throw ConcurrentModificationException.
		for (RecentlyTag tag : mRecentlyData) {
			if (TextUtils.equals(tag.getName(), name)) {
				RecentlyTagDAO.getInstance().deleteTag(tag);
				mRecentlyData.remove(tag);
				break;
			}
		}
		
		// Keeps at most ten stored tags: with ten entries left, the one at the end is deleted
		// before the insert, so ten remain. Re-picking one of ten removes it above and leaves
		// nine, so nothing more is dropped.
		int count = mRecentlyData.size();
		if (count >= 10) {
			RecentlyTag delTag = mRecentlyData.remove(count - 1);
			RecentlyTagDAO.getInstance().deleteTag(delTag);
		}
		
		RecentlyTagDAO.getInstance().insertTag(addTag);
		
		// mRecentlyData is not updated with the new tag, because the screen closes right after the
		// name is returned.
		Intent data = new Intent();
        data.putExtra(KEY_CUSTOMTAG, name);
        setResult(RESULT_OK,data);
        finish();
	}
    
    /**
     * 从本地数据库获取最近使用的标签
     */
    private void initRecentlyTag() {
    	new AsyncTask<Object, Integer, List<RecentlyTag>>() {
    		@Override
    		protected List<RecentlyTag> doInBackground(Object... params) {
    			// Runs on a worker thread and returns a new list. The shared list is filled only in
    			// onPostExecute, on the main thread, after this returns.
    			return new ArrayList<RecentlyTag>(RecentlyTagDAO.getInstance().queryAllTags());
    		}
    		
    		@Override
    		protected void onPostExecute(List<RecentlyTag> result) {
    			super.onPostExecute(result);
    			// Each recent tag becomes a view in the flow layout. Its click handler reads its
    			// own view's text, trimmed, and applies the same duplicate check as the other ways
    			// of picking.
    			mRecentlyData.addAll(result);
    			//显示最近使用标签
				for (RecentlyTag tag : mRecentlyData) {
					View view = View.inflate(ActivitySetTag.this, R.layout.item_recently_used_tag, null);
					final TextView tv = (TextView) view.findViewById(R.id.tv_recently_tag);
					tv.setText(tag.getName());
					
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String tag = tv.getText().toString().trim();
							if (mUsedTags.contains(tag)) {
								Toast.makeText(ActivitySetTag.this,
										"已经添加过此标签了！", Toast.LENGTH_SHORT).show();
							} else {
								updateLocalRecentlyTag(tag);
							}
						}
					});
					
					mFL_view.addView(view, new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
    		}
    	}.execute();
    }
    
    /**
     * 获取热门标签,且缓存到本地数据库中
     */
    private void initHotTag() {
    	new AsyncTask<Object, Integer, List<Tag>>() {
			@Override
			protected List<Tag> doInBackground(Object... params) {
				// Fills the shared mCacheData and returns it. onPostExecute then reads mCacheData
				// directly rather than the result.
				mCacheData.clear();
				mCacheData.addAll(TagDAO.getInstance().queryAllTags());
				return mCacheData;
			}
			@Override
			protected void onPostExecute(List<Tag> result) {
				super.onPostExecute(result);
				//显示数据库中的本地缓存的标签数据
				mTagAdapter.setData(mCacheData);
				// Cached tags appear at once. The dialog closes here only if there were some;
				// otherwise it waits for the network call, which starts after the cache is shown,
				// so a network result overwrites the cached list.
				if (mCacheData.size() > 0) {
					dismissProgressDialog();
				}
				//从网络上同步数据
				loadTagFromNet();
			};
		}.execute();
    }
    
    /**
     * 根据条件从网络上获取标签
     */
    private void loadTagFromNet() {
    	final long thisTime  = System.currentTimeMillis();
    	// The default of 0 means no earlier fetch, which forces a fetch on first use.
    	long lastTime = SharedPreferenceUtil.getLongData("ActivitySetTag_time", 0);
    	// Elapsed whole minutes by integer division: 299 seconds gives 4 and skips the fetch,
    	// while 300 seconds gives 5 and fetches.
    	long time = (thisTime - lastTime)/1000/60;
    	if (lastTime <= 0 || time >= 5) { //超过5分钟再向服务器更新数据
    		HTTPManager.getHotTagList(new HTTPCallback<ArrayList<Tag>>() {
				@Override
				public void onSuccess(final ArrayList<Tag> result) {
					dismissProgressDialog();
					if (ActivitySetTag.this != null && !ActivitySetTag.this.isFinishing() && result != null) {
	                    //缓存到本地数据库中
	                    TagDAO.getInstance().deleteAllTags();
	                    // The cache is replaced wholesale and then the time is saved, so the next
	                    // five minutes reuse this list.
	                    TagDAO.getInstance().insertTags(result);
	                    
	                    mTagAdapter.setData(result);
	                    SharedPreferenceUtil
                    	.saveLongData("ActivitySetTag_time", thisTime);
	                }
				}
				@Override
				public void onFailure(int code, String errorMsg) {
					dismissProgressDialog();
					if (ActivitySetTag.this != null && !ActivitySetTag.this.isFinishing()) {
						Toast.makeText(ActivitySetTag.this, errorMsg, Toast.LENGTH_SHORT).show();
						// The no-network row appears only when there was no cached list to show.
						if (mCacheData.size() <= 0) {
							mLL_NoNetwork.setVisibility(View.VISIBLE);
						}
					}
				}
			});
    	} else {
			// Within five minutes of the last success nothing is fetched, and the cached list
			// stays.
			dismissProgressDialog();
		}
    }
    
    /**
     * 标签列表适配器
     */
    private class TagsAdapter extends BaseAdapter {

        private Context mContext;

        public TagsAdapter(Context context) {
            mContext = context;
        }

        /**
         * Copies into mHotData, so later changes to the passed list do not reach the adapter.
         * Because the clear comes first, the list passed must not be mHotData itself.
         */
        public void setData(ArrayList<Tag> data) {
            mHotData.clear();
            mHotData.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mHotData.size();
        }

        @Override
        public Object getItem(int position) {
            return mHotData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, since rows carry no stable id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Reuses the row and its holder when the ListView passes in a recycled view; only new
            // rows inflate the layout.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.item_set_tag_list, null);
                holder.tv_tagName = (TextView) convertView.findViewById(R.id.tv_set_tag_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Tag tag = mHotData.get(position);
            holder.tv_tagName.setText(tag.getName());
            return convertView;
        }

        class ViewHolder {
            TextView tv_tagName;
        }
    }

}
