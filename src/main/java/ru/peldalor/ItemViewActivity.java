/*
 * Shows one item and lets the user choose its options before adding it to the basket. onCreate
 * loads the item by its local row id and queries the options whose item_id is listed in the item's
 * options string. It shows them through TopingListAdapter. Each OptionModel event posted while the
 * screen is started recomputes the price from the adapter's data set. The select button sends the
 * item's id, then the selected option ids, to MainActivity.addToBasket and finishes on success.
 */
package ru.peldalor;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Collections;

import ru.peldalor.adapters.TopingListAdapter;
import ru.peldalor.models.ItemModel;
import ru.peldalor.models.OptionModel;
import ru.peldalor.utils.Helper;

/**
 * An item's details (item_id: its local row id): picture, title, description, its options
 * (toppings, at most three) and the price with the options chosen; the button puts the item with
 * them into the basket and returns to the caller.
 */
public class ItemViewActivity extends AppCompatActivity {

    private ItemModel item;
    private TopingListAdapter options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(view -> finish());

        // The row id arrives as a Serializable, as MainActivity puts it with getId(), and is used
        // directly as the query argument.
        item = new Select().from(ItemModel.class).where("Id = ?", getIntent().getSerializableExtra("item_id")).executeSingle();
        ((TextView) findViewById(R.id.textViewTitle)).setText(item.title);
        ((TextView) findViewById(R.id.textViewDesc)).setText(item.desc);
        if (!item.image_url.isEmpty())
            Glide.with(this).load(item.image_url).into((ImageView) findViewById(R.id.image));

        // Splits on commas with any surrounding spaces, so "3 , 7" gives {"3", "7"}. An empty
        // string gives no ids at all.
        String[] ids = item.options.isEmpty() ? new String[0] : item.options.split("\\s*,\\s*");
        // One ? placeholder per id keeps the values out of the SQL text; two ids give IN (?,?).
        options = new TopingListAdapter(this, SQLiteUtils.rawQuery(OptionModel.class,
                "SELECT * FROM options WHERE item_id IN (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")", ids));
        RecyclerView optionsList = (RecyclerView) findViewById(R.id.itemsList);
        optionsList.setLayoutManager(new LinearLayoutManager(this));
        optionsList.setAdapter(options);
        showPrice();

        findViewById(R.id.buttonSelect).setOnClickListener(view -> {
            // For example, item 12 with options 31 and 40 selected sends "12, 31, 40".
            StringBuilder itemIds = new StringBuilder(String.valueOf(item.item_id));
            for (OptionModel option : options.getDataSet())
                if (option.is_selected) itemIds.append(", ").append(option.item_id);
            MainActivity.addToBasket(this, itemIds.toString(), this::finish);
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so option events while the screen is stopped
        // do not reprice; the call in onCreate covers the first display.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * An option chosen or dropped in the list.
     */
    @Subscribe
    public void onEvent(OptionModel option) {
        // The event's option is not used; the price is recomputed from the whole data set.
        showPrice();
    }

    private void showPrice() {
        // Base price plus every selected option's price: 300 with selected options of 50 and 40
        // shows 390, formatted in the app currency.
        double price = item.price;
        for (OptionModel option : options.getDataSet())
            if (option.is_selected) price += option.price;
        ((TextView) findViewById(R.id.textViewPrice)).setText(Helper.formatCurrency(getString(R.string.currency), price));
    }
}
