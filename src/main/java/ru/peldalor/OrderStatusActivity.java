/*
 * Shows the status of the order whose id is kept in Preference, and polls the server until the
 * order reaches an end state. onCreate either asks the server to check an online payment first
 * (updateStatus) or loads straight away; both paths end in loadStatus. loadStatus parses the reply
 * into the shared order field, hands it to showStatus to fill the screen, and either opens the
 * approval-code dialog or reposts itself through handler every 10 seconds. onStop removes the
 * pending poll, dismisses the dialog and ends requests, and onRestart starts polling again, so the
 * stored order id and the order field tie the lifecycle and network callbacks together.
 */
package ru.peldalor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.yandex.metrica.YandexMetrica;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import ru.peldalor.api.ApiClient;
import ru.peldalor.api.ApiCore;
import ru.peldalor.api.ApiJSONObjectResponse;
import ru.peldalor.models.BasketRenderModel;
import ru.peldalor.models.OrderJsonModel;
import ru.peldalor.ui.ErrorDialog;
import ru.peldalor.utils.Helper;
import ru.peldalor.utils.Preference;

/**
 * Every exit back to the catalogue starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so an
 * existing MainActivity in the task is reused and the screens above it are removed.
 */
public class OrderStatusActivity extends AppCompatActivity {

    /**
     * Status icon that Glide fades in on each showStatus call.
     */
    private ImageView imageStatus;
    /**
     * Hidden until showStatus finds the raw order status equal to "pay_online".
     */
    private Button onlinePayBtn;

    private Preference pref;
    private TextView textStatus;
    private TextView textDesc;
    private TextView textOrderId;
    private View progressBar;
    /**
     * Last approval-code dialog shown; onStop and the approve and cancel callbacks dismiss it
     * through this field.
     */
    private AlertDialog ad;

