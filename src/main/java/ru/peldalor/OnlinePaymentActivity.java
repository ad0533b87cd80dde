package ru.peldalor;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The online payment page; it shows nothing yet.
 */
public class OnlinePaymentActivity extends AppCompatActivity {
}
