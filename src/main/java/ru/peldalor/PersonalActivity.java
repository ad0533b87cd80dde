/*
 * Drives the client's personal account screen. On start it reads the stored client id and token
 * from Preference. If either is missing it wires the registration help and password restore
 * dialogs and shows the login form through auth(). Otherwise it calls updateBasket, whose success
 * callback calls loadPersonalArea to fetch the profile and show the tabs and bonuses. A successful
 * login saves the credentials and joins that same path. SelectItemEvent messages from EventBus,
 * received only between onStart and onStop, either open another screen or add the item straight to
 * the shared basket, which is kept both in the basket field and in App.
 */
package ru.peldalor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import androidx.annotation.Nullable;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;
import com.selrimex.peldalor.android.App;
import com.yandex.metrica.YandexMetrica;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import ru.peldalor.adapters.ClientPageAdapter;
import ru.peldalor.api.ApiClient;
import ru.peldalor.api.ApiCore;
import ru.peldalor.api.ApiJSONObjectResponse;
import ru.peldalor.events.SelectItemEvent;
import ru.peldalor.models.BasketJsonModel;
import ru.peldalor.models.ClientJsonModel;
import ru.peldalor.models.ItemModel;
import ru.peldalor.ui.ErrorDialog;
import ru.peldalor.ui.Message;
import ru.peldalor.utils.Helper;
import ru.peldalor.utils.MaskTextWatcher;
import ru.peldalor.utils.Preference;

/**
 * One activity holds both the login form (wrapAuth) and the logged-in view (viewPager and tabs).
 * auth() and loadPersonalArea switch between them by toggling visibility, so only one set is
 * visible after either method runs.
 */
public class PersonalActivity extends AppCompatActivity {

    /**
     * Application object holding the shared basket. It is read in onCreate and onActivityResult
     * and written after each /basket/ response, so other screens that read App see the same
     * basket.
     */
    private App app;

    /**
     * Set only in loadPersonalArea from the parsed load response. It stays null until that request
     * succeeds at least once.
     */
    public ClientJsonModel client;

    /**
     * Replaced as a whole by each /basket/ response rather than edited in place. Its
     * basket.basket_id is sent with the change and add requests, so basket and basket.basket must
     * be non-null before either request runs.
     */
    public BasketJsonModel basket;

