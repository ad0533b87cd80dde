package ru.peldalor.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The pages of the client's profile (PersonalActivity). It has no pages yet.
 */
public class ClientPageAdapter extends FragmentPagerAdapter {

    public ClientPageAdapter(FragmentManager fm) {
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
