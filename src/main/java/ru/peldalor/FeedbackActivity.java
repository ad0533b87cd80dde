/*
 * Collects a star rating, an optional comment and an optional photo for an order, then posts them
 * as a multipart form to the order API. onCreate wires the buttons. A photo chosen by camera or
 * gallery comes back through onActivityResult, which stores the file in imgFile and sets isImage.
 * sendForm reads those two fields to decide whether to attach a resized JPEG, and reads the order
 * id from the launching intent's extras. A successful post shows a thank-you dialog whose
 * dismissal closes the screen, while a failure only shows a toast.
 */
package ru.peldalor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

import ru.peldalor.api.ApiClient;
import ru.peldalor.api.ApiCore;
import ru.peldalor.api.ApiJSONObjectResponse;
import ru.peldalor.utils.Helper;
import ru.peldalor.utils.resizer.ImageResizer;
import ru.peldalor.utils.resizer.operations.ResizeMode;

public class FeedbackActivity extends AppCompatActivity {

    /**
     * Last picked photo. sendForm reads it only when isImage is true, and removing the image does
     * not clear it.
     */
    private File imgFile;
    /**
     * Gates the photo upload: set true when a pick succeeds, and false at start and when removeImg
     * is tapped.
     */
    private boolean isImage;
    private AppCompatRatingBar rating;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(v -> finish());

        setupUI(findViewById(R.id.parent));
        rating = (AppCompatRatingBar) findViewById(R.id.ratingBar);


        // Configures where EasyImage stores captured photos. This runs in onCreate, before the
        // camera or gallery buttons can call openCamera or openGallery.
        EasyImage.configuration(this)
                .setImagesFolderName("ПримерКафе")
                .saveInAppExternalFilesDir()
                .setCopyExistingPicturesToPublicLocation(true);

        Button btnCamera = (Button) findViewById(R.id.btnCamera);
        btnCamera.setOnClickListener(v -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_photo_select, null);
            dialog.setCustomTitle(Helper.setDialogTitle(this, "Прикрепить фото"));
            dialog.setView(dialogView);
            dialog.setPositiveButton("Закрыть", null);
            AlertDialog ad = dialog.show();

            // Each choice dismisses the chooser before launching the picker, and the result
            // arrives in onActivityResult with type 0.
            dialogView.findViewById(R.id.selectCamera).setOnClickListener(v1 -> {
                ad.dismiss();
                EasyImage.openCamera(this, 0);
            });

            dialogView.findViewById(R.id.selectGallery).setOnClickListener(v1 -> {
                ad.dismiss();
                EasyImage.openGallery(this, 0);
            });
        });

        findViewById(R.id.btnSend).setOnClickListener(v -> {
            // A rating of 0 means no star was chosen, so sending is blocked until at least one
            // star is set.
            if (rating.getRating() == 0) {
                Toast.makeText(this, "Оцените заказ", Toast.LENGTH_SHORT).show();
            } else {
                sendForm();
            }
        });

        // The preview starts hidden. Removing the image only hides it and clears isImage, so an
        // earlier imgFile is ignored rather than deleted.
        findViewById(R.id.imageWrap).setVisibility(View.GONE);
        isImage = false;
        findViewById(R.id.removeImg).setOnClickListener(v -> {
            findViewById(R.id.imageWrap).setVisibility(View.GONE);
            isImage = false;
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
            }

            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                imgFile = imageFile;
                ImageView image = (ImageView) findViewById(R.id.image);
                // The preview is downscaled to fit 1024x768 instead of decoding the full-size file
                // into the ImageView.
                image.setImageBitmap(ImageResizer.resize(imgFile, 1024, 768, ResizeMode.AUTOMATIC));
                findViewById(R.id.imageWrap).setVisibility(View.VISIBLE);
                isImage = true;
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
                // Remove the taken photo if the camera was cancelled
                if (source == EasyImage.ImageSource.CAMERA) {
                    File photoFile = EasyImage.lastlyTakenButCanceledPhoto(FeedbackActivity.this);
                    if (photoFile != null) photoFile.delete();
                }
            }
        });
    }

    private void sendForm() {

        // Both the onSuccess and onFailure callbacks dismiss this dialog, so it never outlives the
        // request.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Отправляем отзыв");
        progress.show();

        RequestParams params = new RequestParams();

        if (isImage) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The file is resized again here, compressed as JPEG at quality 80 into memory, and
            // sent as the photo part under the picked file's name.
            Bitmap image = ImageResizer.resize(imgFile, 1024, 768, ResizeMode.AUTOMATIC);
            image.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            byte[] imageData = outputStream.toByteArray();
            params.put("photo", new ByteArrayInputStream(imageData), imgFile.getName());
        }

        Bundle bundle = getIntent().getExtras();
        params.put("act", "feedback");
        params.put("order_id", bundle.get("order_id"));
        // The rating bar can return fractions, and Math.round turns 3.5 into 4 and 2.4 into 2, so
        // the server gets a whole number as text.
        params.put("rate", String.valueOf(Math.round(rating.getRating())));
        params.put("feedback", ((EditText) findViewById(R.id.editComment)).getText().toString());

        new ApiClient().postForm(ApiCore.getApiUrl("/order/") + "?key=YOUR_API_KEY&site_id=2", params, new ApiJSONObjectResponse() {
            @Override
            public void onSuccess(JSONObject response) {
                progress.dismiss();

                AlertDialog.Builder dialog = new AlertDialog.Builder(FeedbackActivity.this, R.style.AlertDialogStyle);
                dialog.setTitle("Спасибо");
                dialog.setMessage("Ваш отзыв принят");
                dialog.setPositiveButton("Закрыть", null);
                // Closing the thank-you dialog, by its button or any other way, finishes the
                // activity and returns to the previous screen.
                dialog.setOnDismissListener(di -> {
                    FeedbackActivity.this.finish();
                });
                dialog.show();

            }

            @Override
            public void onFailure(Throwable throwable) {
                // The activity stays open with its rating, comment and photo intact, so the user
                // can press send again.
                Toast.makeText(FeedbackActivity.this, "Ошибка отправки отзыва", Toast.LENGTH_SHORT).show();
                progress.dismiss();
            }
        });

    }

    /**
     * Walks the view tree recursively and gives every view that is not an EditText, containers
     * included, a touch listener that hides the keyboard. The listener returns false, which leaves
     * the touch unconsumed so clicks and scrolling still work.
     */
    private void setupUI(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                hideSoftKeyboard(FeedbackActivity.this);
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

    private static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        // Without a focused view there is no window token to pass, so the keyboard is left as it
        // is.
        if (focus == null) return;
        inputMethodManager.hideSoftInputFromWindow(
                focus.getWindowToken(), 0);
    }

}