    /**
     * Source of the stored client id, token and channel id. loadPersonalArea reads the credentials
     * from here rather than taking parameters, so login must write them here before that call.
     */
    private Preference pref;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        assert getSupportActionBar() != null;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false); // Скрываем дефолный заголовок

        toolbar.setNavigationOnClickListener(view -> finish());

        pref = new Preference(this);
        app = (App) getApplicationContext();

        basket = app.getBasket();

        TextView cardCount = (TextView) findViewById(R.id.cardCount);
        // The counter first shows the basket App already holds, before any network call;
        // updateBasket and addItemToBasket later overwrite it.
        cardCount.setText(String.valueOf(BasketJsonModel.getBasketCountItems(basket)));

        // The client counts as logged out when the stored id is 0 or the token is empty, so both
        // must be present to skip login. The howReg and restorePassword handlers are attached only
        // in this branch.
        if (pref.getClientId() == 0 || pref.getClientToken().isEmpty()) {
            findViewById(R.id.howReg).setOnClickListener((v) -> {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
                dialog.setCustomTitle(Helper.setDialogTitle(this, "Регистрация"));
                dialog.setMessage("Чтобы зарегистрироватся, вам достаточно сделать один заказ, после этого на ваш мобильный телефон придет временный пароль для входа в личный кабинет.");
                dialog.setPositiveButton("OK", null);
                dialog.show();
            });

            findViewById(R.id.restorePassword).setOnClickListener((v) -> {

                AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
                dialog.setCancelable(false);
                dialog.setCustomTitle(Helper.setDialogTitle(this, "Восстановление пароля"));

                View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_client_restore, null);

                EditText editPhone = (EditText) dialogView.findViewById(R.id.editPhone);
                // The mask formats typed digits as a phone number; the request below uses only the
                // digits pulled back out of the text.
                editPhone.addTextChangedListener(new MaskTextWatcher("8 (###) ###-##-##"));

                dialog.setView(dialogView);
                // show() returns the dialog so the custom buttons from the inflated layout, which
                // are not the builder's own buttons, can dismiss it.
                AlertDialog ad = dialog.show();

                Button secondaryButton = (Button) dialogView.findViewById(R.id.secondaryButton);
                secondaryButton.setText("Отмена");
                secondaryButton.setOnClickListener(view -> {
                    ad.dismiss();
                });

                Button primaryButton = (Button) dialogView.findViewById(R.id.primaryButton);
                primaryButton.setText("Отправить");
                primaryButton.setOnClickListener(view -> {

                    // Removes every character except digits and dots, for example "8 (912)
                    // 345-67-89" becomes "89123456789". Only emptiness is checked here, not the
                    // length check that the login form applies.
                    String phone = editPhone.getText().toString().replaceAll("[^\\d.]", "");

                    if (phone.isEmpty()) {
                        Toast.makeText(this, "Введите номер телефона", Toast.LENGTH_SHORT).show();
                        editPhone.requestFocus();
                    } else {

                        ProgressDialog alertDialog = new ProgressDialog(this);
                        alertDialog.setMessage("Обновление ...");
                        alertDialog.setCancelable(false);
                        alertDialog.show();

                        RequestParams params = new RequestParams();

                        params.add("act", "confirm_restore");
                        params.add("phone", phone);
                        params.add("key", "YOUR_API_KEY");
                        params.add("site_id", "2");

                        // Asks /client/ with act confirm_restore. On success the phone dialog
                        // closes and restorePassword opens with the client_id the server returned;
                        // that id is then sent along with the PIN.
                        new ApiClient().create(this).getJsonObject(ApiCore.getApiUrl("/client/"), params, new ApiJSONObjectResponse() {
                            @Override
                            public void onSuccess(JSONObject response) {

                                try {

                                    if (response.getBoolean("success")) {
                                        ad.dismiss();
                                        restorePassword(response.getInt("client_id"));
                                    } else {
                                        // When success is false, the first server message is shown
                                        // and the phone dialog stays open for another try. If
                                        // "errors" or its first entry is absent, the JSONException
                                        // is only printed.
                                        Toast.makeText(PersonalActivity.this, response.getJSONArray("errors").getJSONObject(0).getString("msg"), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Placed after the try/catch so the progress dialog closes whether
                                // the response parsed or not.
                                alertDialog.dismiss();

                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                // On network failure only the progress dialog closes, so the phone
                                // dialog stays open and the user can press send again.
                                alertDialog.dismiss();
                                Toast.makeText(PersonalActivity.this, "Ошибка отправки запроса", Toast.LENGTH_SHORT).show();
                            }

                        });

                    }

                });

            });


            // Shows the login form and wires its button; the logged-in view stays hidden until a
            // login succeeds.
            auth();

        } else {
            // Logged-in path. The basket is synced with the stored credentials first, and the
            // personal area loads from that request's success callback.
            updateBasket(pref.getClientId(), pref.getClientToken());
        }

        TextView bonusCount = (TextView) findViewById(R.id.bonusCount);
        // Stays hidden until loadPersonalArea gets a response with success true.
        bonusCount.setVisibility(View.GONE);

        // Only the login form's tree gets the hide-keyboard touch handling.
        setupUI(findViewById(R.id.wrapAuth));

        findViewById(R.id.basket).setOnClickListener(v -> {

            // An empty basket shows a message instead of opening BasketActivity.
            if (BasketJsonModel.getBasketCountItems(basket) == 0) {
                Message.showMessage(this, getResources().getString(R.string.basket_empty));
            } else {
                Intent i = new Intent(this, BasketActivity.class);
                // Request code 0. onActivityResult does not check request or result codes.
                startActivityForResult(i, 0);
            }

        });

    }

    /**
     * Runs on return from any screen started here (codes 0 and 1). It takes the basket from App
     * again, since that screen may have replaced it there, refreshes the counter and reloads the
     * personal area. If no credentials are stored, the load request sends id 0 and an empty token,
     * and a success-false reply brings the login form back through auth().
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        basket = app.getBasket();

        TextView cardCount = (TextView) findViewById(R.id.cardCount);
        cardCount.setText(String.valueOf(BasketJsonModel.getBasketCountItems(basket)));

        loadPersonalArea();

    }

    /**
     * Reloads the profile when the activity receives a new intent instead of being created again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadPersonalArea();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is limited to the visible period; while stopped, this activity receives no
        // SelectItemEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop() pairs with the register call in onStart; a second
        // register without it would throw in EventBus.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Routing order matters. A non-empty component list wins and opens ConstructorActivity.
     * Otherwise hasDetails opens ItemViewActivity. Only a plain item is added directly through
     * addItemToBasket. Both opened screens use request code 1, which leads to the same refresh in
     * onActivityResult.
     */
    @Subscribe
    public void onEvent(SelectItemEvent event) {

        ItemModel item = event.getItem();

        if (event.getComponents() != null && !event.getComponents().isEmpty()) {

            Intent i = new Intent(this, ConstructorActivity.class);
            i.putExtra("category_id", event.getConstructor_cat_id());
            i.putExtra("selected_items", event.getComponents());
            startActivityForResult(i, 1);

        } else if (item.hasDetails) {

            Intent i = new Intent(this, ItemViewActivity.class);
            i.putExtra("item_id", item.getId());
            startActivityForResult(i, 1);

        } else {

            addItemToBasket(item);

        }

    }

    /**
     * Second step of password restore, reached only from a successful confirm_restore. It collects
     * the SMS PIN and the new password twice and sends them with the client id the server
     * returned.
     */
    private void restorePassword(int client_id) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        dialog.setCancelable(false);
        dialog.setCustomTitle(Helper.setDialogTitle(this, "Изменение пароля"));

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_client_password, null);

        EditText editPin = (EditText) dialogView.findViewById(R.id.editPin);
        EditText editPassword = (EditText) dialogView.findViewById(R.id.editPassword);
        EditText editRePassword = (EditText) dialogView.findViewById(R.id.editRePassword);

        dialog.setView(dialogView);
        AlertDialog ad = dialog.show();

        Button secondaryButton = (Button) dialogView.findViewById(R.id.secondaryButton);
        secondaryButton.setText("Отмена");
        secondaryButton.setOnClickListener(view -> {
            ad.dismiss();
        });

        Button primaryButton = (Button) dialogView.findViewById(R.id.primaryButton);
        primaryButton.setText("Сохранить");
        primaryButton.setOnClickListener((v) -> {

            // The valid flag ends the chain at the first failed check, so only one toast appears.
            // With an empty PIN and an empty password, only the PIN message is shown.
            boolean valid = true;

            if (editPin.getText().toString().isEmpty()) {
                Toast.makeText(this, "Введите PIN код из СМС", Toast.LENGTH_SHORT).show();
                valid = false;
            }

            if (editPassword.getText().toString().isEmpty() && valid) {
                Toast.makeText(this, "Введите пароль", Toast.LENGTH_SHORT).show();
                valid = false;
            }

            // Uses length < 5, so a 4-character password is rejected and a 5-character one passes.
            if (editPassword.getText().toString().length() < 5 && valid) {
                Toast.makeText(this, "Пароль должен быть длиннее 5 символов", Toast.LENGTH_SHORT).show();
                valid = false;
            }

            if (editRePassword.getText().toString().isEmpty() && valid) {
                Toast.makeText(this, "Повторите ввод пароля", Toast.LENGTH_SHORT).show();
                valid = false;
            }

            // Runs last, so the two entries are compared only after both are known to be non-empty
            // and the first is long enough.
            if (!editPassword.getText().toString().equals(editRePassword.getText().toString()) && valid) {
                Toast.makeText(this, "Введенные пароли не совпадают", Toast.LENGTH_SHORT).show();
                valid = false;
            }

            if (valid) {

                ProgressDialog alertDialog = new ProgressDialog(this);
                alertDialog.setMessage("Обновление ...");
                alertDialog.setCancelable(false);
                alertDialog.show();

                RequestParams params = new RequestParams();

                // The stored credentials are not touched here. After a successful change the user
                // still signs in through the login form.
                params.add("act", "restore_pass");
                params.add("client_id", String.valueOf(client_id));
                params.add("pin", editPin.getText().toString());
                params.add("password", editPassword.getText().toString());
                params.add("key", "YOUR_API_KEY");
                params.add("site_id", "2");

                new ApiClient().create(this).getJsonObject(ApiCore.getApiUrl("/client/"), params, new ApiJSONObjectResponse() {
                    @Override
                    public void onSuccess(JSONObject response) {

                        try {

                            // Only success closes the input dialog. A server error keeps it open
                            // with the entered values and shows the first returned message.
                            if (response.getBoolean("success")) {
                                ad.dismiss();
                                Toast.makeText(PersonalActivity.this, "Пароль успешно изменен", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(PersonalActivity.this, response.getJSONArray("errors").getJSONObject(0).getString("msg"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        alertDialog.dismiss();

                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // On failure the input dialog stays open, so pressing save again resends
                        // the same values.
                        alertDialog.dismiss();
                        Toast.makeText(PersonalActivity.this, "Ошибка отправки данных", Toast.LENGTH_SHORT).show();
                    }

                });

            }

        });

    }

    /**
     * Switches the screen to the login form and resets it. The phone field is set to "8" and the
     * password cleared, and a new click handler is set on btnAuth. Because the retry in onFailure
     * calls this method again, a retry resets the form rather than resending the request.
     */
    private void auth() {

        findViewById(R.id.wrapAuth).setVisibility(View.VISIBLE);
        findViewById(R.id.viewPager).setVisibility(View.GONE);
        findViewById(R.id.tabs).setVisibility(View.GONE);

        EditText editPhone = (EditText) findViewById(R.id.editPhone);
        editPhone.addTextChangedListener(new MaskTextWatcher("8 (###) ###-##-##"));
        editPhone.setText("8");

        EditText editPassword = (EditText) findViewById(R.id.editPassword);
        editPassword.setText("");

        findViewById(R.id.btnAuth).setOnClickListener(v -> {

            // After stripping, the number must have exactly 11 digits. "8 (912) 345-67-89" gives
            // "89123456789", which passes; the bare prefilled "8" fails the length check.
            String phone = editPhone.getText().toString().replaceAll("[^\\d.]", "");

            if (phone.isEmpty()) {

                Toast.makeText(this, "Введите номер телефона", Toast.LENGTH_SHORT).show();
                editPhone.requestFocus();

            } else if (phone.length() != 11) {

                Toast.makeText(this, "Укажите корректный номер телефона", Toast.LENGTH_SHORT).show();
                editPhone.requestFocus();

            } else if (editPassword.getText().toString().isEmpty()) {

                Toast.makeText(this, "Введите пароль", Toast.LENGTH_SHORT).show();
                editPassword.requestFocus();

            } else {

                ProgressDialog alertDialog = new ProgressDialog(this);
                alertDialog.setMessage("Авторизация ...");
                alertDialog.setCancelable(false);
                alertDialog.show();

                RequestParams params = new RequestParams();

                params.add("act", "auth");
                params.add("phone", phone);
                params.add("password", editPassword.getText().toString());
                params.add("key", "YOUR_API_KEY");
                params.add("site_id", "2");

                new ApiClient().create(this).getJsonObject(ApiCore.getApiUrl("/client/"), params, new ApiJSONObjectResponse() {
                    @Override
                    public void onSuccess(JSONObject response) {

                        try {

                            // The id and token are saved before updateBasket, because
                            // updateBasket's success path calls loadPersonalArea, which reads them
                            // back from pref.
                            if (response.getBoolean("success")) {
                                pref.setClientId(response.getInt("client_id"));
                                pref.setClientToken(response.getString("client_token"));
                                updateBasket(response.getInt("client_id"), response.getString("client_token"));
                            } else {
                                // A success-false reply shows a generic message; any
                                // server-supplied error text is not used here.
                                Toast.makeText(PersonalActivity.this, "Ошибка авторизации", Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Placed after the try/catch, so the progress dialog closes even when a
                        // field is missing from the response.
                        alertDialog.dismiss();

                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        alertDialog.dismiss();
                        // Демонстрируем диалог, который дает попробовать еще разок
                        new ErrorDialog(PersonalActivity.this, throwable, new ErrorDialog.OnDialogEventListener() {
                            @Override
                            public void onRetry() {
                                auth();
                            }

                            @Override
                            public void onClose() {}
                        });

                    }

                });

            }

        });

    }

    /**
     * Sends the credentials and the current basket id to /basket/ with act change. The returned
     * basket replaces the local one, and the personal area then loads. String.valueOf turns a null
     * token into the text "null".
     */
    private void updateBasket(int client_id, String client_token) {

        ProgressDialog alertDialog = new ProgressDialog(this);
        alertDialog.setMessage("Обновление ...");
        alertDialog.setCancelable(false);
        alertDialog.show();

        RequestParams params = new RequestParams();

        params.add("act", "change");
        params.add("client_id", String.valueOf(client_id));
        params.add("client_token", String.valueOf(client_token));
        params.add("key", "YOUR_API_KEY");
        params.add("site_id", "2");
        // Reads basket.basket.basket_id directly, so a basket without its inner object would throw
        // here before any request is sent.
        params.add("basket_id", String.valueOf(basket.basket.basket_id));

        new ApiClient().create(this).getJsonObject(ApiCore.getApiUrl("/basket/"), params, new ApiJSONObjectResponse() {
            @Override
            public void onSuccess(JSONObject response) {

                Gson gson = new Gson();

                try {

                    // The field, the App basket and the counter all take the returned basket.
                    basket = gson.fromJson(response.toString(), BasketJsonModel.class);

                    app.setBasket(basket); // Записываем данные в приложение
                    ((TextView) findViewById(R.id.cardCount)).setText(String.valueOf(BasketJsonModel.getBasketCountItems(basket)));

                } catch (JsonParseException e) {
                    e.printStackTrace();
                }

                // Both calls are outside the try/catch, so the personal area loads even if the
                // basket response failed to parse. The first progress dialog closes before
                // loadPersonalArea opens its own.
                alertDialog.dismiss();
                loadPersonalArea();

            }

            @Override
            public void onFailure(Throwable throwable) {
                alertDialog.dismiss();
                // Демонстрируем диалог, который дает попробовать еще разок
                new ErrorDialog(PersonalActivity.this, throwable, new ErrorDialog.OnDialogEventListener() {
                    @Override
                    public void onRetry() {
                        // Retry reuses the id and token captured for this call, not values read
                        // from pref again.
                        updateBasket(client_id, client_token);
                    }

                    @Override
                    public void onClose() {
                    }
                });
            }

        });

    }

    /**
     * Switches to the logged-in view before the request returns. It sends the stored id, token and
     * channel id with act load to /client/. A success-false reply calls auth(), which hides the
     * view again.
     */
    private void loadPersonalArea() {

        ProgressDialog alertDialog = new ProgressDialog(this);
        alertDialog.setMessage("Обновление ...");
        alertDialog.setCancelable(false);
        alertDialog.show();

        findViewById(R.id.wrapAuth).setVisibility(View.GONE);
        findViewById(R.id.viewPager).setVisibility(View.VISIBLE);
        findViewById(R.id.tabs).setVisibility(View.VISIBLE);

        RequestParams params = new RequestParams();

        params.add("act", "load");
        params.add("client_id", String.valueOf(pref.getClientId()));
        params.add("client_token", pref.getClientToken());
        params.add("channel_id", String.valueOf(pref.getChannelID()));
        params.add("key", "YOUR_API_KEY");
        params.add("site_id", "2");

        new ApiClient().create(this).getJsonObject(ApiCore.getApiUrl("/client/"), params, new ApiJSONObjectResponse() {
            @Override
            public void onSuccess(JSONObject response) {

                Gson gson = new Gson();

                try {

                    Logger.d(response.toString());

                    // Parsed with Gson, so a reply without "success" leaves the flag false and
                    // leads to the login form.
                    client = gson.fromJson(response.toString(), ClientJsonModel.class);

                    if (client.success) {

                        ViewPager pages = (ViewPager) findViewById(R.id.viewPager);
                        // Each successful load sets a new ClientPageAdapter, replacing the pages
                        // built by any earlier load.
                        pages.setAdapter(new ClientPageAdapter(getSupportFragmentManager()));

                        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
                        tabLayout.setVisibility(View.VISIBLE);
                        tabLayout.setupWithViewPager(pages);

                        /// Бонусы

                        TextView bonusCount = (TextView) findViewById(R.id.bonusCount);
                        bonusCount.setVisibility(View.VISIBLE);

                        // A count of 0 gives the no-bonuses text. Otherwise the count is printed
                        // with "бонус" plus the ending Helper.pluralString picks for that count
                        // from the three given.
                        bonusCount.setText(client.info.bonuses == 0 ?
                                "У Вас нет бонусов" : "Доступно: " + client.info.bonuses + " " + Helper.pluralString("бонус", "", "а", "ов", client.info.bonuses));

                    } else {

                        auth();

                    }

                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
                // Placed after the catch so the progress dialog closes even when parsing throws.
                alertDialog.dismiss();

            }

            @Override
            public void onFailure(Throwable throwable) {
                // On failure the view stays switched to the pager with no adapter change until a
                // retry succeeds.
                alertDialog.dismiss();
                // Демонстрируем диалог, который дает попробовать еще разок
                new ErrorDialog(PersonalActivity.this, throwable, new ErrorDialog.OnDialogEventListener() {
                    @Override
                    public void onRetry() {
                        loadPersonalArea();
                    }

                    @Override
                    public void onClose() {
                    }
                });
            }

        });
    }

    /**
     * Добавить товар в корзину
     *
     * @param item - Товар который добавляем в корзину
     */
    private void addItemToBasket(ItemModel item) {

        // Unlike the other requests, this one shows no progress dialog, so the screen stays usable
        // while it runs. It sends the single item id with act add and the current basket id.
        RequestParams params = new RequestParams();

        params.add("act", "add");
        params.add("item_ids", String.valueOf(item.item_id));
        params.add("key", "YOUR_API_KEY");
        params.add("site_id", "2");
        params.add("basket_id", String.valueOf(basket.basket.basket_id));

        new ApiClient().create(this).getJsonObject(ApiCore.getApiUrl("/basket/"), params, new ApiJSONObjectResponse() {
            @Override
            public void onSuccess(JSONObject response) {

                Gson gson = new Gson();

                try {

                    // The returned basket replaces the local one and App's copy even when the add
                    // failed, so the counter below always reflects the server's answer.
                    basket = gson.fromJson(response.toString(), BasketJsonModel.class);

                    app.setBasket(basket);

                    // The out-of-stock message appears when isAddBasketError finds the add error
                    // in the returned errors. In that case there is no vibration or animation.
                    if (BasketJsonModel.isAddBasketError(basket.errors)) {
                        Message.showMessage(PersonalActivity.this, "Товар временно отсутствует");
                    } else {
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrator patterns alternate off and on durations in milliseconds. Here
                        // that means start at once, buzz 50, pause 100, buzz 50; the -1 repeat
                        // index plays it once.
                        long[] pattern = {0, 50, 100, 50};
                        v.vibrate(pattern, -1);
                        Message.showBuyMessage(PersonalActivity.this, "Товар добавлен в корзину");
                        // Bounces the basket counter for 700 ms to point at the item just added.
                        YoYo.with(Techniques.BounceInDown).duration(700).playOn(findViewById(R.id.cardCount));
                    }

                    // Обновляем кол-во товаров в корзине
                    TextView cardCount = (TextView) findViewById(R.id.cardCount);
                    // Runs for both branches above, so the count updates even when the item was
                    // not added.
                    cardCount.setText(String.valueOf(BasketJsonModel.getBasketCountItems(basket)));

                } catch (JsonParseException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable throwable) {
                // Шлем ошибку
                YandexMetrica.reportError("(HTTP) Корзина - добавление товара", throwable);
                // Демонстрируем диалог, который дает попробовать еще разок
                new ErrorDialog(PersonalActivity.this, throwable, new ErrorDialog.OnDialogEventListener() {
                    @Override
                    public void onRetry() {
                        // Retry resends the same item, reading basket_id from the basket as it is
                        // at retry time.
                        addItemToBasket(item);
                    }

                    @Override
                    public void onClose() {
                    }
                });
            }

        });

    }

    /**
     * Walks the whole view tree from the given root. Every view that is not an EditText gets a
     * touch listener that hides the keyboard, so tapping outside a field closes it while tapping a
     * field keeps it open. The listener returns false, so the touch is not consumed and clicks
     * still reach the view. setOnTouchListener replaces any touch listener the view already had.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                hideSoftKeyboard(PersonalActivity.this);
                return false;
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Recursion goes through every child, so nested layouts inside wrapAuth are covered to
            // any depth.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }

    }

    /**
     * Static so any activity can use it. Hiding needs the focused view's window token, so with
     * nothing focused it returns without doing anything.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        // Нет сфокусированного view — скрывать нечего
        if (focus == null) {
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(
                focus.getWindowToken(), 0);
    }

}
