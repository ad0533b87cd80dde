/*
 * Shows the items of one category in a RecyclerView and lets the user narrow them with a filter
 * dialog. newInstance stores the category's row id in the arguments. onCreateView reads that id
 * back, loads the category, picks a list or grid layout and fills the adapter through
 * getItemsWithFilter. The dialog calls getItemsWithFilter again with the chosen filter key, and
 * each call both returns the rows and restyles the filter button to show whether a filter is
 * active. Item taps come back through OnClickShowDetailsInfo, which opens details or posts events
 * depending on the basket's delivery state.
 */
package ru.peldalor.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

import org.greenrobot.eventbus.EventBus;

import com.selrimex.peldalor.android.App;
import ru.peldalor.ItemViewActivity;
import ru.peldalor.R;
import ru.peldalor.adapters.FilterAdapter;
import ru.peldalor.adapters.ItemsListAdapter;
import ru.peldalor.events.SelectDistrictEvent;
import ru.peldalor.models.BasketJsonModel;
import ru.peldalor.models.CategoryItemModel;
import ru.peldalor.models.FilterItemModel;
import ru.peldalor.models.FilterModel;
import ru.peldalor.models.ItemModel;
import ru.peldalor.utils.Helper;

/**
 * Implements the adapter's click callback so the adapter can report item taps back to this
 * fragment.
 */
public class ItemsListFragment extends Fragment implements ItemsListAdapter.ClickShowDetailsInfo {
    // Виджеты
    private ItemsListAdapter itemsAdapter;
    /**
     * Built only when the category has a filter; openFilter reads it and is reachable only through
     * btnFilter, which is hidden otherwise.
     */
    private FilterAdapter filterAdapter;
    /**
     * Its icon and colors are reset by every getItemsWithFilter call, so it must be assigned
     * before the first call.
     */
    private FloatingActionButton btnFilter;
    /**
     * Row id of the category, read from the arguments and reused by the filter dialog to reload
     * the same category.
     */
    private Long category_id;


    /**
     * Passes the category's row id (getId), not its category_id column, because onCreateView looks
     * the category up by Id.
     */
    public static ItemsListFragment newInstance(CategoryItemModel category) {
        ItemsListFragment fragment = new ItemsListFragment();
        Bundle b = new Bundle();
        b.putLong("category_id", category.getId());
        fragment.setArguments(b);
        return fragment;
    }


    /**
     * Фрагмент списка товаров категории
     */

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Bundle.getLong yields 0 when the key is absent, so the fragment must be created through
        // newInstance.
        category_id = this.getArguments().getLong("category_id");
        View v = inflater.inflate(R.layout.fragment_items_list, null);
        CategoryItemModel category = new Select().from(CategoryItemModel.class).where("Id = ?", category_id).executeSingle();

        // Must be found before getItemsWithFilter below, because that method styles this button.
        btnFilter = (FloatingActionButton) v.findViewById(R.id.btnFilter);

        // The initial load uses the key all, which skips the filter join and shows the button in
        // its inactive style.
        List<ItemModel> items = getItemsWithFilter("all", category_id);
        RecyclerView itemsListsView = (RecyclerView) v.findViewById(R.id.itemList);
        itemsListsView.setHasFixedSize(true);

