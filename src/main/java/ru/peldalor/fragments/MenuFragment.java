/*
 * Hosts the menu as a ViewPager of category pages and links it to a tab strip that lives in the
 * activity's layout, not in this fragment's view.
 */
package ru.peldalor.fragments;

import android.os.Bundle;
import androidx.annotation.Nullable;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.peldalor.R;
import ru.peldalor.adapters.PageAdapter;
import ru.peldalor.ui.DepthPageTransformer;

public class MenuFragment extends Fragment {
    // Адаптер для страничного отображения
    private PageAdapter adapter;


    public static MenuFragment newInstance() {
        return new MenuFragment();
    }


    /**
     * Фрагмент 'Меню'
     */

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Инициализация макета
        View v = inflater.inflate(R.layout.fragment_menu, null);

        ViewPager pages = (ViewPager) v.findViewById(R.id.viewPager);

        /**
         * Показываю список категорий страничной вкладкой
         */

        adapter = new PageAdapter(getChildFragmentManager());
        // The adapter was built on the child fragment manager, so the page fragments belong to
        // this fragment.
        pages.setAdapter(adapter);
        pages.setPageTransformer(true, new DepthPageTransformer());
        // Keeps up to 20 pages on each side of the current one alive, so switching tabs does not
        // rebuild them.
        pages.setOffscreenPageLimit(20);

        /**
         * Страничные вкладки главного интефейса
         */

        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tabs);
        // The tabs are looked up in the activity, so this needs an activity whose layout contains
        // R.id.tabs; they are made visible here and wired to the pager.
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setupWithViewPager(pages);

        return v;
    }
}
