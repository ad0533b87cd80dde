package ru.peldalor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.selrimex.peldalor.android.App;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import java.util.function.Consumer;

import ru.peldalor.adapters.DistrictAdapter;
import ru.peldalor.api.ApiClient;
import ru.peldalor.api.ApiCore;
import ru.peldalor.api.ApiJSONObjectResponse;
import ru.peldalor.events.SelectDistrictEvent;
import ru.peldalor.fragments.MenuFragment;
import ru.peldalor.models.BasketJsonModel;
import ru.peldalor.models.DistrictModel;
import ru.peldalor.models.ItemModel;
import ru.peldalor.ui.ErrorDialog;
import ru.peldalor.ui.Message;
import ru.peldalor.utils.Helper;
import ru.peldalor.utils.Preference;

/**
 * The menu screen: MenuFragment with the category tabs, shown once App holds a basket (the stored
 * one, or a new one). An item without details posted by a category page goes into the basket; a
 * request for the delivery district asks for it, saves it for the basket and then goes on to the
 * item or the constructor category.
 */
public class MainActivity extends AppCompatActivity {

    private App app;
    private Preference pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        app = (App) getApplicationContext();
        pref = new Preference(this);
        if (app.getBasket() != null) {
            showMenu();
        } else {
            loadBasket(pref.getBasketId() == 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ApiCore.terminateRequest(this);
    }

    private void showMenu() {
        getSupportFragmentManager().beginTransaction().replace(R.id.content, MenuFragment.newInstance()).commit();
    }

    /**
     * The stored basket as the shop has it, or a new one when there is none (or the shop has
     * lost it).
     */
    private void loadBasket(boolean create) {
        RequestParams params = new RequestParams();
        if (create) {
            params.add("act", "create");
            params.add("channel_id", String.valueOf(pref.getChannelID()));
            if (pref.getDistrictID() != 0)
                params.add("delivery_district", String.valueOf(pref.getDistrictID()));
            params.add("app_id", "2");
            params.add("model", Helper.DEVICE_INFO);
        } else {
            params.add("act", "change");
            params.add("basket_id", String.valueOf(pref.getBasketId()));
        }
        askBasket(this, params, basket -> {
            if (basket.basket == null) {
                loadBasket(true);
                return;
            }
            pref.setBasketId(basket.basket.basket_id);
            app.setBasket(basket);
            showMenu();
        });
    }

    @Subscribe
    public void onEvent(ItemModel item) {
        addToBasket(this, String.valueOf(item.item_id), () -> { });
    }

    @Subscribe
    public void onEvent(SelectDistrictEvent event) {
        DistrictAdapter districts = new DistrictAdapter(this, R.layout.item_spinner, DistrictModel.getAddressList());
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        dialog.setCustomTitle(Helper.setDialogTitle(this, "Район доставки"));
        dialog.setAdapter(districts, (dialogInterface, i) -> {
            RequestParams params = new RequestParams();
            params.add("act", "change");
            params.add("delivery_district", String.valueOf(districts.getItem(i).district_id));
            params.add("basket_id", String.valueOf(app.getBasket().basket.basket_id));
            askBasket(this, params, basket -> {
                app.setBasket(basket);
                pref.setDistrictID(basket.basket.delivery_district);
                if (!event.isItem()) {
                    Intent intent = new Intent(this, ConstructorActivity.class);
                    intent.putExtra("category_id", event.getCategory_id());
                    startActivityForResult(intent, 1);
                    return;
                }
                ItemModel item = new Select().from(ItemModel.class).where("Id = ?", event.getItem_id()).executeSingle();
                if (item.hasDetails) {
                    Intent intent = new Intent(this, ItemViewActivity.class);
                    intent.putExtra("item_id", item.getId());
                    startActivityForResult(intent, 1);
                } else {
                    onEvent(item);
                }
            });
        });
        dialog.show();
    }

    /**
     * Puts an item into App's basket: its item_id first, then the ids attached to it (options,
     * constructor parts), comma-separated. The shop's answer becomes the basket; done runs once
     * the item is in.
     */
    static void addToBasket(Activity activity, String itemIds, Runnable done) {
        App app = (App) activity.getApplicationContext();
        RequestParams params = new RequestParams();
        params.add("act", "add");
        params.add("item_ids", itemIds);
        params.add("basket_id", String.valueOf(app.getBasket().basket.basket_id));
        askBasket(activity, params, basket -> {
            app.setBasket(basket);
            if (BasketJsonModel.isAddBasketError(basket.errors)) {
                Message.showMessage(activity, "Товар временно отсутствует");
            } else {
                Message.showBuyMessage(activity, "Товар добавлен в корзину");
                done.run();
            }
        });
    }

    /**
     * A /basket/ request; its answer goes to then, a failure to the dialog that can repeat it.
     */
    private static void askBasket(Activity activity, RequestParams params, Consumer<BasketJsonModel> then) {
        params.put("key", "YOUR_API_KEY");
        params.put("site_id", "2");
        new ApiClient().create(activity).getJsonObject(ApiCore.getApiUrl("/basket/"), params, new ApiJSONObjectResponse() {
            @Override
            public void onSuccess(JSONObject response) {
                then.accept(new Gson().fromJson(response.toString(), BasketJsonModel.class));
            }

            @Override
            public void onFailure(Throwable throwable) {
                new ErrorDialog(activity, throwable, new ErrorDialog.OnDialogEventListener() {
                    @Override
                    public void onRetry() {
                        askBasket(activity, params, then);
                    }

                    @Override
                    public void onClose() {
                    }
                });
            }
        });
    }
}
