// Replacement for the EasyImage library (pl.aprilapps.easyphotopicker): opens the camera
// (MediaStore.ACTION_IMAGE_CAPTURE into a new MediaStore image) or the gallery (ACTION_GET_CONTENT
// image/*); handleActivityResult copies the returned image into the cache dir and hands that File
// to the callback with its source and the caller's type. The type travels in the request code.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {
    public enum ImageSource {
        GALLERY, CAMERA
    }

    static final int REQ_CAMERA = 0x3300, REQ_GALLERY = 0x3400;
    static final String PREFS = "easyimage", KEY_CAMERA_URI = "camera_uri";

    public static void openCamera(Activity activity, int type) {
        activity.startActivityForResult(cameraIntent(activity), REQ_CAMERA + type);
    }

    public static void openCamera(Fragment fragment, int type) {
        fragment.startActivityForResult(cameraIntent(fragment.getActivity()), REQ_CAMERA + type);
    }

    public static void openGallery(Activity activity, int type) {
        activity.startActivityForResult(galleryIntent(), REQ_GALLERY + type);
    }

    public static void openGallery(Fragment fragment, int type) {
        fragment.startActivityForResult(galleryIntent(), REQ_GALLERY + type);
    }

    // The camera writes into a new MediaStore image; its Uri is kept until the result comes back.
    static Intent cameraIntent(Context context) {
        Uri output = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_CAMERA_URI, String.valueOf(output)).apply();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return intent;
    }

    static Intent galleryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callback) {
        ImageSource source;
        int type;
        if (requestCode >= REQ_CAMERA && requestCode < REQ_CAMERA + 0x100) {
            source = ImageSource.CAMERA;
            type = requestCode - REQ_CAMERA;
        } else if (requestCode >= REQ_GALLERY && requestCode < REQ_GALLERY + 0x100) {
            source = ImageSource.GALLERY;
            type = requestCode - REQ_GALLERY;
        } else {
            return;
        }
        // A result other than RESULT_OK, such as a cancel, returns here without calling the
        // callback at all. The public EasyImage library instead reports a cancel through the
        // callback's onCanceled method, and this stub's DefaultCallback has no such method.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri uri = (data != null && data.getData() != null) ? data.getData()
                : Uri.parse(activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CAMERA_URI, ""));
        try {
            File file = new File(activity.getCacheDir(), "easyimage_" + System.currentTimeMillis() + ".jpg");
            InputStream in = activity.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            callback.onImagePicked(file, source, type);
        } catch (Exception e) {
            callback.onImagePickerError(e, source, type);
        }
    }
}
