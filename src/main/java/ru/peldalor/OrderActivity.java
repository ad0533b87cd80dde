/*
 * Runs the checkout screen. It copies the shared basket held by App into form fields, sends each
 * edit to the /basket/ endpoint as a "change" request, and redraws the whole form from the basket
 * the server returns. changeBasketParam is the common path for edits: on success it stores the new
 * basket in App, refills every view through reloadBasketUI, then copies delivery, address, phone,
 * name and payment into Preference through saveLocalParams. Submitting runs a fixed chain of
 * asynchronous requests: a full change, then save, then an order load, then creation of a fresh
 * basket, and finally it opens the order status or online payment screen. The fields progress,
 * onlinePayment and payUrl carry state between those steps. Times are shifted by
 * getOffsetDifference so they show in the zone given by basket.time.offset.
 */
package ru.peldalor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;
import com.selrimex.peldalor.android.App;
import com.yandex.metrica.YandexMetrica;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import ru.peldalor.adapters.DistrictAdapter;
import ru.peldalor.adapters.SearchAddressAdapter;
import ru.peldalor.adapters.SelectAddressAdapter;
import ru.peldalor.adapters.TimeSelectAdapter;
import ru.peldalor.api.ApiClient;
import ru.peldalor.api.ApiCore;
import ru.peldalor.api.ApiJSONObjectResponse;
import ru.peldalor.models.BasketJsonModel;
import ru.peldalor.models.ClientJsonModel;
import ru.peldalor.models.DeliveryModel;
import ru.peldalor.models.DistrictModel;
import ru.peldalor.models.OrderJsonModel;
import ru.peldalor.models.PaymentsModel;
import ru.peldalor.ui.ErrorDialog;
import ru.peldalor.utils.Helper;
import ru.peldalor.utils.MaskTextWatcher;
import ru.peldalor.utils.Preference;

/**
 * Acts as the click listener only for the send button, which onCreate registers; onClick starts
 * the submission chain.
 */
