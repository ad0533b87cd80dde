// Stand-in for EasyImage 1.x (an image picker that no registry serves): the camera and the gallery
// are asked through intents; the camera writes into a file of the app's pictures folder, handed
// over the app's FileProvider (authority <package>.fileprovider), a picked gallery image is
// copied into that folder; the file is handed back to the callback.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class EasyImage {
    public enum ImageSource { CAMERA, GALLERY }

    private static final int CAMERA = 0x3a1, GALLERY = 0x3a2;
    private static String folderName = "EasyImage";
    private static File lastPhoto;
    private static int lastType;

    public static final class Configuration {
        private Configuration() {
        }

        public Configuration setImagesFolderName(String name) {
            folderName = name;
            return this;
        }

        /** The folder lies in the app's external files (its "Pictures"), as it always does here. */
        public Configuration saveInAppExternalFilesDir() {
            return this;
        }

        /** A gallery pick is always copied into the folder here. */
        public Configuration setCopyExistingPicturesToPublicLocation(boolean copy) {
            return this;
        }
    }

    public static Configuration configuration(Context context) {
        return new Configuration();
    }

    public static void openCamera(Activity activity, int type) {
        lastType = type;
        lastPhoto = new File(folder(activity), "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", lastPhoto))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, CAMERA);
    }

    public static void openGallery(Activity activity, int type) {
        lastType = type;
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), GALLERY);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callback) {
        if (requestCode != CAMERA && requestCode != GALLERY) return;
        ImageSource source = requestCode == CAMERA ? ImageSource.CAMERA : ImageSource.GALLERY;
        if (resultCode != Activity.RESULT_OK) {
            callback.onCanceled(source, lastType);
        } else if (source == ImageSource.CAMERA) {
            File photo = lastPhoto;
            lastPhoto = null;
            callback.onImagePicked(photo, source, lastType);
        } else {
            File copy = new File(folder(activity), "IMG_" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = activity.getContentResolver().openInputStream(data.getData()); OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (IOException | RuntimeException e) {
                callback.onImagePickerError(e, source, lastType);
                return;
            }
            callback.onImagePicked(copy, source, lastType);
        }
    }

    /** The file that the last camera call was to write, when it was cancelled. */
    public static File lastlyTakenButCanceledPhoto(Context context) {
        File photo = lastPhoto;
        lastPhoto = null;
        return photo;
    }

    private static File folder(Context context) {
        File folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), folderName);
        folder.mkdirs();
        return folder;
    }
}
