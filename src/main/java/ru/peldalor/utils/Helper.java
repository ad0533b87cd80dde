/*
 * Static helpers shared by the UI: number formatting with a unit, plural endings chosen by the
 * last one or two digits, a styled dialog title view, the error classification ErrorDialog relies
 * on, and a device description string.
 */
package ru.peldalor.utils;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cz.msebera.android.httpclient.client.HttpResponseException;

import org.json.JSONException;

import ru.peldalor.R;

public class Helper {

    /**
     * Semicolon-joined manufacturer, model, device and SDK level with a trailing semicolon, fixed
     * when the class loads.
     */
    public static String DEVICE_INFO = Build.MANUFACTURER + ";" +
            Build.MODEL + ";" + Build.DEVICE + ";" +
            Build.VERSION.SDK_INT + ";";

    public static String formatCurrency(String currency, Double sum) {

        String cur = "";

        // Whole finite values print with no decimals and others with two, so 150.0 gives "150 rub"
        // and 99.5 gives "99.50 rub". The unit becomes part of the format pattern, so a percent
        // sign in it is read as a specifier, and a null sum fails on unboxing.
        if (sum == Math.floor(sum) && !Double.isInfinite(sum)) {

            cur = String.format("%.0f " + currency, sum);

        } else {

            cur = String.format("%.2f " + currency, sum);

        }

        return cur;

    }

    public static String formatWeight(String weightSymbol, Double weight) {

        String cur = "";

        if (weight == Math.floor(weight) && !Double.isInfinite(weight)) {

            cur = String.format("%.0f " + weightSymbol, weight);

        } else {

            cur = String.format("%.2f " + weightSymbol, weight);

        }

        return cur;

    }

    public static View setDialogTitle(Context context, String title) {

        View customTitle = LayoutInflater.from(context).inflate(R.layout.dialog_title, null);
        final TextView titleTV = (TextView) customTitle.findViewById(R.id.textTitle);
        // Upper-casing uses the default locale.
        titleTV.setText(title.toUpperCase());

        return customTitle;

    }

    public static boolean checkServerException(Throwable e) {

        // Exact class comparison, so subclasses of these two exceptions count as non-server
        // errors.
        return e.getClass() == JSONException.class || e.getClass() == HttpResponseException.class;

    }

    public static String pluralString(String str, String end_1, String end_4, String end_5, int value) {

        //        1   21 31 41
        //        2 4 3  33  34
        //        0 5 6 7 8 9 10 11

        int i;
        String end;

        if (value < 0) {

            i = -value;

        } else {

            i = value;

        }

        // Worked cases: 21 stays 21, reduces to 1 and takes end_1; 12 takes end_5, as 11 to 20
        // always do; 104 becomes 4 and takes end_4; -3 is treated as 3.
        i = i % 100;

        if (i > 10 && i < 21) {

            end = str + end_5;

        } else {

            i = i % 10;

            if (i == 0 || i > 4) {

                end = str + end_5;

            } else {

                if (i == 1) {

                    end = str + end_1;

                } else if (i < 5) {

                    end = str + end_4;

                } else {

                    end = str + end_5;

                }

            }

        }

        return end;

    }

}
