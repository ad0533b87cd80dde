/*
 * Shows the shared basket held by App in a list and lets the user change it on the server: apply a
 * promo coupon, remove or add entries, and toggle bonus use. Basket events arrive from the default
 * EventBus only between onStart and onStop. Each change posts to the /basket/ endpoint with the
 * current basket_id, and the handler parses the reply with Gson into a BasketJsonModel. The
 * handler stores that model back into App and then calls reloadBasketUI, which reads it again and
 * rebuilds the adapter, gift button and promo field. HTTP failures are reported to metrics and
 * open an ErrorDialog whose retry resends the same request.
 */
package ru.peldalor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.loopj.android.http.RequestParams;
import com.melnykov.fab.FloatingActionButton;
import com.selrimex.peldalor.android.App;
import com.yandex.metrica.YandexMetrica;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import ru.peldalor.adapters.BasketRenderAdapter;
import ru.peldalor.api.ApiClient;
import ru.peldalor.api.ApiCore;
import ru.peldalor.api.ApiJSONObjectResponse;
import ru.peldalor.events.BasketItemEvent;
import ru.peldalor.events.UseBonusEvent;
import ru.peldalor.models.BasketJsonModel;
import ru.peldalor.models.BasketRenderModel;
import ru.peldalor.ui.DividerItemDecoration;
import ru.peldalor.ui.ErrorDialog;

public class BasketActivity extends AppCompatActivity {

