package ru.peldalor;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The payment page of an order (url), in a WebView; the payment provider's page is a host.
 * Leaving it returns to the order's status with payOnline, which makes that screen ask the shop
 * whether the order is paid.
 */
public class OnlinePaymentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        page.setWebViewClient(new WebViewClient());
        setContentView(page);
        page.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, OrderStatusActivity.class);
        intent.putExtra("payOnline", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
