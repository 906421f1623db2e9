package com.ralsadex.lehuo.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter over a fixed list of fragments: page i is the i-th fragment of the list, and
 * getItem hands back that same instance.
 */
public class CustomPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> mFragments;

    public CustomPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
