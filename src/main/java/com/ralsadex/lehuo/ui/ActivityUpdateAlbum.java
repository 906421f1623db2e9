/*
 * Creates a new cloud album or edits an existing one, from a name field and a description field.
 * When the intent carries a CloudGallery under KEY_CLOUD_GALLERY, the screen prefills from it and
 * works in edit mode; otherwise it creates. Pressing ok validates the name and calls
 * HTTPManager.saveAlbum. On success it broadcasts UPDATE_CLOUD_ACTION with the saved gallery.
 * Create mode then opens ActivityCloudAlbumDetail, unless an upload is running, and edit mode
 * returns RESULT_OK to the caller.
 */
package com.ralsadex.lehuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.lehuo.ApplicationImp;
import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.http.HTTPCallback;
import com.ralsadex.lehuo.http.HTTPManager;
import com.ralsadex.lehuo.model.CloudGalleryBean;
import com.ralsadex.lehuo.service.AlbumUploadService;
import com.ralsadex.lehuo.util.Util;
import com.umeng.analytics.MobclickAgent;

public class ActivityUpdateAlbum extends ActivityBase implements View.OnClickListener{

    public static final String KEY_CLOUD_GALLERY = "cloud_gallery";
    public static final String UPDATE_CLOUD_ACTION = "create_cloud_action";
	
	private CloudGalleryBean.CloudGallery mCloudGallery;

    private EditText mDesc;
    private EditText mName;
    private TextView mTitle;
    private TextView mOk;
    /**
     * Guards against sending a second save while one request is pending; both callbacks reset it.
     */
    private boolean mOnClick;
    
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.acti_update_album);
	}

	@Override
	protected void initViews() {
	    
	    findViewById(R.id.back).setOnClickListener(this);
	    
	    mDesc = (EditText) findViewById(R.id.desc);
        mName = (EditText) findViewById(R.id.name);
        
        // Caps the description at 60 and the name at 32 through Util.setEditTextLength.
        Util.setEditTextLength(mDesc, 60);
        
        Util.setEditTextLength(mName, 32);
        
        mTitle = (TextView) findViewById(R.id.title);
        mOk = (TextView) findViewById(R.id.ok);
        mOk.setOnClickListener(this);
        
        Intent intent = getIntent();
        // Edit mode: prefill the fields and switch the title and button text to edit album and
        // save.
        if(intent!=null&&intent.hasExtra(KEY_CLOUD_GALLERY)){
            mCloudGallery = (CloudGalleryBean.CloudGallery) intent.getSerializableExtra(KEY_CLOUD_GALLERY);
            mName.setText(mCloudGallery.getTitle());
            mDesc.setText(mCloudGallery.getDescription());
            mTitle.setText("编辑相册");
            mOk.setText("保存");
        }
	}

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back){
            finish();
        }else if(v.getId() == R.id.ok){
            
            // The name is trimmed first, so a name of only spaces counts as empty and nothing is
            // sent.
            if (TextUtils.isEmpty(mName.getText().toString().trim())){
                Toast.makeText(this, "请输入相册名称", Toast.LENGTH_SHORT).show();
            }else{
                
                // A null albumId is what saveAlbum receives when creating; editing passes the
                // existing album's id.
                Long albumId = null;
                if (mCloudGallery!=null){
                    albumId = mCloudGallery.getAlbumId();
                }

                showProgressDialog();
                if (!mOnClick){
                    mOnClick = true;
                    HTTPManager.saveAlbum(albumId, mName.getText().toString().trim(),
                                          mDesc.getText().toString().trim(), new HTTPCallback<CloudGalleryBean.CloudGallery>() {
                        
                        @Override
                        public void onSuccess(CloudGalleryBean.CloudGallery result) {
                            if (ActivityUpdateAlbum.this==null||ActivityUpdateAlbum.this.isFinishing()){
                                return;
                            }
                            dismissProgressDialog();

                            // The same intent is both broadcast and then reused to start the
                            // detail screen or as the result, so every receiver gets the saved
                            // gallery under KEY_CLOUD_GALLERY.
                            Intent intent = new Intent(UPDATE_CLOUD_ACTION);
                            intent.putExtra(KEY_CLOUD_GALLERY,result);
                            sendBroadcast(intent);
                            if (mCloudGallery==null){
                                // While AlbumUploadService reports an upload in progress, a newly
                                // created album does not open its detail screen; the activity just
                                // finishes.
                                if (!AlbumUploadService.isUploading){
                                    intent.setClassName(ActivityUpdateAlbum.this,ActivityCloudAlbumDetail.class.getName());
                                    intent.putExtra(ActivityCloudAlbumDetail.KEY_FROM_CREATE,true);
                                    startActivity(intent);
                                    MobclickAgent.onEvent(ApplicationImp.getInstance(),"37");
                                }
    
                            }else{
                                // Edit mode hands the updated gallery back to the caller through
                                // the result intent.
                                setResult(RESULT_OK,intent);
                            }
                            finish();
                            mOnClick=false;
                        }
                        
                        @Override
                        public void onFailure(int code, String errorMsg) {
                            if (ActivityUpdateAlbum.this==null||ActivityUpdateAlbum.this.isFinishing()){
                                return;
                            }
                            dismissProgressDialog();
                            // Shows the server's error text and re-enables saving so the user can
                            // try again.
                            Toast.makeText(ActivityUpdateAlbum.this, errorMsg, Toast.LENGTH_SHORT).show();
                            mOnClick=false;
                        }
                    });
                }

            }
        }
    }

}
