/*
 * Builds and at once shows an error dialog that can't be cancelled, with text and buttons chosen
 * by the kind of failure passed in. Helper.checkServerException picks the branch: JSON or
 * HTTP-response failures get a server-problem message and only a close button, while any other
 * throwable gets a connection message plus a retry button.
 */
package ru.peldalor.ui;

import android.content.Context;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.peldalor.R;
import ru.peldalor.utils.Helper;

public class ErrorDialog {

    public interface OnDialogEventListener {

        void onClose();
        void onRetry();

    }

    /**
     * The dialog is shown inside the constructor, so creating the object is enough. The listener
     * may be null, and then the buttons only dismiss.
     */
    public ErrorDialog(final Context context, Throwable e, final OnDialogEventListener onDialogEventListener) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        dialog.setCustomTitle(Helper.setDialogTitle(context, "Внимание"));
        dialog.setCancelable(false);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_custom_view, null);

        if (Helper.checkServerException(e)) {

            final TextView message = (TextView) dialogView.findViewById(R.id.message);
            message.setText("В настоящее время возникла техническая проблема. Мы работаем над ее решением. Повторите попытку позже. Спасибо за понимание.");

        } else {

            final TextView message = (TextView) dialogView.findViewById(R.id.message);
            message.setText("Для работы приложения необходимо подключение к интернет");

        }

        dialog.setView(dialogView);

        // The buttons are looked up after show(). Each click dismisses this shown instance before
        // notifying the listener.
        final AlertDialog alertDialog = dialog.show();

        final Button primaryButton = (Button) dialogView.findViewById(R.id.primaryButton);

        if (!Helper.checkServerException(e)) {

            primaryButton.setText("Повторить попытку");
            primaryButton.setOnClickListener((v) -> {
                alertDialog.dismiss();
                if (onDialogEventListener != null) {onDialogEventListener.onRetry();}
            });

        } else {

            primaryButton.setVisibility(View.GONE);

        }

        final Button secondaryButton = (Button) dialogView.findViewById(R.id.secondaryButton);
        secondaryButton.setText("Закрыть");
        secondaryButton.setOnClickListener((v) -> {
            alertDialog.dismiss();
            if (onDialogEventListener != null) {onDialogEventListener.onClose();}
        });

    }

}
