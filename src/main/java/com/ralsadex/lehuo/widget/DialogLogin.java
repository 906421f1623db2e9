/*
 * A two-option login dialog from layout dialog_login: clicks on the login_wx and login_sina views
 * go to loginWX and loginSina on the listener. Unlike the other dialogs here, a click does not
 * dismiss, so the caller has to close it.
 */
package com.ralsadex.lehuo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.ralsadex.lehuo.R;

public class DialogLogin extends Dialog implements View.OnClickListener{
    private OnClickListener mListener;
    private View login_wx;
    private View login_sina;
    private View ll_login;

    public DialogLogin(Context context, OnClickListener listener) {
        super(context, R.style.dlg);
        initDialog(listener);
    }


    private void initDialog(OnClickListener listener){
        setContentView(R.layout.dialog_login);
        
        this.login_wx = findViewById(R.id.login_wx);
        this.login_sina = findViewById(R.id.login_sina);
        this.ll_login = findViewById(R.id.ll_login);
        
        
        
        login_wx.setOnClickListener(this);
        login_sina.setOnClickListener(this);
 
        mListener = listener;
    }
    
 
    @Override
    public void onClick(View v) {
        // With a null listener a click does nothing, and the dialog stays open in either case.
        if(mListener != null){
            if(v.getId() == R.id.login_sina){
                mListener.loginSina();
            }else if(v.getId() == R.id.login_wx){
                mListener.loginWX();
            }
        }
    }

    public interface OnClickListener {
        void loginSina();
        void loginWX();
    }
}