        // Подстройка разметки в зависимости от разрешения устройства
        RecyclerView.LayoutManager layoutManager;
        // Only large screens showing category_id 18 or 21 get a two-column grid; every other case,
        // including all smaller screens, uses a single-column list.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            if (category.category_id == 18 || category.category_id == 21) {
                layoutManager = new GridLayoutManager(getContext(), 2);
            } else {
                layoutManager = new LinearLayoutManager(getActivity());
            }
        } else {
            layoutManager = new LinearLayoutManager(getActivity());
        }
        itemsListsView.setLayoutManager(layoutManager);

        itemsAdapter = new ItemsListAdapter(getActivity(), items);
        itemsAdapter.setClickItemListener(this);
        // Wraps the adapter for a scale-in effect; setFirstOnly(false) makes items animate each
        // time they are bound, not only on first appearance.
        ScaleInAnimationAdapter animation = new ScaleInAnimationAdapter(itemsAdapter);
        animation.setFirstOnly(false);
        itemsListsView.setAdapter(animation);

        // Не у всех категорий может быть фильтр
        if (category.filter_caption != null && !category.filter_caption.equals("none")) {
            List<FilterModel> filterItems = new Select().from(FilterModel.class).where("category = ?", category.filter_caption).execute();
            // The first filter row is marked selected to match the unfiltered list shown at start,
            // so this query must return at least one row.
            filterItems.get(0).selected = true;
            filterAdapter = new FilterAdapter(getContext(), R.layout.dialog_item_filter, filterItems);
        } else {
            btnFilter.setVisibility(View.GONE);
        }

        // The click cannot happen for a category without a filter, because its button is gone, so
        // the caption passed here is never null or none.
        btnFilter.setOnClickListener(view -> {
            openFilter(category.filter_caption);
        });

        return v;
    }


    /**
     * Открытие диалогового окна с фильтром
     */

    private void openFilter(String category) {

        // Only the captions filter_pizza and filter_rolls get a custom title; any other caption
        // opens the dialog without one.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
        if (category.equals("filter_pizza"))
            dialog.setCustomTitle(Helper.setDialogTitle(getContext(), "ФИЛЬТР ПИЦЦ"));
        else if (category.equals("filter_rolls"))
            dialog.setCustomTitle(Helper.setDialogTitle(getContext(), "ФИЛЬТР РОЛЛОВ"));

        // Picking a row marks it selected, reloads the same category with that row's key and
        // replaces the adapter's data; the button restyle happens inside getItemsWithFilter.
        dialog.setAdapter(filterAdapter, (dialogInterface, i) -> {
            FilterModel item = filterAdapter.getItem(i);
            filterAdapter.setSelected(i);

            List<ItemModel> items = getItemsWithFilter(item.key, category_id);
            itemsAdapter.setNewData(items);
        });

        dialog.show();
    }


    /**
     * Клик по пункту меню
     */

    @Override
    public void OnClickShowDetailsInfo(ItemModel item) {
        // Приложение
        App app = (App) getContext().getApplicationContext();
        // Корзина
        BasketJsonModel basket = app.getBasket();

        // When the district could not be set automatically, neither branch below runs and the tap
        // becomes a district-selection event carrying the item id, flagged as coming from an item.
        if (BasketJsonModel.isDeliverySelected(basket.errors))
            if (item.hasDetails) {
                // Items with details open ItemViewActivity with request code 1; items without
                // details are posted on the default EventBus as they are.
                Intent i = new Intent(getActivity(), ItemViewActivity.class);
                i.putExtra("item_id", item.getId());
                startActivityForResult(i, 1);
            } else
                EventBus.getDefault().post(item);
        else {
            // Открываю фрагмент ивластью выбора зоны доставки
            SelectDistrictEvent event = new SelectDistrictEvent();
            event.setIsItem(true);
            event.setItem_id(item.getId());
            EventBus.getDefault().post(event);
        }
    }

    // Подготовка фильтра

    private List<ItemModel> getItemsWithFilter(String filter, Long category_id) {
        // Returns the category's items ordered by position, keeping only the first item of each
        // item_group_id above 0, and restyles btnFilter as a side effect.
        List<Integer> itemGroupIds = new ArrayList<>();
        List<ItemModel> items = new ArrayList<>();

        // Иконки фильтра для разных состояний
        Drawable filterIconOn = MaterialDrawableBuilder.with(getContext())
                .setIcon(MaterialDrawableBuilder.IconValue.FILTER)
                .setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary))
                .setToActionbarSize().build();
        // Both icons are rebuilt on every call, although only one is applied.
        Drawable filterIconOff = MaterialDrawableBuilder.with(getContext())
                .setIcon(MaterialDrawableBuilder.IconValue.FILTER)
                .setColor(Color.WHITE)
                .setToActionbarSize().build();

        // The key all means no filter: a white button with a primary-colored icon; any other key
        // gets the active style, a primary-colored button with a white icon.
        if (filter.equals("all")) {
            btnFilter.setImageDrawable(filterIconOn);
            btnFilter.setColorNormal(Color.WHITE);
            btnFilter.setColorPressed(ContextCompat.getColor(getContext(), R.color.background));
            btnFilter.setColorRipple(ContextCompat.getColor(getContext(), R.color.background));
            List<ItemModel> categoryItems = new Select()
                    .from(ItemModel.class)
                    .where("category = ? ", category_id)
                    .orderBy("position").execute();

            // Example: rows in position order A (group 5), B (group 5), C (group 0) give A and C;
            // B is dropped as a later member of group 5, and group ids of 0 or less are never
            // merged.
            for (ItemModel i : categoryItems) {
                if (i.item_group_id > 0) {
                    if (!itemGroupIds.contains(i.item_group_id)) {
                        items.add(i);
                        itemGroupIds.add(i.item_group_id);
                    }
                } else {
                    items.add(i);
                }
            }
        } else {
            btnFilter.setImageDrawable(filterIconOff);
            btnFilter.setColorNormal(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            btnFilter.setColorPressed(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
            btnFilter.setColorRipple(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));

            items = new ArrayList<>();
            // Joins filter_items so only items linked to this filter key and marked available
            // remain; the grouping below then works as in the all case.
            List<ItemModel> categoryItems = new Select()
                    .from(ItemModel.class)
                    .innerJoin(FilterItemModel.class).on("filter_items.item = items.Id")
                    .where("category = ? ", category_id)
                    .and("filter_items.filter = ?", filter)
                    .and("filter_items.available = ?", true)
                    .orderBy("position").execute();

            for (ItemModel i : categoryItems) {
                if (i.item_group_id > 0) {
                    if (!itemGroupIds.contains(i.item_group_id)) {
                        items.add(i);
                        itemGroupIds.add(i.item_group_id);
                    }
                } else {
                    items.add(i);
                }
            }
        }
        return items;
    }
}
