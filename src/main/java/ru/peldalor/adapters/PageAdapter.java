package ru.peldalor.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The menu's category pages (MenuFragment). It has no pages yet.
 */
public class PageAdapter extends FragmentPagerAdapter {

    public PageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        throw new IndexOutOfBoundsException("No page " + position);
    }

    @Override
    public int getCount() {
        return 0;
    }
}