public class OrderActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText editAddressApart, editAddressEntr, editAddressFloor;
    private EditText editPhone, editName, editComment, editAmount;
    private AppCompatAutoCompleteTextView editAddress;
    private Preference pref;
    /**
     * Mirrors basket.basket.delivery_id == 2 and is refreshed by reloadBasketUI, so it reflects
     * the basket as last drawn.
     */
    private boolean selfDelivery;
    private AppCompatSpinner selfDeliverySpinner;
    private DistrictAdapter districtAdapter;
    private ProgressBar progressBar;
    /**
     * Modal dialog created in onClick that stays open through the save, order-load and
     * basket-create requests; each failure handler dismisses it, and so does the final success in
     * createNewBasket.
     */
    private AlertDialog progress;
    /**
     * Set by getOrderStatus when the loaded order's status is "pay_online"; createNewBasket reads
     * it, together with payUrl, to pick the next screen.
     */
    private boolean onlinePayment;
    private String payUrl;
    /**
     * Local reference to App's basket, replaced after each server reply; reloadBasketUI re-reads
     * it from App before drawing.
     */
    BasketJsonModel basket;
    private App app;
    /**
     * True while the "now" time option is chosen; reloadBasketUI uses it to show or hide the time
     * picker button.
     */
    private boolean isNowOrderTime;


    /**
     * Wires every control to a server update, sets the initial radio choices from the current
     * basket and the available delivery and payment lists, and ends with one reloadBasketUI pass
     * plus recursive keyboard-hiding touch handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Leaving through the toolbar sets result code 200, the same code onBackPressed sets, so
        // the caller sees one result for both exits.
        toolbar.setNavigationOnClickListener(view -> {
            setResult(200);
            finish();
        });
        pref = new Preference(this);
        app = (App) getApplicationContext();
        basket = app.getBasket();
        progressBar = findViewById(R.id.progressBar);
        // MULTIPLY with white keeps the spinner's own colours, since each channel is multiplied by
        // 1.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.GONE);
        isNowOrderTime = true;
        View selectTime = findViewById(R.id.btnSelectTime);
        selectTime.setOnClickListener(view -> showTimeDialog());
        selectTime.setVisibility(View.GONE);
        SegmentedGroup timeType = findViewById(R.id.timeSelector);
        // A stored desired time later than the earliest allowed one means a time was chosen
        // earlier. For example, desired 1700 against min 1500 starts in "at time" mode with the
        // picker button shown; desired 0 or equal to min starts in "now" mode.
        if (basket.basket.desired_time_s > basket.time.min_desired_time_s) {
            ((RadioButton) findViewById(R.id.deliveryNow)).setChecked(false);
            ((RadioButton) findViewById(R.id.deliveryTime)).setChecked(true);
            selectTime.setVisibility(View.VISIBLE);
            isNowOrderTime = false;
        } else {
            ((RadioButton) findViewById(R.id.deliveryNow)).setChecked(true);
            ((RadioButton) findViewById(R.id.deliveryTime)).setChecked(false);

            selectTime.setVisibility(View.GONE);
            isNowOrderTime = true;
        }
        // This listener is attached after the initial setChecked calls above, so those calls do
        // not send any request.
        timeType.setOnCheckedChangeListener((radioGroup, i) -> {
            switch (i) {
                case R.id.deliveryNow:
                    selectTime.setVisibility(View.GONE);
                    isNowOrderTime = true;
                    // Besides clearing the time, this resends every non-empty text field, because
                    // the reply redraws all fields through reloadBasketUI and text not yet sent
                    // would otherwise be replaced by server values. address_house and comment are
                    // not in this set.
                    RequestParams params = new RequestParams();
                    params.add("act", "change");
                    if (!editAddressApart.getText().toString().isEmpty())
                        params.add("address_apart", editAddressApart.getText().toString());
                    if (!editAddressEntr.getText().toString().isEmpty())
                        params.add("address_entr", editAddressEntr.getText().toString());
                    if (!editAddressFloor.getText().toString().isEmpty())
                        params.add("address_floor", editAddressFloor.getText().toString());
                    if (!editPhone.getText().toString().isEmpty())
                        params.add("phone", editPhone.getText().toString());
                    if (!editName.getText().toString().isEmpty())
                        params.add("customer_name", editName.getText().toString());
                    if (!editAmount.getText().toString().isEmpty())
                        params.add("cash", editAmount.getText().toString());
                    // A desired_time of 0 selects "as soon as possible"; reloadBasketUI and
                    // showTimeDialog then fall back to min_desired_time_s for display.
                    params.add("desired_time", "0");
                    params.add("key", "YOUR_API_KEY");
                    params.add("site_id", "2");
                    params.add("basket_id", String.valueOf(basket.basket.basket_id));
                    changeBasketParam(params);


                    break;
                // Choosing "at time" only shows the picker; nothing is sent until a time is
                // confirmed in showTimeDialog.
                case R.id.deliveryTime:
                    selectTime.setVisibility(View.VISIBLE);
                    isNowOrderTime = false;
                    break;
            }
        });
        selfDeliverySpinner = (AppCompatSpinner) findViewById(R.id.selfDeliverySpinner);
        // The spinner lists pickup districts for self delivery; reloadBasketUI shows it only when
        // delivery_id is 2.
        districtAdapter = new DistrictAdapter(this, R.layout.item_spinner, DistrictModel.getAddressList());
        selfDeliverySpinner.setAdapter(districtAdapter);
        selfDeliverySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each selection sends the chosen district's id as delivery_district.
                DistrictModel district = districtAdapter.getItem(i);
                changeDistrictAddress(district.district_id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Delivery id 2 is self pickup and 1 is home delivery; only those two ids are matched
        // below.
        selfDelivery = basket.basket.delivery_id == 2;
        RadioButton deliverySelf = (RadioButton) findViewById(R.id.deliverySelf);
        RadioButton deliveryHouse = (RadioButton) findViewById(R.id.deliveryHouse);
        deliverySelf.setVisibility(View.GONE);
        deliveryHouse.setVisibility(View.GONE);
        // A delivery radio button stays hidden unless the available deliveries list contains its
        // id.
        for (DeliveryModel d : DeliveryModel.getDeliveriesList()) {
            if (d.delivery_id == 1) {
                deliveryHouse.setVisibility(View.VISIBLE);
            } else if (d.delivery_id == 2) {
                deliverySelf.setVisibility(View.VISIBLE);
            }
        }
        // These initial checks come before the deliveryType listener is attached below, so they do
        // not trigger changeDeliveryType.
        deliveryHouse.setChecked(!selfDelivery);
        deliverySelf.setChecked(selfDelivery);
        RadioButton payMoney = (RadioButton) findViewById(R.id.payMoney);
        RadioButton payCard = (RadioButton) findViewById(R.id.payCard);
        RadioButton payOnline = (RadioButton) findViewById(R.id.payOnline);
        payMoney.setVisibility(View.GONE);
        payCard.setVisibility(View.GONE);
        payOnline.setVisibility(View.GONE);
        // Payment ids map as 1 to card, 2 to online and 3 to cash; a button is shown only when its
        // id is in the payments list.
        for (PaymentsModel p : PaymentsModel.getPaymentsList()) {
            if (p.payment_id == 1) {
                payCard.setVisibility(View.VISIBLE);
            } else if (p.payment_id == 2) {
                payOnline.setVisibility(View.VISIBLE);
            } else if (p.payment_id == 3) {
                payMoney.setVisibility(View.VISIBLE);
            }
        }
        // Any payment_id outside 1 to 3 leaves every payment button unchecked.
        switch (basket.basket.payment_id) {
            case 1:
                ((RadioButton) findViewById(R.id.payCard)).setChecked(true);
                break;
            case 2:
                ((RadioButton) findViewById(R.id.payOnline)).setChecked(true);
                break;
            case 3:
                ((RadioButton) findViewById(R.id.payMoney)).setChecked(true);
                break;
        }
        SegmentedGroup deliveryType = findViewById(R.id.deliveryType);
        // The checked id is reduced to a boolean, so any id other than deliverySelf is treated as
        // home delivery.
        deliveryType.setOnCheckedChangeListener((radioGroup, i) -> {
            changeDeliveryType(i == R.id.deliverySelf);

        });
        findViewById(R.id.btnSendOrder).setOnClickListener(this);
        editAddress = findViewById(R.id.editAddress);
        // The suggestion adapter is scoped to the saved location id.
        editAddress.setAdapter(new SearchAddressAdapter(this, -1, pref.getLocationID()));
        // Each text field sends only its own value when it loses focus. Programmatic setText in
        // reloadBasketUI does not change focus, so redraws do not echo requests back.
        editAddress.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                RequestParams params = new RequestParams();
                params.add("act", "change");
                params.add("address_house", editAddress.getText().toString());
                params.add("key", "YOUR_API_KEY");
                params.add("site_id", "2");
                params.add("basket_id", String.valueOf(basket.basket.basket_id));
                changeBasketParam(params);
            }
        });
        editAddressApart = findViewById(R.id.editAddressApart);
        // Focus starts in the apartment field, so the first tap elsewhere triggers its focus-loss
        // update.
        editAddressApart.requestFocus();
        editAddressApart.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                RequestParams params = new RequestParams();
                params.add("act", "change");
                params.add("address_apart", editAddressApart.getText().toString());
                params.add("key", "YOUR_API_KEY");
                params.add("site_id", "2");
                params.add("basket_id", String.valueOf(basket.basket.basket_id));
                changeBasketParam(params);
            }
        });
        editAddressEntr = findViewById(R.id.editAddressEntr);
        editAddressEntr.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                RequestParams params = new RequestParams();
                params.add("act", "change");
                params.add("address_entr", editAddressEntr.getText().toString());
                params.add("key", "YOUR_API_KEY");
                params.add("site_id", "2");
                params.add("basket_id", String.valueOf(basket.basket.basket_id));
                changeBasketParam(params);
            }
        });
        editAddressFloor = findViewById(R.id.editAddressFloor);
        editAddressFloor.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                RequestParams params = new RequestParams();
                params.add("act", "change");
                params.add("address_floor", editAddressFloor.getText().toString());
                params.add("key", "YOUR_API_KEY");
                params.add("site_id", "2");
                params.add("basket_id", String.valueOf(basket.basket.basket_id));
                changeBasketParam(params);
            }
        });
        editPhone = findViewById(R.id.editPhone);
        // The mask watcher formats input to the "8 (###) ###-##-##" pattern. Seeding "8" gives the
        // prefix, though reloadBasketUI later replaces it with the basket's phone.
        editPhone.addTextChangedListener(new MaskTextWatcher("8 (###) ###-##-##"));
        editPhone.setText("8");
        editPhone.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                RequestParams params = new RequestParams();
                params.add("act", "change");
                params.add("phone", editPhone.getText().toString());
                params.add("key", "YOUR_API_KEY");
                params.add("site_id", "2");
                params.add("basket_id", String.valueOf(basket.basket.basket_id));
                changeBasketParam(params);
            }
        });
        editName = findViewById(R.id.editName);
        editName.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                RequestParams params = new RequestParams();
                params.add("act", "change");
                params.add("customer_name", editName.getText().toString());
                params.add("key", "YOUR_API_KEY");
                params.add("site_id", "2");
                params.add("basket_id", String.valueOf(basket.basket.basket_id));
                changeBasketParam(params);
            }
        });
        SegmentedGroup paymentType = findViewById(R.id.paymentType);
        // Payment ids sent here follow the same 1 card, 2 online, 3 cash mapping used when
        // choosing the initial radio. The non-empty fields are resent for the same redraw reason
        // as in the "now" handler.
        paymentType.setOnCheckedChangeListener((radioGroup, i) -> {
            RequestParams params = new RequestParams();
            params.add("act", "change");
            switch (i) {
                case R.id.payMoney:
                    params.add("payment_id", "3");
                    break;
                case R.id.payCard:
                    params.add("payment_id", "1");
                    break;
                case R.id.payOnline:
                    params.add("payment_id", "2");
                    break;
            }
            if (!editAddressApart.getText().toString().isEmpty())
                params.add("address_apart", editAddressApart.getText().toString());
            if (!editAddressEntr.getText().toString().isEmpty())
                params.add("address_entr", editAddressEntr.getText().toString());
            if (!editAddressFloor.getText().toString().isEmpty())
                params.add("address_floor", editAddressFloor.getText().toString());
            if (!editPhone.getText().toString().isEmpty())
                params.add("phone", editPhone.getText().toString());
            if (!editName.getText().toString().isEmpty())
                params.add("customer_name", editName.getText().toString());
            if (!editAmount.getText().toString().isEmpty())
                params.add("cash", editAmount.getText().toString());
            params.add("key", "YOUR_API_KEY");
            params.add("site_id", "2");
            params.add("basket_id", String.valueOf(basket.basket.basket_id));
            changeBasketParam(params);
        });
        editComment = findViewById(R.id.editComment);
        editComment.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                RequestParams params = new RequestParams();
                params.add("act", "change");
                params.add("comment", editComment.getText().toString());
                params.add("key", "YOUR_API_KEY");
                params.add("site_id", "2");
                params.add("basket_id", String.valueOf(basket.basket.basket_id));
                changeBasketParam(params);
            }
        });
        editAmount = findViewById(R.id.editAmount);
        editAmount.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                // Change amounts above 10000 only show a toast and are not sent. An empty field
                // passes through and sends an empty cash value.
                if (!editAmount.getText().toString().isEmpty() && Integer.valueOf(editAmount.getText().toString()) > 10000) {
                    Toast.makeText(this, "Поле Сдача не может быть больше 10 000 руб", Toast.LENGTH_SHORT).show();
                } else {
                    RequestParams params = new RequestParams();
                    params.add("act", "change");
                    params.add("cash", editAmount.getText().toString());
                    params.add("key", "YOUR_API_KEY");
                    params.add("site_id", "2");
                    params.add("basket_id", String.valueOf(basket.basket.basket_id));
                    changeBasketParam(params);
                }
            }
        });
        // Loads the client's saved addresses for the current location with a blocking progress
        // dialog, then offers them in a list dialog.
        findViewById(R.id.myAddress).setOnClickListener(view -> {
            final ProgressDialog alertDialog = new ProgressDialog(this);
            alertDialog.setMessage("Запрос ...");
            alertDialog.setCancelable(false);
            alertDialog.show();
            RequestParams params = new RequestParams();
            params.add("act", "addresses");
            params.add("location_id", String.valueOf(pref.getLocationID()));
            params.add("client_id", String.valueOf(pref.getClientId()));
            params.add("client_token", pref.getClientToken());
            params.add("key", "YOUR_API_KEY");
            params.add("site_id", "2");
            ApiClient apiClient = new ApiClient().create(this);
            apiClient.getJsonObject(ApiCore.getApiUrl("/client/"), params, new ApiJSONObjectResponse() {
                @Override
                public void onSuccess(JSONObject response) {
                    Gson gson = new Gson();
                    try {
                        // When success is false, no dialog is shown and only the progress dialog
                        // is closed below.
                        if (response.getBoolean("success")) {
                            List<ClientJsonModel.Address> dataSet = gson.fromJson(response.getJSONArray("addresses").toString(), new TypeToken<List<ClientJsonModel.Address>>() {
                            }.getType());
                            AlertDialog.Builder dialog = new AlertDialog.Builder(OrderActivity.this, R.style.AlertDialogStyle);
                            dialog.setCustomTitle(Helper.setDialogTitle(OrderActivity.this, "Выберите адрес"));
                            View dialogView = LayoutInflater.from(OrderActivity.this).inflate(R.layout.dialog_select_address, null);
                            RecyclerView addressList = (RecyclerView) dialogView.findViewById(R.id.addressList);
                            addressList.setHasFixedSize(true);
                            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(OrderActivity.this);
                            addressList.setLayoutManager(layoutManager);
                            SelectAddressAdapter adapter = new SelectAddressAdapter(dataSet);
                            addressList.setAdapter(adapter);
                            dialog.setView(dialogView);
                            final AlertDialog ad = dialog.show();
                            // Picking an address sends all of its parts in one change request;
                            // address_house is built as "street, house", for example "Lenina, 5",
                            // then the list dialog closes.
                            adapter.setSelectAddressListener(address -> {
                                RequestParams params1 = new RequestParams();
                                params1.add("act", "change");
                                params1.add("address_house", address.street_name + ", " + address.house_name);
                                params1.add("address_floor", address.address_floor);
                                params1.add("address_entr", address.address_entr);
                                params1.add("address_apart", address.address_apart);
                                params1.add("key", "YOUR_API_KEY");
                                params1.add("site_id", "2");
                                params1.add("basket_id", String.valueOf(basket.basket.basket_id));
                                changeBasketParam(params1);
                                ad.dismiss();
                            });
                            Button secondary = (Button) dialogView.findViewById(R.id.secondaryButton);
                            secondary.setVisibility(View.GONE);
                            Button primary = (Button) dialogView.findViewById(R.id.primaryButton);
                            primary.setText("Закрыть");
                            primary.setOnClickListener(v1 -> {
                                ad.dismiss();
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after both the success path and a JSONException, so the progress dialog
                    // always closes once a response arrives.
                    alertDialog.dismiss();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    alertDialog.dismiss();
                    Toast.makeText(OrderActivity.this, "Ошибка отправки данных", Toast.LENGTH_SHORT).show();
                }
            });
        });
        // Fills the fields from the basket before the focus listeners can fire, then installs
        // touch handlers over the whole layout that hide the keyboard.
        reloadBasketUI();
        setupUI(findViewById(R.id.parent));
    }

    /**
     * Candidate delivery time in the time dialog. It starts offset-shifted for display and is
     * replaced by an unshifted entry from newMinList whenever a minute is selected.
     */
    private Date selectedTime;
    /**
     * Minute choices for the currently selected hour, rebuilt by the hour spinner listener and
     * indexed by the minute spinner listener.
     */
    private List<Date> newMinList;

    /**
     * Builds an hour spinner and a minute spinner covering the allowed window from
     * min_desired_time_s to max_desired_time_s in 10-minute steps. Confirming sends the chosen
     * time as desired_time.
     */
    private void showTimeDialog() {
        // Window ends are epoch seconds plus the offset difference, times 1000 for milliseconds;
        // the shift makes phone-zone formatting show the wall time of the basket's zone.
        Date start = new Date((basket.time.min_desired_time_s + getOffsetDifference()) * 1000L);
        Date end = new Date((basket.time.max_desired_time_s + getOffsetDifference()) * 1000L);
        GregorianCalendar gcal = new GregorianCalendar();
        gcal.setTime(start);
        List<Date> intervalTime = new ArrayList<>();
        // Collects every 10-minute point from start up to and including end; for example 14:37 to
        // 15:10 gives 14:37, 14:47, 14:57 and 15:07.
        while (!gcal.getTime().after(end)) {
            Date d = gcal.getTime();
            intervalTime.add(d);
            gcal.add(Calendar.MINUTE, 10);
            Logger.d("hui" + d.toString());
        }
        //hours
        GregorianCalendar gcalHours = new GregorianCalendar();
        // The first hour entry keeps its odd minutes; later entries are whole hours.
        gcalHours.setTime(intervalTime.get(0));
        List<Date> hourList = new ArrayList<>();
        // Trace for 14:37 to 15:07: add 14:37, subtract 37 minutes to 14:00, add one hour to
        // 15:00, add 15:00, then 16:00 is no longer before 15:07 and the loop ends.
        while (gcalHours.getTime().before(intervalTime.get(intervalTime.size() - 1))) {
            Date d = gcalHours.getTime();
            Logger.d("hui3 --- " + gcalHours.get(Calendar.MINUTE));
            hourList.add(d);
            Logger.d("hui2" + d.toString());
            // Subtracting the current minute value snaps each step to the start of its hour before
            // the hour is added.
            gcalHours.add(Calendar.MINUTE, -gcalHours.get(Calendar.MINUTE));
            gcalHours.add(Calendar.HOUR, +1);

        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        dialog.setCustomTitle(Helper.setDialogTitle(this, "Время доставки"));
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_time_select, null);
        final AppCompatSpinner spinnerHour = (AppCompatSpinner) dialogView.findViewById(R.id.hours);
        final AppCompatSpinner spinnerMin = (AppCompatSpinner) dialogView.findViewById(R.id.minutes);
        spinnerHour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Date hour = hourList.get(position);
                // The hour is shifted back to real epoch time before minutes are built. position 0
                // keeps the start minutes, and the last position stops at the window end.
                newMinList = getMinuteInterval(new Date(hour.getTime() - getOffsetDifference() * 1000L), position == 0, position == hourList.size() - 1);
                TimeSelectAdapter adaptMinutes = new TimeSelectAdapter(OrderActivity.this, R.layout.item_time_spinner, newMinList, "mm");
                spinnerMin.setAdapter(adaptMinutes);
                int index = 0;
                // Preselects the minute whose "mm" text matches selectedTime; when none matches,
                // index stays 0.
                String minutes = new SimpleDateFormat("mm").format(selectedTime);
                for (int i = 0; i < adaptMinutes.getCount(); i++) {
                    String itemMinutes = new SimpleDateFormat("mm").format(adaptMinutes.getItem(i));
                    if (itemMinutes.equals(minutes)) {
                        index = i;
                    }
                }
                spinnerMin.setSelection(index);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Initial selection is the basket's desired time, or the earliest allowed time when
        // desired is 0, both shifted for display.
        selectedTime = new Date((basket.basket.desired_time_s == 0 ? (basket.time.min_desired_time_s + getOffsetDifference()) : (basket.basket.desired_time_s + getOffsetDifference())) * 1000L);
        spinnerMin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each minute selection stores an unshifted date, so the confirmed desired_time is
                // real epoch seconds.
                selectedTime = newMinList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        TimeSelectAdapter adapt = new TimeSelectAdapter(OrderActivity.this, R.layout.item_time_spinner, hourList, "HH");
        spinnerHour.setAdapter(adapt);


        // Preselects the hour whose "HH" text matches selectedTime; when several match, the last
        // one wins because the loop keeps overwriting index.
        int index = 0;
        SimpleDateFormat hourDate = new SimpleDateFormat("HH");
        String hour = hourDate.format(selectedTime);
        for (int i = 0; i < adapt.getCount(); i++) {
            String itemHour = new SimpleDateFormat("HH").format(adapt.getItem(i));
            if (itemHour.equals(hour)) {
                index = i;
            }
        }
        spinnerHour.setSelection(index);

        dialog.setView(dialogView);
        final AlertDialog ad = dialog.show();

        Button secondary = (Button) dialogView.findViewById(R.id.secondaryButton);
        secondary.setOnClickListener(view -> {
            ad.dismiss();
        });
        // The confirm button sends the chosen time and closes the dialog; the redraw after the
        // reply updates the time label.
        dialogView.findViewById(R.id.primaryButton).setOnClickListener(view -> {
            Calendar c = Calendar.getInstance();
            c.setTime(selectedTime);
            RequestParams params = new RequestParams();
            params.add("act", "change");
            // Calendar only wraps selectedTime here, so this equals selectedTime.getTime() / 1000.
            params.add("desired_time", String.valueOf(c.getTimeInMillis() / 1000));
            params.add("key", "YOUR_API_KEY");
            params.add("site_id", "2");
            params.add("basket_id", String.valueOf(basket.basket.basket_id));
            changeBasketParam(params);

            ad.dismiss();

        });

    }

    /**
     * Returns 10-minute steps inside one hour. The first hour starts at the given minute, other
     * hours start at :00, and the list stops before :59, or before max_desired_time_s for the last
     * hour. Example for a middle hour 15:xx: 15:00, 15:10, and so on up to 15:50.
     */
    private List<Date> getMinuteInterval(Date date, boolean first, boolean last) {
        GregorianCalendar gcalMin = new GregorianCalendar();
        // setMinutes changes the passed Date object itself, and the calendar is seeded from it on
        // the next line.
        if (!first) {
            date.setMinutes(0);
        }
        gcalMin.setTime(date);
        // For the last hour, the end is max_desired_time_s as real epoch time, matching the
        // unshifted hour passed in by the listener.
        if (last) {
            date = new Date(basket.time.max_desired_time_s * 1000L);
        } else {
            date.setMinutes(59);
        }
        List<Date> minList = new ArrayList<>();
        // The end bound is exclusive; an hour whose start is not before its end gives an empty
        // list.
        while (gcalMin.getTime().before(date)) {
            Date d = gcalMin.getTime();
            minList.add(d);
            Logger.d("hui4" + d);
            gcalMin.add(Calendar.MINUTE, +10);
        }
        return minList;
    }

    /**
     * Re-reads the basket from App and redraws every view from it: visibility of delivery and
     * address blocks, the field texts, totals and the time label. Any unsent text in the fields is
     * replaced.
     */
    private void reloadBasketUI() {
        basket = app.getBasket();
        selfDelivery = (basket.basket.delivery_id == 2);
        // The district spinner is shown only for pickup, and its selection is restored only when a
        // district id above 0 is stored.
        selfDeliverySpinner.setVisibility(selfDelivery ? View.VISIBLE : View.GONE);
        if (selfDelivery && basket.basket.delivery_district > 0)
            selfDeliverySpinner.setSelection(districtAdapter.getPosition(DistrictModel.getDistrictById(basket.basket.delivery_district)));
        // The change amount block appears only for cash payment, id 3.
        findViewById(R.id.wrapAmount).setVisibility(basket.basket.payment_id == 3 ? View.VISIBLE : View.GONE);
        findViewById(R.id.wrapAddress).setVisibility(selfDelivery ? View.GONE : View.VISIBLE);
        findViewById(R.id.wrapAddressApart).setVisibility(selfDelivery ? View.GONE : View.VISIBLE);
        findViewById(R.id.wrapAddressEntr).setVisibility(selfDelivery ? View.GONE : View.VISIBLE);
        findViewById(R.id.wrapAddressFloor).setVisibility(selfDelivery ? View.GONE : View.VISIBLE);
        findViewById(R.id.myAddress).setVisibility(selfDelivery ? View.GONE : View.VISIBLE);
        // Guests with client_id 0 never see the saved-address button, whatever the delivery type.
        if (basket.basket.client_id == 0) findViewById(R.id.myAddress).setVisibility(View.GONE);
        editAddress.setText(basket.basket.address_house);
        editAddressApart.setText(basket.basket.address_apart);
        editAddressEntr.setText(basket.basket.address_entr);
        editAddressFloor.setText(basket.basket.address_floor);
        editPhone.setText(basket.basket.phone);
        editName.setText(basket.basket.customer_name);
        editComment.setText(basket.basket.comment);
        // A cash value of 0 shows as an empty field, so it is not resent by the "non-empty field"
        // bundles.
        editAmount.setText(basket.basket.cash == 0 ? "" : String.valueOf(basket.basket.cash));
        ((TextView) findViewById(R.id.textValueSum)).setText(Helper.formatCurrency(getResources().getString(R.string.currency), basket.sum.total_sum));
        if (selfDelivery) {
            findViewById(R.id.wrapDelivery).setVisibility(View.GONE);
        } else {
            findViewById(R.id.wrapDelivery).setVisibility(View.VISIBLE);
            // A delivery price of 0 is shown as a "free" label instead of a formatted amount.
            if (basket.sum.polygon_price == 0) {
                ((TextView) findViewById(R.id.textValueDelivery)).setText("БЕСПЛАТНО");
            } else {
                ((TextView) findViewById(R.id.textValueDelivery)).setText(Helper.formatCurrency(getResources().getString(R.string.currency), basket.sum.polygon_price));
            }
        }

        if (selfDelivery) {
            ((TextView) findViewById(R.id.textViewTimeSelector)).setText("Когда заберете?");
        } else {
            ((TextView) findViewById(R.id.textViewTimeSelector)).setText("Время доставки");

        }
        // Uses the local time mode instead of the basket, so a chosen time mode survives redraws.
        findViewById(R.id.btnSelectTime).setVisibility(isNowOrderTime ? View.GONE : View.VISIBLE);

        TextView textTime = findViewById(R.id.textTime);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        // Same fallback as the dialog: desired 0 shows the earliest allowed time, formatted HH:mm
        // in the offset-shifted zone.
        Date netDate = new Date((basket.basket.desired_time_s == 0 ? (basket.time.min_desired_time_s + getOffsetDifference()) : (basket.basket.desired_time_s + getOffsetDifference())) * 1000L);
        textTime.setText(sdf.format(netDate));

    }

    /**
     * Sends delivery_id 2 for pickup or 1 for home delivery, resending the non-empty fields for
     * the same redraw reason as the other mode switches.
     */
    private void changeDeliveryType(boolean isSelfDelivery) {
        RequestParams params = new RequestParams();
        params.add("act", "change");
        params.add("delivery_id", isSelfDelivery ? "2" : "1");
        if (!editAddressApart.getText().toString().isEmpty())
            params.add("address_apart", editAddressApart.getText().toString());
        if (!editAddressEntr.getText().toString().isEmpty())
            params.add("address_entr", editAddressEntr.getText().toString());
        if (!editAddressFloor.getText().toString().isEmpty())
            params.add("address_floor", editAddressFloor.getText().toString());
        if (!editPhone.getText().toString().isEmpty())
            params.add("phone", editPhone.getText().toString());
        if (!editName.getText().toString().isEmpty())
            params.add("customer_name", editName.getText().toString());
        if (!editAmount.getText().toString().isEmpty())
            params.add("cash", editAmount.getText().toString());
        params.add("key", "YOUR_API_KEY");
        params.add("site_id", "2");
        params.add("basket_id", String.valueOf(basket.basket.basket_id));
        changeBasketParam(params);
    }

    /**
     * Sends only the district id; the reply's redraw restores the spinner position from the stored
     * district.
     */
    private void changeDistrictAddress(int district_id) {
        RequestParams params = new RequestParams();
        params.add("act", "change");
        params.add("delivery_district", String.valueOf(district_id));
        params.add("key", "YOUR_API_KEY");
        params.add("site_id", "2");
        params.add("basket_id", String.valueOf(basket.basket.basket_id));
        changeBasketParam(params);
    }

    /**
     * Shared path for every incremental edit. The spinner shows and the send button is disabled
     * until a reply or failure, so an order cannot be submitted while an edit is still in flight.
     */
    final void changeBasketParam(final RequestParams params) {
        progressBar.setVisibility(View.VISIBLE);
        findViewById(R.id.btnSendOrder).setEnabled(false);
        ApiClient apiClient = new ApiClient().create(this);
        apiClient.getJsonObject(ApiCore.getApiUrl("/basket/"), params, new ApiJSONObjectResponse() {
            @Override
            public void onSuccess(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                findViewById(R.id.btnSendOrder).setEnabled(true);
                Gson gson = new Gson();
                try {
                    BasketJsonModel basket = gson.fromJson(response.toString(), BasketJsonModel.class);
                    app.setBasket(basket);
                    // selfDelivery still holds the value from before this reply, because
                    // reloadBasketUI runs afterwards; the address alert is therefore judged by the
                    // delivery mode the edit was made in.
                    if (!selfDelivery && BasketJsonModel.isAddressHouseError(basket.errors)) {
                        new AlertDialog.Builder(OrderActivity.this)
                                .setMessage("Адрес не найден")
                                .setPositiveButton(android.R.string.yes, null).show();
                    }
                    // The redraw must come first: it refreshes the basket field from App, and
                    // saveLocalParams reads that field.
                    reloadBasketUI();
                    saveLocalParams();

                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                progressBar.setVisibility(View.GONE);
                findViewById(R.id.btnSendOrder).setEnabled(true);
                YandexMetrica.reportError("(HTTP) Заказ - обновление параметров", throwable);
                new ErrorDialog(OrderActivity.this, throwable, new ErrorDialog.OnDialogEventListener() {
                    @Override
                    public void onRetry() {
                        // Retry resends the same params object, so the retried edit carries the
                        // field values captured at the first attempt.
                        changeBasketParam(params);
                    }

                    @Override
                    public void onClose() {

                    }
                });
            }
        });
    }

    /**
     * Result code 200 matches the toolbar navigation exit.
     */
    @Override
    public void onBackPressed() {
        setResult(200);
        super.onBackPressed();
    }

    /**
     * Submits the order after the same 10000 change cap used in editAmount's focus handler. It
     * first sends every field, empty ones included, so the server has the exact form contents
     * before saving.
     */
    @Override
    public void onClick(View view) {
        if (!editAmount.getText().toString().isEmpty() && Integer.valueOf(editAmount.getText().toString()) > 10000) {
            Toast.makeText(this, "Поле Сдача не может быть больше 10 000 руб", Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            dialog.setCancelable(false);
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_progress_view, null);
            dialog.setView(dialogView);
            progress = dialog.show();
            // Unlike the partial updates, every field is sent unconditionally, so cleared fields
            // are also cleared on the server.
            RequestParams params = new RequestParams();
            params.add("act", "change");
            params.add("address_house", editAddress.getText().toString());
            params.add("address_apart", editAddressApart.getText().toString());
            params.add("address_entr", editAddressEntr.getText().toString());
            params.add("address_floor", editAddressFloor.getText().toString());
            params.add("phone", editPhone.getText().toString());
            params.add("customer_name", editName.getText().toString());
            params.add("comment", editComment.getText().toString());
            params.add("cash", editAmount.getText().toString());
            params.add("key", "YOUR_API_KEY");
            params.add("site_id", "2");
            params.add("basket_id", String.valueOf(basket.basket.basket_id));
            ApiClient apiClient = new ApiClient().create(this);
            // The progress dialog stays open on success; the chain continues through saveOrder,
            // getOrderStatus and createNewBasket, and the last of these closes it.
            apiClient.getJsonObject(ApiCore.getApiUrl("/basket/"), params, new ApiJSONObjectResponse() {
                @Override
                public void onSuccess(JSONObject response) {
                    Gson gson = new Gson();
                    try {
                        BasketJsonModel basket = gson.fromJson(response.toString(), BasketJsonModel.class);
                        app.setBasket(basket);
                        reloadBasketUI();
                        saveLocalParams();
                        // Saving only starts after the full change succeeds and the form and
                        // preferences are refreshed from the reply.
                        saveOrder();
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    progress.dismiss();
                    YandexMetrica.reportError("(HTTP) Заказ - обновление параметров", throwable);
                    new ErrorDialog(OrderActivity.this, throwable, new ErrorDialog.OnDialogEventListener() {
                        @Override
                        public void onRetry() {
                            // Retry reruns the whole click, which shows a new progress dialog and
                            // reads the fields again.
                            onClick(view);
                        }

                        @Override
                        public void onClose() {

                        }
                    });
                }
            });
        }
    }

    /**
     * Asks the server to turn the basket into an order. A rejection closes the progress dialog and
     * lists the server's errors; success moves on to load the new order.
     */
    private void saveOrder() {
        RequestParams params = new RequestParams();
        params.add("act", "save");
        params.add("key", "YOUR_API_KEY");
        params.add("site_id", "2");
        params.add("basket_id", String.valueOf(basket.basket.basket_id));
        ApiClient apiClient = new ApiClient().create(this);
        apiClient.getJsonObject(ApiCore.getApiUrl("/basket/"), params, new ApiJSONObjectResponse() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new Gson();
                try {
                    BasketJsonModel basket = gson.fromJson(response.toString(), BasketJsonModel.class);
                    app.setBasket(basket);
                    // success false is a server-side rejection such as validation errors, not a
                    // transport failure, so it shows the messages instead of the retry dialog.
                    if (!basket.success) {
                        progress.dismiss();
                        showRejectMessage(BasketJsonModel.getAllErrors(basket.errors));
                    } else {
                        getOrderStatus(basket.basket.order_id);
                    }
                    // The redraw runs on both branches, while the order load started above is
                    // still in flight.
                    reloadBasketUI();
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                progress.dismiss();
                YandexMetrica.reportError("(HTTP) Заказ - отправка", throwable);
                new ErrorDialog(OrderActivity.this, throwable, new ErrorDialog.OnDialogEventListener() {
                    @Override
                    public void onRetry() {
                        saveOrder();
                    }

                    @Override
                    public void onClose() {

                    }
                });
            }
        });
    }


    /**
     * Loads the saved order, records its id, approval-code flag and submit time in Preference, and
     * captures whether and where online payment is needed before a new basket is created.
     */
    private void getOrderStatus(int order_id) {

        RequestParams params = new RequestParams();
        params.add("act", "load");
        params.add("key", "YOUR_API_KEY");
        params.add("site_id", "2");
        params.add("order_id", String.valueOf(order_id));
        ApiClient apiClient = new ApiClient().create(this);
        apiClient.getJsonObject(ApiCore.getApiUrl("/order/"), params, new ApiJSONObjectResponse() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new Gson();
                try {
                    OrderJsonModel order = gson.fromJson(response.toString(), OrderJsonModel.class);
                    // The order id comes from the method argument, not the response, so it matches
                    // the id that was requested.
                    pref.setOrderId(order_id);
                    pref.setOrderShowCode(order.show_approval_code == 1);
                    // Stored in seconds, consistent with the other epoch-second times used here.
                    pref.setOrderTime(System.currentTimeMillis() / 1000);
                    onlinePayment = order.status.equals("pay_online");
                    // payUrl is left unchanged when the order has no paydata.
                    if (order.paydata != null) {
                        payUrl = order.paydata.pay_page;
                    }
                    // A fresh basket is created only after the order data is stored, so the next
                    // screen can read it from Preference.
                    createNewBasket();
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                progress.dismiss();
                YandexMetrica.reportError("(HTTP) Заказ - статус", throwable);
                new ErrorDialog(OrderActivity.this, throwable, new ErrorDialog.OnDialogEventListener() {
                    @Override
                    public void onRetry() {
                        getOrderStatus(order_id);
                    }

                    @Override
                    public void onClose() {

                    }
                });
            }
        });
    }

    /**
     * Creates the next empty basket and opens the follow-up screen. Logged-in clients are
     * identified by id and token; guests get their last saved address, contact, payment and
     * delivery preferences copied into the new basket.
     */
    protected void createNewBasket() {
        RequestParams params = new RequestParams();
        params.add("act", "create");
        params.add("key", "YOUR_API_KEY");
        params.add("site_id", "2");
        params.add("channel_id", String.valueOf(pref.getChannelID()));
        // District and push token are sent only when present; district 0 and an empty token are
        // left out.
        if (pref.getDistrictID() != 0)
            params.add("delivery_district", String.valueOf(pref.getDistrictID()));
        if (!pref.getFcmTokenId().isEmpty())
            params.add("token", pref.getFcmTokenId());
        params.add("app_id", "2");
        if (pref.getClientId() != 0) {
            params.add("client_id", String.valueOf(pref.getClientId()));
            params.add("client_token", pref.getClientToken());
        } else {
            // These values come from saveLocalParams, which ran after the last successful change,
            // so a guest's next basket starts with this order's details.
            params.add("address_house", pref.getOrderAddress());
            params.add("address_apart", pref.getOrderAddressApart());
            params.add("address_entr", pref.getOrderAddressEntr());
            params.add("address_floor", pref.getOrderAddressFloor());
            params.add("phone", pref.getOrderPhone());
            params.add("customer_name", pref.getOrderName());
            params.add("payment_id", String.valueOf(pref.getPaymentID()));
            params.add("delivery_id", String.valueOf(pref.getDeliveryID()));
        }
        params.add("model", Helper.DEVICE_INFO);
        ApiClient apiClient = new ApiClient().create(this);
        apiClient.getJsonObject(ApiCore.getApiUrl("/basket/"), params, new ApiJSONObjectResponse() {
            @Override
            public void onSuccess(JSONObject response) {
                Gson gson = new Gson();
                try {
                    basket = gson.fromJson(response.toString(), BasketJsonModel.class);
                    // The new basket id is persisted and shared through App before any screen
                    // change.
                    pref.setBasketId(basket.basket.basket_id);
                    app.setBasket(basket);
                    progress.dismiss();
                    YandexMetrica.reportEvent("Оформлен заказ");
                    // Both non-online branches open OrderStatusActivity, so only onlinePayment
                    // decides between the payment page and the status screen.
                    if (pref.isShowCode() || onlinePayment) {
                        if (onlinePayment) {
                            Intent intent = new Intent(OrderActivity.this, OnlinePaymentActivity.class);
                            intent.putExtra("url", payUrl);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getApplicationContext(), OrderStatusActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(getApplicationContext(), OrderStatusActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }

                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                YandexMetrica.reportError("(HTTP) Корзина - создание", throwable);
                new ErrorDialog(OrderActivity.this, throwable, new ErrorDialog.OnDialogEventListener() {
                    @Override
                    public void onRetry() {
                        createNewBasket();
                    }

                    @Override
                    public void onClose() {
                        // Closing the error dialog finishes the screen even though the order was
                        // already saved.
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Copies the basket's delivery, district, address parts, phone, name and payment id into
     * Preference; createNewBasket reads them back for guest baskets.
     */
    private void saveLocalParams() {
        pref.setDeliveryID(basket.basket.delivery_id);
        pref.setDistrictID(basket.basket.delivery_district);
        pref.setOrderAddress(basket.basket.address_house);
        pref.setOrderAddressApart(basket.basket.address_apart);
        pref.setOrderAddressEntr(basket.basket.address_entr);
        pref.setOrderAddressFloor(basket.basket.address_floor);
        pref.setOrderPhone(basket.basket.phone);
        pref.setOrderName(basket.basket.customer_name);
        pref.setPaymentID(basket.basket.payment_id);
    }

    /**
     * Cancels the requests tied to this activity so their callbacks do not run against a destroyed
     * screen.
     */
    @Override
    protected void onDestroy() {
        ApiCore.terminateRequest(this);
        super.onDestroy();
    }

    /**
     * Shows the server's combined error text with a single close button that only dismisses the
     * dialog.
     */
    private void showRejectMessage(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        dialog.setTitle("Сообщение");
        dialog.setMessage(message);
        dialog.setNegativeButton("Закрыть", null);
        dialog.show();
    }

    /**
     * Walks the view tree recursively, giving every view except an EditText a touch handler that
     * hides the keyboard, so tapping outside an input closes it.
     */
    public void setupUI(View view) {

        if (!(view instanceof EditText)) {

            // Returning false leaves the touch unconsumed, so buttons and other views still
            // receive it.
            view.setOnTouchListener((v, event) -> {
                hideSoftKeyboard(OrderActivity.this);
                return false;
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Hides the keyboard from the focused view's window; when no view has focus, nothing happens.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Returns the seconds between basket.time.offset and the phone's current UTC offset, DST
     * included. Example: offset 10800 with the phone at UTC+5 (18000) gives -7200, so adding it to
     * epoch seconds shows basket-zone wall time on the phone.
     */
    private long getOffsetDifference() {
        //phoneTime offset
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        int phoneOffset = tz.getOffset(now.getTime()) / 1000;
        long offsetDifference = basket.time.offset - phoneOffset;
        Logger.d("hui5--" + offsetDifference);
        return offsetDifference;
    }
}
