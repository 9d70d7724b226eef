/*
 * Feeds the gallery ViewPager with one GalleryImageFragment per entry, passing the file name and
 * subtitle as arguments. Each page is unloaded before the base class destroys it, releasing its
 * image.
 */
package com.zenratra.keosklib.viewer.gallery;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.zenratra.keosklib.magazine.MagazineGalleryObject;
import com.zenratra.keosklib.viewer.MagazinePagerAdapter;

import java.util.List;

public class GalleryPagerAdapter extends MagazinePagerAdapter {

    private final List<MagazineGalleryObject> mContent;

    public GalleryPagerAdapter(FragmentManager fm, List<MagazineGalleryObject> contentList, Context context){
        super(fm);
        mContent = contentList;
    }

    @Override
    public Fragment getItem(int i) {
        //Create and add a page
        GalleryImageFragment fragment = new GalleryImageFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read in GalleryImageFragment.onCreateView.
        args.putString("imageFilename", mContent.get(i).getFileName());
        args.putString("overlayText", mContent.get(i).getSubText());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return mContent.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((GalleryImageFragment)object).unload();
        super.destroyItem(container, position, object);
    }
}