    /**
     * Null until the first successful loadStatus reply; showStatus and the pay button read it
     * without a null check, so they may only run after a load.
     */
    private OrderJsonModel order;
    /**
     * Created while the activity is built on the main thread, so the delayed poll runs on the main
     * thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Kept in a field so that onStop can remove exactly the callback that was posted.
     */
    private Runnable runnable = () -> loadStatus();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_status);

        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Up navigation goes to the catalogue screen instead of finishing, so the stack is reset
        // even when this screen was opened from elsewhere.
        toolbar.setNavigationOnClickListener(v -> {
            Intent intent = new Intent(OrderStatusActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });

        imageStatus = (ImageView) findViewById(R.id.imageViewIcon);
        progressBar = findViewById(R.id.progressBar);
        // One full turn around the view's centre every 3000 ms, repeated with no end; it is
        // stopped only in the end-state branches of showStatus.
        final RotateAnimation progressAnimate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        progressAnimate.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimate.setRepeatCount(Animation.INFINITE);
        progressAnimate.setDuration(3000);

        textStatus = (TextView) findViewById(R.id.textStatus);
        textDesc = (TextView) findViewById(R.id.textDesc);
        textOrderId = (TextView) findViewById(R.id.textOrderId);

        progressBar.startAnimation(progressAnimate);

        MaterialDrawableBuilder drawableCard = MaterialDrawableBuilder.with(this)
                .setIcon(MaterialDrawableBuilder.IconValue.CREDIT_CARD)
                .setColor(Color.BLACK)
                .setToActionbarSize();
        final Drawable cardIcon = drawableCard.build();

        onlinePayBtn = (Button) findViewById(R.id.btnOnlinePay);
        onlinePayBtn.setCompoundDrawablesWithIntrinsicBounds(cardIcon, null, null, null);
        onlinePayBtn.setVisibility(View.GONE);
        // order is always set here, because the button stays GONE until showStatus runs after a
        // load.
        onlinePayBtn.setOnClickListener(view -> {
            Intent intent = new Intent(OrderStatusActivity.this, OnlinePaymentActivity.class);
            intent.putExtra("url", order.paydata.pay_page);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });

        pref = new Preference(this);
        // An id of 0 means no order is being tracked (loadStatus also writes 0 once an order is
        // finished), so the user is sent back to the catalogue.
        if (pref.getOrderId() == 0) {
            Intent intent = new Intent(OrderStatusActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Bundle b = getIntent().getExtras();
            // The "payOnline" extra asks the server to check the payment first; updateStatus shows
            // the progress wheel itself and then calls loadStatus whatever the outcome.
            if (b != null && b.getBoolean("payOnline")) {
                updateStatus();
            } else {
                findViewById(R.id.progressWheel).setVisibility(View.VISIBLE);
                loadStatus();
            }
        }

    }


    /**
     * status is the state to show, which may differ from order.status: loadStatus passes
     * "custom_reject" when the order is rejected. Each call rewrites every field from the current
     * order, so repeated polls refresh the screen.
     */
    private void showStatus(String status) {
        findViewById(R.id.progressWheel).setVisibility(View.GONE);

        // Server times come as "yyyy-MM-dd HH:mm:ss" and are parsed in the device's default time
        // zone.
        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        textOrderId.setText(String.valueOf(order.invoice_id));

        // Uses order.status rather than the status argument, so a rejected order whose raw status
        // is still "pay_online" keeps the button.
        onlinePayBtn.setVisibility(order.status.equals("pay_online") ? View.VISIBLE : View.GONE);

        // The label depends only on delivery_logic: "selfdelivery" means pickup, and any other
        // value is treated as courier delivery.
        if (order.delivery_logic.equals("selfdelivery")) {
            ((TextView) findViewById(R.id.textDeliveryTo)).setText("Можно забрать в:");
        } else {
            ((TextView) findViewById(R.id.textDeliveryTo)).setText("Будет доставлен к:");
        }

        // Starts as the current time so that a parse failure leaves a valid Date; only the time of
        // day is shown, e.g. "18:45:00" in the source shows as 18:45.
        Date deliver_on = new Date();
        try {
            if (order.deliver_on != null && !order.deliver_on.isEmpty())
                deliver_on = sdfSource.parse(order.deliver_on);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The same null-or-empty test decides the text, so a missing time shows "--:--" instead of
        // the current time.
        if (order.deliver_on != null && !order.deliver_on.isEmpty()) {
            ((TextView) findViewById(R.id.textDeliveryTime)).setText(new SimpleDateFormat("HH:mm").format(deliver_on));
        } else {
            ((TextView) findViewById(R.id.textDeliveryTime)).setText("--:--");
        }

        // added_on has no empty check; a bad value only prints the exception and shows the current
        // time. The phone text that follows needs at least 11 characters, or substring throws;
        // e.g. "71234567890" becomes "7 (123) 456-78-90".
        Date added_on = new Date();
        try {
            added_on = sdfSource.parse(order.added_on);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.textTimeFull)).setText("Создан в " + new SimpleDateFormat("HH:mm (dd.MM.yyyy)").format(added_on));

        ((TextView) findViewById(R.id.textAddress)).setText(order.order_place);
        ((TextView) findViewById(R.id.textPhone)).setText(order.phone.substring(0, 1) + " ("
                + order.phone.substring(1, 4) + ") "
                + order.phone.substring(4, 7) + "-"
                + order.phone.substring(7, 9) + "-"
                + order.phone.substring(9, 11));

        TextView payType = (TextView) findViewById(R.id.textPayType);
        // An unknown payment type matches no case and leaves the label as it was.
        switch (order.payment_logic) {
            case "cash":
                payType.setText("Наличными");
                break;

            case "card":
                payType.setText("Картой курьеру");
                break;

            case "online":
                payType.setText("Онлайн оплата");
                break;

            default:
                break;
        }

        ((TextView) findViewById(R.id.textSum)).setText("К ОПЛАТЕ: "
                + Helper.formatCurrency(getResources().getString(R.string.currency), order.to_pay));
        // Maps each server state to a title, a description and an icon; an unknown state leaves
        // all three as they were. Only not_approved, delivered and custom_reject stop the spinning
        // progress view.
        switch (status) {
            case "wait_approve":
                textStatus.setText("НА ПРОВЕРКЕ");
                textDesc.setText("Ваш заказ ожидает подтверждения");
                Glide.with(this).load(R.drawable.ico_wait_approve).animate(android.R.anim.fade_in).into(imageStatus);
                break;

            case "not_approved":
                textStatus.setText("НЕ ПОДТВЕРЖДЕН");
                // A rejected online-paid order gets its own text and the failed-payment icon.
                if (order.payment_logic.equals("online")) {
                    textDesc.setText(getResources().getString(R.string.not_approved_online));
                    Glide.with(this).load(R.drawable.ico_pay_online_fail).animate(android.R.anim.fade_in).into(imageStatus);
                } else {
                    textDesc.setText(getResources().getString(R.string.not_approved));
                    Glide.with(this).load(R.drawable.ico_not_approved).animate(android.R.anim.fade_in).into(imageStatus);
                }

                // Hiding alone is not enough, because the infinite RotateAnimation keeps running
                // until clearAnimation is called.
                progressBar.setVisibility(View.GONE);
                progressBar.clearAnimation();
                break;

            case "pay_online":
                textStatus.setText("ОЖИДАЕТ ОПЛАТЫ");
                textDesc.setText("Ваш заказ ожидает онлайн оплаты");
                Glide.with(this).load(R.drawable.ico_pay_online).animate(android.R.anim.fade_in).into(imageStatus);
                break;

            case "wait_prepaid":
                textStatus.setText("ОЖИДАЕТ ОПЛАТЫ");
                textDesc.setText("К вам выехал курьер за предоплатой");
                Glide.with(this).load(R.drawable.ico_pay_online).animate(android.R.anim.fade_in).into(imageStatus);
                break;

            case "wait_logisting":
                textStatus.setText("ПРИНЯТ В РАБОТУ");
                textDesc.setText("Ваш заказ начнет готовиться к указанному времени");
                Glide.with(this).load(R.drawable.ico_logisting).animate(android.R.anim.fade_in).into(imageStatus);
                break;

            case "logisting":
                textStatus.setText("ПРИНЯТ В РАБОТУ");
                textDesc.setText("Скоро мы начнем его готовить");
                Glide.with(this).load(R.drawable.ico_logisting).animate(android.R.anim.fade_in).into(imageStatus);
                break;

            case "wait_assembling":
                textStatus.setText("ГОТОВИТСЯ");
                textDesc.setText("Ваш заказ начал готовиться");
                Glide.with(this).load(R.drawable.ico_wait_assembling).animate(android.R.anim.fade_in).into(imageStatus);
                break;

            case "assembling":
                textStatus.setText("ГОТОВИТСЯ");
                textDesc.setText("Ваш заказ готовится");
                Glide.with(this).load(R.drawable.ico_assembling).animate(android.R.anim.fade_in).into(imageStatus);
                break;

            case "wait_delivering":
                // For pickup orders this state already means the order is ready to collect; for
                // delivery it is still being packed.
                if (order.delivery_logic.equals("selfdelivery")) {
                    textStatus.setText("ГОТОВ");
                    textDesc.setText("Вы можете забрать ваш заказ");
                } else {
                    textStatus.setText("ГОТОВИТСЯ");
                    textDesc.setText("Ваш заказ комплектуется");
                }
                Glide.with(this).load(R.drawable.ico_wait_delivering).animate(android.R.anim.fade_in).into(imageStatus);
                break;

            case "delivering":
                textStatus.setText("ДОСТАВЛЯЕТСЯ");
                textDesc.setText("К вам едет курьер");
                Glide.with(this).load(R.drawable.ico_delivering).animate(android.R.anim.fade_in).into(imageStatus);
                break;

            case "delivered":
                if (order.delivery_logic.equals("selfdelivery")) {
                    textStatus.setText("ВЫДАН");
                } else {
                    textStatus.setText("ДОСТАВЛЕН");
                }
                textDesc.setText("Приятного аппетита!");
                Glide.with(this).load(R.drawable.ico_delivered).animate(android.R.anim.fade_in).into(imageStatus);

                progressBar.setVisibility(View.GONE);
                progressBar.clearAnimation();
                break;

            case "custom_reject":
                textStatus.setText("ОТМЕНЕН");
                textDesc.setText("Ваш заказ отменен");
                Glide.with(this).load(R.drawable.ico_not_approved).animate(android.R.anim.fade_in).into(imageStatus);

                progressBar.setVisibility(View.GONE);
                progressBar.clearAnimation();
                break;

            default:
                break;
        }

        // renderEntries turns the raw order entries into display rows with title, options and
        // price.
        List<BasketRenderModel> entries = OrderJsonModel.renderEntries(order.entries);
        LinearLayout wrapEntries = (LinearLayout) findViewById(R.id.wrapItems);
        // The list is cleared first, so each 10-second refresh replaces the rows instead of adding
        // a second copy.
        wrapEntries.removeAllViews();
        for (BasketRenderModel item : entries) {
            View child = getLayoutInflater().inflate(R.layout.item_status, null);
            ((TextView) child.findViewById(R.id.textViewTitle)).setText(item.title.toUpperCase());
            ((TextView) child.findViewById(R.id.textViewOptions)).setText(item.options);
            // A zero or negative price shows the "free" label instead of an amount.
            if (item.price > 0) {
                ((TextView) child.findViewById(R.id.textViewPrice)).setText(Helper.formatCurrency(
                        getResources().getString(R.string.currency), item.price));
                child.findViewById(R.id.textViewPrice).setVisibility(View.VISIBLE);
                child.findViewById(R.id.textViewFree).setVisibility(View.GONE);
            } else {
                child.findViewById(R.id.textViewPrice).setVisibility(View.GONE);
                child.findViewById(R.id.textViewFree).setVisibility(View.VISIBLE);
            }
            wrapEntries.addView(child);
        }
    }

    /**
     * Fetches the order and drives the poll loop. It schedules the next call itself, so each call
     * yields at most one new pending poll; onStop removes that pending callback.
     */
    private void loadStatus() {
        RequestParams params = new RequestParams();
        params.add("act", "load");
        params.add("key", "YOUR_API_KEY");
        params.add("site_id", "2");
        params.add("order_id", String.valueOf(pref.getOrderId()));

        new ApiClient().create(this).getJsonObject(ApiCore.getApiUrl("/order/"), params, new ApiJSONObjectResponse() {
            @Override
            public void onSuccess(JSONObject response) {

                Gson gson = new Gson();
                try {
                    // Replaces the shared order before showStatus reads it; a JSON mismatch is
                    // only printed, and nothing is shown or scheduled.
                    order = gson.fromJson(response.toString(), OrderJsonModel.class);

                    // invoice_id 0 means the server found no such order, so the stored id is
                    // cleared and the catalogue opened.
                    if (order.invoice_id == 0) {
                        pref.setOrderId(0);
                        Intent intent = new Intent(OrderStatusActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {

                        // rejected == 1 overrides whatever order.status holds.
                        showStatus((order.rejected == 1) ? "custom_reject" : order.status);

                        // While the code dialog is shown no poll is scheduled; approving or
                        // cancelling in the dialog calls loadStatus, which starts polling again.
                        if (order.show_approval_code == 1) {
                            showCodeDialog();
                        } else {
                            // A delivered or rejected order is finished, so the stored id is
                            // cleared and no further poll is posted; onRestart then sends the user
                            // to the catalogue. Any other state, including not_approved, polls
                            // again in 10 seconds.
                            if (order.status.equals("delivered")) {
                                pref.setOrderId(0);
                            } else if (order.rejected == 1) {
                                pref.setOrderId(0);
                            } else {
                                handler.postDelayed(runnable, 10000);
                            }
                        }
                    }

                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // The error dialog offers a retry, which starts the whole load again, or a close,
                // which leaves for the catalogue.
                new ErrorDialog(OrderStatusActivity.this, throwable, new ErrorDialog.OnDialogEventListener() {
                    @Override
                    public void onRetry() {
                        loadStatus();
                    }

                    @Override
                    public void onClose() {
                        Intent intent = new Intent(OrderStatusActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
            }
        });
    }

    /**
     * Sends the paycheck request for the stored order and ignores its reply: success and failure
     * both go on to loadStatus, which reads the resulting status.
     */
    private void updateStatus() {
        findViewById(R.id.progressWheel).setVisibility(View.VISIBLE);

        RequestParams params = new RequestParams();
        params.add("act", "paycheck");
        params.add("key", "YOUR_API_KEY");
        params.add("site_id", "2");
        params.add("order_id", String.valueOf(pref.getOrderId()));
        ApiCore.getRequest(this, ApiCore.getApiUrl("/order/"), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                loadStatus();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                loadStatus();
            }
        });
    }

    /**
     * Builds the approval-code dialog. Its countdown allows 181 seconds from the stored order
     * time; after that, or at once if that time has passed, the button for a missing SMS is shown
     * instead.
     */
    private void showCodeDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        dialog.setCustomTitle(Helper.setDialogTitle(this, "Подтверждение заказа"));

        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.dialog_show_code, null);

        final TextView textCountdown = (TextView) dialogView.findViewById(R.id.textCountdown);
        final Button btnNoSms = (Button) dialogView.findViewById(R.id.btnNoSms);
        // Seconds left are 181 minus the seconds since pref.getOrderTime(), converted to
        // milliseconds; e.g. 60 s after the order gives (181 - 60) * 1000 = 121000 ms, and 200 s
        // after gives -19000.
        long waitTime = (181 - (System.currentTimeMillis() / 1000 - pref.getOrderTime())) * 1000;
        CountDownTimer cTimer = new CountDownTimer(waitTime, 1000) {
            public void onTick(long millisUntilFinished) {
                // One second is taken off so the display counts down to 00:00; e.g. 121000 ms left
                // gives 120 s, shown as "02:00".
                int seconds = (int) (millisUntilFinished / 1000) - 1;
                int minutes = seconds / 60;
                seconds = seconds % 60;
                textCountdown.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
            }

            public void onFinish() {
                btnNoSms.setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.wrapCountDown).setVisibility(View.GONE);
            }
        };

        dialog.setView(dialogView);
        // The dialog cannot be dismissed by the user. It closes only on a successful approve or
        // cancel, or in onStop, and its countdown stops with it.
        dialog.setCancelable(false);

        // Dismissing stops the timer, so no tick or finish updates a dialog that is gone, whether
        // it closed after approve, cancel or onStop.
        dialog.setOnDismissListener((DialogInterface dialogInterface) -> {
            cTimer.cancel();
        });

        final EditText editCode = (EditText) dialogView.findViewById(R.id.editCode);

        // Stored before the button listeners run, because their callbacks dismiss the dialog
        // through ad.
        ad = dialog.show();

        // Sends "cancel" for the stored order; on success the dialog closes and the status reload
        // restarts polling. A failed request is only reported to the metrics library, and the
        // dialog stays open.
        btnNoSms.setOnClickListener(view -> {

            RequestParams params = new RequestParams();
            params.add("act", "cancel");
            params.add("key", "YOUR_API_KEY");
            params.add("site_id", "2");
            params.add("order_id", String.valueOf(pref.getOrderId()));

            new ApiClient().create(this).getJsonObject(ApiCore.getApiUrl("/order/"), params, new ApiJSONObjectResponse() {
                @Override
                public void onSuccess(JSONObject response) {
                    ad.dismiss();
                    findViewById(R.id.progressWheel).setVisibility(View.VISIBLE);
                    loadStatus();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    YandexMetrica.reportError("(HTTP) Заказ - отправка кода", throwable);
                }
            });

        });


        // waitTime is in milliseconds, so any positive amount above 1 ms starts the countdown;
        // zero or negative shows the missing-SMS button at once.
        if (waitTime > 1) {
            dialogView.findViewById(R.id.wrapCountDown).setVisibility(View.VISIBLE);
            btnNoSms.setVisibility(View.GONE);
            cTimer.start();
        } else {
            dialogView.findViewById(R.id.wrapCountDown).setVisibility(View.GONE);
            btnNoSms.setVisibility(View.VISIBLE);
        }


        // Sends the typed code with "approve". The reply's "success" flag decides between closing
        // and reloading, or showing the server's "message" in a toast; a reply without these keys
        // only prints the JSONException.
        Button primaryButton = (Button) dialogView.findViewById(R.id.primaryButton);
        primaryButton.setOnClickListener(view -> {

            RequestParams params = new RequestParams();
            params.add("act", "approve");
            params.add("key", "YOUR_API_KEY");
            params.add("site_id", "2");
            params.add("code", editCode.getText().toString());
            params.add("order_id", String.valueOf(pref.getOrderId()));

            new ApiClient().create(this).getJsonObject(ApiCore.getApiUrl("/order/"), params, new ApiJSONObjectResponse() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            ad.dismiss();
                            findViewById(R.id.progressWheel).setVisibility(View.VISIBLE);
                            loadStatus();
                        } else {
                            Toast.makeText(OrderStatusActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    YandexMetrica.reportError("(HTTP) Заказ - отправка кода", throwable);
                    Toast.makeText(OrderStatusActivity.this, "Ошибка отправки кода на сервер", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * With the "isMessage" extra the default back behaviour applies; otherwise back goes to the
     * catalogue, like the toolbar arrow.
     */
    @Override
    public void onBackPressed() {
        Bundle b = getIntent().getExtras();
        if (b != null && b.getBoolean("isMessage")) {
            super.onBackPressed();
        } else {
            Intent intent = new Intent(OrderStatusActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Closes the code dialog, cancels pending requests and stops the 10-second poll once the
     * screen is no longer seen. onRestart calls loadStatus, which starts polling again.
     */
    @Override
    protected void onStop() {
        // The dialog is dismissed here, which also cancels its countdown through the dismiss
        // listener.
        if (ad != null) ad.dismiss();
        ApiCore.terminateRequest(this);
        handler.removeCallbacks(runnable);
        super.onStop();
    }

    /**
     * Runs when the user comes back after onStop, which removed the pending poll.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // The stored id may have been cleared meanwhile, for example when the last load saw the
        // order delivered or rejected, so the catalogue is shown instead of an empty status
        // screen.
        if (pref.getOrderId() == 0) {
            Intent intent = new Intent(OrderStatusActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            loadStatus();
        }
    }


}
