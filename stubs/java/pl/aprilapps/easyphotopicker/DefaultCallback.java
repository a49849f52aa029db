// Replacement for the EasyImage library's callback (pl.aprilapps.easyphotopicker): told of the
// picked image file, or of the error that stopped it.
package pl.aprilapps.easyphotopicker;

import java.io.File;

public abstract class DefaultCallback {
    public abstract void onImagePickerError(Exception e, EasyImage.ImageSource source, int type);

    public abstract void onImagePicked(File imageFile, EasyImage.ImageSource source, int type);
}
