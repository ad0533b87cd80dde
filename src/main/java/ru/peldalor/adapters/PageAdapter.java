/*
 * Serves one menu page per stored category. The list is read from the database once, when the
 * adapter is built, and the position, the fragment and the title all index that same list.
 */
package ru.peldalor.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.activeandroid.query.Select;

import java.util.List;

import ru.peldalor.fragments.ItemsListFragment;
import ru.peldalor.models.CategoryItemModel;

/**
 * The menu's category pages (MenuFragment): one ItemsListFragment a category, titled with it.
 */
public class PageAdapter extends FragmentPagerAdapter {

    /**
     * The query runs during construction on the calling thread. Categories stored later appear
     * only in a new adapter, and the page order is the order the query returns.
     */
    private final List<CategoryItemModel> categories = new Select().from(CategoryItemModel.class).execute();

    public PageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return ItemsListFragment.newInstance(categories.get(position));
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position).title;
    }
}
