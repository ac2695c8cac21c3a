package com.cytetor.aismtc;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * The display's two tabs: 0 is the vector view and 1 the material chance view. The fragments the
 * pager holds are kept by position so the activity can reach them.
 */
public class ViewPageAdapter extends FragmentPagerAdapter {

    private SparseArray<Fragment> mRegisteredFragments = new SparseArray<>();

    ViewPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new VectorFragment();
        }
        return new MaterialChanceFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Also called for fragments the manager restores, so the array holds what the pager shows.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mRegisteredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mRegisteredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return mRegisteredFragments.get(position);
    }
}
