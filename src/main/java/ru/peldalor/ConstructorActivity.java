/*
 * Lets the user build a composition of parts for one constructor category. onCreate loads the
 * category and its parts from the local database and seeds their counts. It then inflates one row
 * per part with minus and plus buttons and wires the select button. Every count change goes
 * through change, which applies the limits and then calls show to refresh counts, price and
 * picture. The rows container and the parts list share indexes, so show reads row i for part i;
 * both must stay in the same order.
 */
package ru.peldalor;

import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import ru.peldalor.models.ConstructorCategoryModel;
import ru.peldalor.models.ConstructorItemModel;
import ru.peldalor.models.ImageConstructor;
import ru.peldalor.ui.Message;
import ru.peldalor.utils.Helper;
import ru.peldalor.utils.ImageLayersDrawable;

/**
 * The constructor of a category (category_id): its parts with their counts (the defaults, or the
 * composition given in selected_items), each count kept within the part's limits (required: at
 * least one; at most max_count) and their sum within the category's min and max; the picture of
 * the composition (the base, then a layer a part, the parts that can be split each in its own
 * sector), its price, and the button that puts it into the basket.
 */
public class ConstructorActivity extends AppCompatActivity {

    private ConstructorCategoryModel category;
    private List<ConstructorItemModel> parts;
    private LinearLayout rows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_constructor);

        // A missing extra yields 0. Category fields are read unconditionally below, so a category
        // row must exist for this id.
        int categoryId = getIntent().getIntExtra("category_id", 0);
        category = new Select().from(ConstructorCategoryModel.class).where("category_id = ?", categoryId).executeSingle();
        // Ordered by position so the rows follow the category's part order; that same list order
        // ties each part to its row index in show.
        parts = new Select().from(ConstructorItemModel.class).where("category_id = ?", categoryId).orderBy("position").execute();
        String selected = getIntent().getStringExtra("selected_items");
        if (selected == null) ConstructorItemModel.setDefaults(parts);
        else ConstructorItemModel.setSelected(parts, selected);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(category.cat_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> finish());

        rows = (LinearLayout) findViewById(R.id.wrapItems);
        for (ConstructorItemModel part : parts) {
            View row = getLayoutInflater().inflate(R.layout.item_constructor_part, rows, false);
            ((TextView) row.findViewById(R.id.textViewTitle)).setText(part.title);
            ((TextView) row.findViewById(R.id.textViewPrice)).setText(Helper.formatCurrency(getString(R.string.currency), part.price));
            // Each row's lambdas capture their own part, so the buttons step only that part's
            // count, by one.
            row.findViewById(R.id.btnDelete).setOnClickListener(view -> change(part, -1));
            row.findViewById(R.id.btnAdd).setOnClickListener(view -> change(part, 1));
            rows.addView(row);
        }
        // Runs after all rows are added, since show reads rows.getChildAt(i) for every part.
        show();

        findViewById(R.id.buttonSelect).setOnClickListener(view -> {
            // Only the lower bound is checked on select; change refuses any step past the category
            // maximum.
            if (total() < category.min) {
                limitMessage();
                return;
            }
            // The id list starts with the category's own item_id, then repeats each part's item_id
            // once per unit. For example, category 10 with part 5 at count 2 and part 7 at count 1
            // gives "10, 5, 5, 7".
            StringBuilder itemIds = new StringBuilder(String.valueOf(category.item_id));
            for (ConstructorItemModel part : parts)
                for (int i = 0; i < part.count; i++) itemIds.append(", ").append(part.item_id);
            // finish is the done callback, so the screen closes only once the basket accepts the
            // item.
            MainActivity.addToBasket(this, itemIds.toString(), this::finish);
        });
    }

    private int total() {
        int total = 0;
        for (ConstructorItemModel part : parts) total += part.count;
        return total;
    }

    private void limitMessage() {
        Message.showMessage(this, "Можно выбрать от " + category.min + " до " + category.max + " ингредиентов");
    }

    private void change(ConstructorItemModel part, int by) {
        // A required part cannot go below one, any part below zero or above max_count. Such a step
        // is dropped silently, without the limit message.
        if (part.count + by < (part.is_required ? 1 : 0) || part.count + by > part.max_count) return;
        // Checked only after the part limits pass. With a category max of 5 and a total of 5,
        // pressing plus on any part shows the message and leaves the counts unchanged.
        if (total() + by < category.min || total() + by > category.max) {
            limitMessage();
            return;
        }
        part.count += by;
        show();
    }

    /**
     * The counts, the price and the picture of the composition.
     */
    private void show() {
        double price = 0;
        int sectors = 0;
        List<ImageConstructor> layers = new ArrayList<>();
        // The base picture is always the first layer, with item id 0 and count 1, so a picture is
        // drawn even when no part is chosen.
        layers.add(new ImageConstructor(0, category.base_pict, 1, false));
        for (int i = 0; i < parts.size(); i++) {
            ConstructorItemModel part = parts.get(i);
            ((TextView) rows.getChildAt(i).findViewById(R.id.textViewCount)).setText(String.valueOf(part.count));
            price += part.price * part.count;
            // A part at zero has already had its row count and its zero price contribution
            // updated; it only gets no layer.
            if (part.count == 0) continue;
            // One picture per count from one to six. Higher counts reuse the last: count 8 gives
            // index min(8, 6) - 1 = 5, which is bigx6.
            String[] pictures = {part.bigx1, part.bigx2, part.bigx3, part.bigx4, part.bigx5, part.bigx6};
            layers.add(new ImageConstructor(part.item_id, pictures[Math.min(part.count, 6) - 1], part.count, part.is_sectors));
            // Counts the layered parts marked is_sectors; the total is handed to
            // ImageLayersDrawable with the layers.
            if (part.is_sectors) sectors++;
        }
        ((TextView) findViewById(R.id.textSum)).setText(Helper.formatCurrency(getString(R.string.currency), price));

        ImageView image = (ImageView) findViewById(R.id.image);
        // A new ImageLayersDrawable runs on every refresh. Only onSuccess acts, so a failed load
        // leaves the previous picture in place.
        new ImageLayersDrawable(this, sectors, category.base_pict, 0, 0, 0).setEventListener(new ImageLayersDrawable.EventListener() {
            @Override
            public void onSuccess(LayerDrawable pizzaLayers) {
                image.setImageDrawable(pizzaLayers);
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }
        }).execute(layers.toArray(new ImageConstructor[0]));
    }
}
