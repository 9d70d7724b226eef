package com.zenratra.keosklib.viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.viewer.pages.DoublePageFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the magazine viewer: one DoublePageFragment per double page. Keeps the fragments that
 * are currently instantiated (null for the others).
 */
public class MagazinePagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    private int mCount;

    public MagazinePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public MagazinePagerAdapter(FragmentManager fm, MagazineContent magazineContent) {
        super(fm);
        int pages = magazineContent.getPageCount();
        // pages (1,2),(3,4)... or (1),(2,3),(4,5)...
        mCount = magazineContent.getSettings().startsWith2Pages() ? (pages + 1) / 2 : pages / 2 + 1;
    }

    @Override
    public Fragment getItem(int position) {
        DoublePageFragment fragment = new DoublePageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        mFragments.set(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (position < mFragments.size()) {
            mFragments.set(position, null);
        }
        super.destroyItem(container, position, object);
    }

    public List<Fragment> getFragments() {
        return mFragments;
    }

    public Fragment getFragment(int position) {
        return position >= 0 && position < mFragments.size() ? mFragments.get(position) : null;
    }
}
