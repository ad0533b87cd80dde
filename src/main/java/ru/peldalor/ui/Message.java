package ru.peldalor.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages over the screen.
 */
public class Message {

    public static void showMessage(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The message of an item put into the basket.
     */
    public static void showBuyMessage(Context context, String text) {
        showMessage(context, text);
    }
}
