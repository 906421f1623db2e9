/*
 * Hosts the user's story list fragment in R.id.fg_story and switches the header between a normal
 * mode (menu and add buttons) and a delete mode (back and delete buttons) when storyEditable is
 * called. Header taps, the back key and network changes are forwarded to the current
 * FragmentMyStory. The fragment can also reach the progress dialog through showDialog and
 * closeDialog.
 */
package com.ralsadex.lehuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.ralsadex.lehuo.R;
import com.ralsadex.lehuo.ui.fragment.FragmentMyStory;

public class ActivityMyStory extends ActivityBase{
	private FragmentManager mFragmentManager;
	private FragmentMyStory currentFragment;
	private View menu,tv_del,iv_add,tv_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_story);
		// Relies on initParams having set mFragmentManager and currentFragment before this point;
		// otherwise gotoFragment gets null.
		gotoFragment(currentFragment);
	}
	
	@Override
	protected void initParams() {
		super.initParams();
		mFragmentManager = getSupportFragmentManager();
		currentFragment = FragmentMyStory.getInstatnce();
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		menu = findViewById(R.id.menu);
		tv_del = findViewById(R.id.tv_del);
		iv_add = findViewById(R.id.iv_add);
		tv_back = findViewById(R.id.tv_back);
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		iv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				create(v);
			}
		});
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backFromDelete();
			}
		});
		tv_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentFragment.delStory();
			}
		});
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	
	/**
	 * Adds the fragment on first use and only shows it afterwards, so it is never added twice,
	 * then records it as current.
	 */
	private void gotoFragment(Fragment f){
		FragmentTransaction mFragmentTransaction =mFragmentManager.beginTransaction();
		if (!f.isAdded()) {// 先判断是否被add过
			mFragmentTransaction.add(R.id.fg_story, f).show(f).commit(); 
		} else {
			mFragmentTransaction.show(f).commit();
		}
		currentFragment = (FragmentMyStory) f;
	}
	
	@Override
	public void onBackPressed() {
		// edit status 1: the fragment is in delete mode
		if(FragmentMyStory.editStatus == 1){
			backFromDelete();
		}else{
			// Outside delete mode, finishes with RESULT_OK, like the menu button.
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Public entry to the base class network listener; changes then arrive at netChange.
	 */
	public void registerNetChange() {
		registerNetChangeListener();
	}
	
	
	/**
	 * 创作
	 */
	public void create(View v) {
		// Opens template selection to start a new story.
		startActivity(new Intent(getApplicationContext(),
				ActivitySelectTemplete.class));
	}
	
	/**
	 * 从删除操作回来
	 */
	private void backFromDelete(){
		menu.setVisibility(View.GONE);
		tv_del.setVisibility(View.GONE);
		menu.setVisibility(View.VISIBLE);
		// Tells the fragment to leave delete mode.
		currentFragment.backFromDelete();
	}
	
	@Override
	protected void netChange(int status) {
		// Skips forwarding while no fragment is set.
		if(currentFragment!=null){
			currentFragment.netChange();
		}	
	}

	/**
	 * Passing true switches the header to delete mode, and false restores the menu and add
	 * buttons.
	 */
	public void storyEditable(boolean flag){
		if(flag){
			tv_back.setVisibility(View.VISIBLE);
			tv_del.setVisibility(View.VISIBLE);
			menu.setVisibility(View.GONE);
			iv_add.setVisibility(View.GONE);
		}else{
			tv_back.setVisibility(View.GONE);
			tv_del.setVisibility(View.GONE);
			menu.setVisibility(View.VISIBLE);
			iv_add.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Public wrappers around the base class progress dialog.
	 */
	public void showDialog() {
		showProgressDialog();
	}
	
	public void closeDialog(){
		dismissProgressDialog();
	}

}
