/*
 * Builds the three profile tabs as fragments that take their data from the hosting
 * PersonalActivity, so only the tab index travels in each fragment's arguments. getItem makes a
 * new Page per position, and Page.onCreateView picks its view by that index. Index 2 gives a
 * RecyclerView of addresses, and 0 and 1 give a ListView of plain text rows. A tap on a row of tab
 * 0 looks the menu item up in the local database by its id and posts it, with the row's components
 * and constructor category, on the default EventBus.
 */
package ru.peldalor.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import ru.peldalor.PersonalActivity;
import ru.peldalor.events.SelectItemEvent;
import ru.peldalor.models.ClientJsonModel;
import ru.peldalor.models.ItemModel;

/**
 * The pages of the client's profile (PersonalActivity.client): the items the client ordered (a
 * tap posts SelectItemEvent), the bonuses and the addresses.
 */
public class ClientPageAdapter extends FragmentPagerAdapter {

    /**
     * The order here is the page index that Page switches on (0 ordered items, 1 bonuses, 2
     * addresses), and getCount is this array's length, so a new title also adds a page.
     */
    private static final String[] TITLES = {"Заказывали", "Бонусы", "Адреса"};

    public ClientPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Page page = new Page();
        // The fragment framework keeps arguments when it recreates a fragment, so a restored Page
        // still knows its tab.
        Bundle b = new Bundle();
        b.putInt("page", position);
        page.setArguments(b);
        return page;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    public static class Page extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The host must be a PersonalActivity, or the cast throws ClassCastException, and its
            // client must be set before the pages are shown, or the reads below throw
            // NullPointerException.
            ClientJsonModel client = ((PersonalActivity) getActivity()).client;
            int page = getArguments().getInt("page");
            if (page == 2) {
                RecyclerView addresses = new RecyclerView(getContext());
                addresses.setLayoutManager(new LinearLayoutManager(getContext()));
                addresses.setAdapter(new SelectAddressAdapter(client.addresses));
                return addresses;
            }
            List<String> rows = new ArrayList<>();
            // The else branch takes every index other than 0 and 2, which is the bonuses tab.
            if (page == 0)
                for (ClientJsonModel.Item item : client.items) rows.add(item.title + " — " + item.count + " шт.");
            else
                for (ClientJsonModel.Bonus bonus : client.bonuses) rows.add(bonus.date + " " + bonus.reason + ": " + bonus.value);
            ListView list = new ListView(getContext());
            list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
            // The row position indexes client.items directly because the rows were built from that
            // list in the same order, one row per item.
            if (page == 0) list.setOnItemClickListener((parent, view, position, id) -> {
                ClientJsonModel.Item item = client.items.get(position);
                ItemModel menuItem = new Select().from(ItemModel.class).where("item_id = ?", item.item_id).executeSingle();
                EventBus.getDefault().post(new SelectItemEvent(menuItem, item.components, item.constructor_cat_id));
            });
            return list;
        }
    }
}