    /**
     * Local reference to the application-wide basket, replaced by reloadBasketUI after every
     * server reply; every request reads basket.basket.basket_id from it, so it must be loaded
     * before any request is sent.
     */
    private BasketJsonModel basket;
    /**
     * Adapter whose data set is rebuilt from BasketJsonModel.renderBasket each time the basket
     * changes, rather than being edited item by item.
     */
    private BasketRenderAdapter adapter;
    private App app;
    /**
     * Kept as a field because reloadBasketUI hides or shows it on every refresh.
     */
    private FloatingActionButton btnGifts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basket);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(v -> finish());

        app = (App)getApplicationContext();
        basket = app.getBasket();

        RecyclerView itemsListsView = findViewById(R.id.itemsList);
        itemsListsView.setHasFixedSize(true);
        itemsListsView.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(this, R.drawable.line_divider)));

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        itemsListsView.setLayoutManager(layoutManager);

        // The adapter starts with this rendering, but reloadBasketUI further down builds the data
        // set again and also sets the gift button and promo field.
        List<BasketRenderModel> basketDataSet = BasketJsonModel.renderBasket(basket);

        adapter = new BasketRenderAdapter(this, basketDataSet);
        itemsListsView.setAdapter(adapter);


        findViewById(R.id.btnOrder).setOnClickListener(view ->
        {
            Intent i = new Intent(this, OrderActivity.class);
            // Request code 0 is not checked in onActivityResult; only the result code decides
            // whether the basket is redrawn.
            startActivityForResult(i, 0);
        });

        YandexMetrica.reportEvent("Открыта корзина");

        btnGifts = findViewById(R.id.btnGifts);
        btnGifts.setColorNormal(ContextCompat.getColor(this, R.color.giftsPrimary));
        btnGifts.setColorPressed(ContextCompat.getColor(this, R.color.giftsPrimaryDark));
        btnGifts.setColorRipple(ContextCompat.getColor(this, R.color.giftsPrimaryDark));
        btnGifts.setOnClickListener(view ->
        {
            Intent i = new Intent(this, GiftsActivity.class);
            startActivityForResult(i, 100);
        });

        // Must run after btnGifts is assigned, because reloadBasketUI dereferences it to toggle
        // visibility.
        reloadBasketUI();

        // Walks the whole layout from the root so that tapping anywhere outside a text box closes
        // the keyboard.
        setupUI(findViewById(R.id.parent));

        Button btnCoupon = findViewById(R.id.btnCoupon);

        btnCoupon.setOnClickListener(view -> {
            EditText editPromo = findViewById(R.id.editPromo);
            setPromoCoupon(editPromo.getText().toString());
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so the @Subscribe handlers below
        // run only while the activity is started; events posted while it is stopped are not
        // delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Sends the coupon text exactly as typed, including an empty string. The server decides
     * validity, and a rejection is recognised from the returned errors, not from the success flag.
     */
    private void setPromoCoupon(String coupon) {
        RequestParams params = new RequestParams();
        params.add("act", "change");
        params.add("coupon_code", coupon);
        params.add("key", "YOUR_API_KEY");
        params.add("site_id", "2");
        params.add("basket_id", String.valueOf(basket.basket.basket_id));

        new ApiClient().create(this).getJsonObject(ApiCore.getApiUrl("/basket/"), params, new
                ApiJSONObjectResponse() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Gson gson = new Gson();
                        try {
                            BasketJsonModel basket = gson.fromJson(response.toString(), BasketJsonModel.class);
                            // The returned basket is stored before the error check, so App holds
                            // the server's latest state even when the coupon was refused.
                            app.setBasket(basket);

                            // On a refused coupon the field is cleared; reloadBasketUI then writes
                            // the coupon back only if the server still reports a non-empty one, so
                            // the field stays empty otherwise.
                            if (BasketJsonModel.isPromoCouponError(basket.errors)) {
                                Toast.makeText(BasketActivity.this, "Промокод неверен или недействителен", Toast.LENGTH_SHORT).show();
                                ((EditText)findViewById(R.id.editPromo)).setText("");
                            }

                            reloadBasketUI();
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        YandexMetrica.reportError("(HTTP) Корзина - промокод", throwable);

                        new ErrorDialog(BasketActivity.this, throwable, new ErrorDialog.OnDialogEventListener() {
                            @Override
                            public void onRetry() {
                                // Retry calls this method again with the same captured coupon
                                // string, so a fresh request is built from the basket id current
                                // at retry time.
                                setPromoCoupon(coupon);
                            }

                            @Override
                            public void onClose() {

                            }
                        });
                    }
                });
    }

    @Subscribe
    public void onEvent(BasketItemEvent event)
    {
        // action 1 removes the entry, action 0 adds the items
        if (event.getAction() == 1)
        {
            // Removal is by the entry's bentry_id, which identifies the basket line rather than
            // the product.
            BasketRenderModel item = event.getItem();

            RequestParams params = new RequestParams();
            params.add("act", "remove");
            params.add("bentry_ids", String.valueOf(item.bentry_id));
            params.add("key", "YOUR_API_KEY");
            params.add("site_id", "2");
            params.add("basket_id", String.valueOf(basket.basket.basket_id));

            new ApiClient().create(this).getJsonObject(ApiCore.getApiUrl("/basket/"), params, new
                    ApiJSONObjectResponse() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Gson gson = new Gson();
                            try {
                                BasketJsonModel basket = gson.fromJson(response.toString(), BasketJsonModel.class);
                                // Saved to App before success is checked, so the stored basket
                                // always mirrors the last reply that parsed.
                                app.setBasket(basket);
                                if (basket.success) {
                                    // An empty basket after a successful change closes the screen
                                    // instead of showing an empty list; for example, removing the
                                    // only entry leaves entries.size() == 0 and calls finish().
                                    if (basket.entries.size() > 0)
                                        reloadBasketUI();
                                    else
                                        finish();
                                } else
                                    Toast.makeText(BasketActivity.this, "Ошибка удаления товара из корзины", Toast.LENGTH_SHORT).show();
                            } catch (JsonParseException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            YandexMetrica.reportError("(HTTP) Корзина - удаление товара", throwable);

                            new ErrorDialog(BasketActivity.this, throwable, new ErrorDialog.OnDialogEventListener() {
                                @Override
                                public void onRetry() {
                                    // Retry re-enters this same handler with the original event,
                                    // so params are rebuilt from the event's item and the current
                                    // basket id.
                                    onEvent(event);
                                }

                                @Override
                                public void onClose() {

                                }
                            });
                        }
                    });
        }
        else if (event.getAction() == 0)
        {
            // Adding uses item.item_id as the base item and passes item.item_ids through unchanged
            // as one parameter value.
            BasketRenderModel item = event.getItem();

            RequestParams params = new RequestParams();
            params.add("act", "addall");
            params.add("base_item_id", String.valueOf(item.item_id));
            params.add("item_ids", item.item_ids);
            params.add("key", "YOUR_API_KEY");
            params.add("site_id", "2");
            params.add("basket_id", String.valueOf(basket.basket.basket_id));

            new ApiClient().create(this).getJsonObject(ApiCore.getApiUrl("/basket/"), params, new
                    ApiJSONObjectResponse() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Gson gson = new Gson();
                            try {
                                BasketJsonModel basket = gson.fromJson(response.toString(), BasketJsonModel.class);
                                app.setBasket(basket);
                                if (basket.success) {
                                    if (basket.entries.size() > 0)
                                        reloadBasketUI();
                                    else
                                        finish();
                                } else
                                    Toast.makeText(BasketActivity.this, "Ошибка добавления товара", Toast.LENGTH_SHORT).show();
                            } catch (JsonParseException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            YandexMetrica.reportError("(HTTP) Корзина - добавление товара", throwable);

                            new ErrorDialog(BasketActivity.this, throwable, new ErrorDialog.OnDialogEventListener() {
                                @Override
                                public void onRetry() {
                                    onEvent(event);
                                }

                                @Override
                                public void onClose() {

                                }
                            });
                        }
                    });
        }

    }

    @Subscribe
    public void onEvent(UseBonusEvent event) {
        // A non-cancelable progress dialog blocks the screen until the reply or failure callback
        // dismisses it.
        ProgressDialog alertDialog = new ProgressDialog(this);
        alertDialog.setMessage("Обновление ...");
        alertDialog.setCancelable(false);
        alertDialog.show();

        RequestParams params = new RequestParams();

        params.add("act", "change");
        // The event's boolean is sent as "1" for use and "0" for don't use.
        params.add("bonus", event.isUseBonus() ? "1" : "0");
        params.add("key", "YOUR_API_KEY");
        params.add("site_id", "2");
        params.add("basket_id", String.valueOf(basket.basket.basket_id));

        new ApiClient().create(this).getJsonObject(ApiCore.getApiUrl("/basket/"), params, new
                ApiJSONObjectResponse() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Gson gson = new Gson();
                        try {
                            BasketJsonModel basket = gson.fromJson(response.toString(), BasketJsonModel.class);
                            app.setBasket(basket);
                            if (basket.success) {
                                if (basket.entries.size() > 0)
                                    reloadBasketUI();
                                else
                                    finish();
                            } else
                                Toast.makeText(BasketActivity.this, "Ошибка применения бонуса", Toast.LENGTH_SHORT).show();
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }

                        // Dismissal sits after the try block, so the dialog also closes when
                        // parsing throws JsonParseException.
                        alertDialog.dismiss();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // Dismissed before the ErrorDialog appears, and a retry through onEvent
                        // opens a new progress dialog.
                        alertDialog.dismiss();
                        YandexMetrica.reportError("(HTTP) Корзина - применение бонуса", throwable);

                        new ErrorDialog(BasketActivity.this, throwable, new ErrorDialog.OnDialogEventListener() {
                            @Override
                            public void onRetry() {
                                onEvent(event);
                            }

                            @Override
                            public void onClose() {

                            }
                        });
                    }
                });
    }

    /**
     * Single refresh path for all server replies and returning child screens: it re-reads App's
     * basket and redraws from it.
     */
    private void reloadBasketUI()
    {
        basket = app.getBasket();

        adapter.setDataSet(BasketJsonModel.renderBasket(basket));

        // With an empty gifts list the button is removed from layout (GONE), not just hidden.
        btnGifts.setVisibility(basket.gifts.size() == 0 ? View.GONE : View.VISIBLE);

        EditText editPromo = findViewById(R.id.editPromo);
        // Only a non-null, non-empty server coupon overwrites the field, so whatever the user
        // typed is kept when the basket has no coupon.
        if (basket.basket.coupon_code != null && !basket.basket.coupon_code.isEmpty())
            editPromo.setText(basket.basket.coupon_code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode is ignored, so a result code of 200 from either the order screen (request 0)
        // or the gifts screen (request 100) triggers a redraw.
        if (resultCode == 200)
            reloadBasketUI();
    }

    private void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            // Returning false leaves the touch unconsumed, so buttons and the list still receive
            // it after the keyboard is hidden.
            view.setOnTouchListener((v, event) -> {
                hideSoftKeyboard(BasketActivity.this);
                return false;
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Depth-first recursion reaches every descendant, and listeners are attached to
            // containers as well as leaves. EditText views get none, so tapping a text box keeps
            // the keyboard open.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    private static void hideSoftKeyboard(Activity activity) {
        View currentFocus = activity.getCurrentFocus();
        // With no focused view there is no window token and no keyboard to hide.
        if (currentFocus == null)
            return;
        InputMethodManager inputMethodManager =(InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes this activity to ApiCore.terminateRequest after destruction, matching the
        // ApiClient().create(this) calls that started the basket requests.
        ApiCore.terminateRequest(this);
    }
}
