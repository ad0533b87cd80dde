/*
 * Shows the basket's gifts in a two-column grid and, when one is picked, asks the server to add it
 * to the basket. The basket lives on the application object: onCreate reads it, a successful add
 * stores the server's new basket there, and reloadBasketUI rebuilds the grid from it. A gift
 * choice arrives as a GiftModel on the default EventBus, and onEvent receives it only between
 * onStart and onStop. The toolbar arrow, the close button, the back press and a basket left with
 * no gifts each set result 200 before finishing.
 */
package ru.peldalor;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.loopj.android.http.RequestParams;
import com.melnykov.fab.FloatingActionButton;
import com.selrimex.peldalor.android.App;
import com.yandex.metrica.YandexMetrica;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import ru.peldalor.adapters.GiftsAdapter;
import ru.peldalor.api.ApiClient;
import ru.peldalor.api.ApiCore;
import ru.peldalor.api.ApiJSONObjectResponse;
import ru.peldalor.models.BasketJsonModel;
import ru.peldalor.models.GiftModel;
import ru.peldalor.ui.ErrorDialog;
import ru.peldalor.utils.Preference;

public class GiftsActivity extends AppCompatActivity {

    /**
     * Kept so reloadBasketUI can swap the grid's data after a successful add.
     */
    private GiftsAdapter adapter;
    /**
     * Local copy of the application's basket, whose basket_id goes into each add request;
     * reloadBasketUI refreshes it from the app.
     */
    private BasketJsonModel basket;

    private App app;
    private Preference pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gifts);

        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The up arrow closes with result 200, the same as the close button and the back press.
        toolbar.setNavigationOnClickListener((v) -> {
            setResult(200);
            finish();
        });

        pref = new Preference(this);
        app = (App) getApplicationContext();
        // Must be read before the adapter below is built from it.
        basket = app.getBasket();

        Drawable closeIcon = MaterialDrawableBuilder.with(this)
                .setIcon(MaterialDrawableBuilder.IconValue.CLOSE)
                .setColor(Color.WHITE)
                .setToActionbarSize()
                .build();
        FloatingActionButton btnClose = (FloatingActionButton) findViewById(R.id.btnClose);
        btnClose.setImageDrawable(closeIcon);
        btnClose.setOnClickListener((view) -> {
            setResult(200);
            finish();
        });

        RecyclerView itemsListsView = (RecyclerView) findViewById(R.id.itemsList);
        itemsListsView.setHasFixedSize(true);
        // Two columns per row.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 2);
        itemsListsView.setLayoutManager(layoutManager);
        adapter = new GiftsAdapter(this, BasketJsonModel.getGiftsList(basket));
        itemsListsView.setAdapter(adapter);

        // Links the floating button to the list's scrolling.
        btnClose.attachToRecyclerView(itemsListsView);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so gift choices are handled only while the screen is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Builds one add request from the chosen gift and the current basket id, and sends it with a
     * fixed key and site id.
     */
    @Subscribe
    public void onEvent(GiftModel item) {

        RequestParams params = new RequestParams();
        params.add("act", "addgift");
        params.add("promo_id", String.valueOf(item.promo_id));
        params.add("item_id", String.valueOf(item.item_id));
        // An optionItem_id of 0 means no option, so item_ids is left out; an id of 15 sends
        // item_ids=15.
        if (item.optionItem_id != 0) {
            params.add("item_ids", String.valueOf(item.optionItem_id));
        }
        params.add("key", "YOUR_API_KEY");
        params.add("site_id", "2");
        params.add("basket_id", String.valueOf(basket.basket.basket_id));

        ApiClient client = new ApiClient();
        client.create(this).getJsonObject(ApiCore.getApiUrl("/basket/"), params, new ApiJSONObjectResponse() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new Gson();
                try {
                    // The whole reply becomes a new basket; this local shadows the field, which
                    // reloadBasketUI later refreshes from the app.
                    BasketJsonModel basket = gson.fromJson(response.toString(), BasketJsonModel.class);
                    // Only a reply flagged as success is stored; otherwise the current basket
                    // stays and an error toast is shown.
                    if (basket.success) {
                        app.setBasket(basket);
                        Toast.makeText(GiftsActivity.this, "Подарок добавлен в корзину", Toast.LENGTH_SHORT).show();
                        // If gifts are still offered, the grid is redrawn; if none are left, the
                        // screen closes with result 200.
                        if (basket.gifts.size() > 0) {
                            reloadBasketUI();
                        } else {
                            setResult(200);
                            finish();
                        }
                    } else {
                        Toast.makeText(GiftsActivity.this, "Ошибка добавления подарка", Toast.LENGTH_SHORT).show();
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                YandexMetrica.reportError("(HTTP) Корзина - добавление подарка", throwable);
                new ErrorDialog(GiftsActivity.this, throwable, new ErrorDialog.OnDialogEventListener() {
                    @Override
                    public void onRetry() {
                        // Retry runs onEvent again with the same gift, so a fresh request is built
                        // and sent.
                        GiftsActivity.this.onEvent(item);
                    }

                    @Override
                    public void onClose() {
                    }
                });
            }
        });

    }

    private void reloadBasketUI() {
        // Reads the basket that onSuccess just stored, so the field and the grid both match it.
        basket = app.getBasket();
        adapter.setDataSet(BasketJsonModel.getGiftsList(basket));
    }

    @Override
    public void onBackPressed() {
        setResult(200);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called with the same activity that onEvent passes to client.create.
        ApiCore.terminateRequest(this);
    }
}
