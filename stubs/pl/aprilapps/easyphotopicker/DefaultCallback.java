// Stand-in for EasyImage's callback (see EasyImage): what a pick ends in.
package pl.aprilapps.easyphotopicker;

import java.io.File;

public interface DefaultCallback {
    void onImagePickerError(Exception e, EasyImage.ImageSource source, int type);

    void onImagePicked(File imageFile, EasyImage.ImageSource source, int type);

    void onCanceled(EasyImage.ImageSource source, int type);
}
