/*
 * Runs two activity-result jobs for the game, each with one pending listener field.
 * pickFromGallery and takePhoto start a system activity under their own request code. The game's
 * forwarded onActivityResult then matches that code, takes the listener, clears it and answers. A
 * photo may first need a CAMERA permission request, whose forwarded answer either starts the
 * camera or fails the photo listener. Only one job of each kind can be pending, and a new call
 * replaces the earlier listener, which then gets no answer.
 */
package com.taldalia.sdk.toolset;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.taldalia.sdk.TaldaLiaSDK;
import com.taldalia.sdk.extension.plugin.listener.ResultListener;
import com.taldalia.sdk.log.TaldaLiaLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Photo (1049) and gallery (1048) jobs started from the game activity. The answers arrive through
 * onActivityResult / onRequestPermissionsResult, which the game forwards.
 */
public class TaldaLiaTools {

    /**
     * The three request codes differ, so each forwarded result reaches only its own branch.
     */
    private static final int REQUEST_GALLERY = 10480;
    private static final int REQUEST_PHOTO = 10490;
    private static final int REQUEST_CAMERA_PERMISSION = 10491;

    private static TaldaLiaTools instance;

    private ResultListener photoListener;
    private ResultListener galleryListener;

    public static TaldaLiaTools getInstance() {
        if (instance == null) {
            instance = new TaldaLiaTools();
        }
        return instance;
    }

    /**
     * Asks for CAMERA first when it is not granted, then takes a photo; answers the path of the
     * thumbnail saved as JPEG in the cache dir.
     */
    public void takePhoto(ResultListener listener) {
        // The listener is stored before the permission check so that the permission answer can
        // continue the same job.
        photoListener = listener;
        Activity activity = TaldaLiaSDK.getInstance().getContext();
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            TaldaLiaLog.d("TaldaLiaTools request CAMERA");
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        startCamera(activity);
    }

    /**
     * Lets the player pick an image; answers its uri.
     */
    public void pickFromGallery(ResultListener listener) {
        galleryListener = listener;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        try {
            TaldaLiaSDK.getInstance().getContext().startActivityForResult(intent, REQUEST_GALLERY);
        } catch (ActivityNotFoundException e) {
            // Clearing the listener here keeps a later result with this request code from
            // answering it a second time.
            galleryListener = null;
            listener.onFailResult(-1, "没有可用的相册");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_GALLERY && galleryListener != null) {
            // Taking and clearing the listener before calling it lets that callback start a new
            // pick without having it wiped, and keeps a repeated result from answering twice.
            ResultListener listener = galleryListener;
            galleryListener = null;
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                listener.onSuccessResult(0, data.getData().toString());
            } else {
                listener.onFailResult(-1, "取消选择图片");
            }
        } else if (requestCode == REQUEST_PHOTO && photoListener != null) {
            ResultListener listener = photoListener;
            photoListener = null;
            // The camera intent carries no output uri, so the result holds only a small thumbnail
            // Bitmap in the "data" extra; a cancel or a missing extra fails the job.
            Bitmap bitmap = resultCode == Activity.RESULT_OK && data != null ? (Bitmap) data.getParcelableExtra("data") : null;
            if (bitmap == null) {
                listener.onFailResult(-1, "取消拍照");
                return;
            }
            // The name uses the current time in milliseconds, as in photo_<millis>.jpg, so photos
            // taken in different milliseconds never overwrite each other.
            File file = new File(TaldaLiaSDK.getInstance().getContext().getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                listener.onSuccessResult(0, file.getAbsolutePath());
            } catch (IOException e) {
                listener.onFailResult(-1, "保存照片失败: " + e.getMessage());
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA_PERMISSION || photoListener == null) {
            return;
        }
        // Only one permission was requested, so the first entry decides; an empty array counts as
        // denied.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera(TaldaLiaSDK.getInstance().getContext());
        } else {
            ResultListener listener = photoListener;
            photoListener = null;
            listener.onFailResult(-1, "没有相机权限");
        }
    }

    /**
     * Both paths of takePhoto lead here; if no camera app can handle the intent, the pending photo
     * listener is cleared and failed.
     */
    private void startCamera(Activity activity) {
        try {
            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
        } catch (ActivityNotFoundException e) {
            ResultListener listener = photoListener;
            photoListener = null;
            listener.onFailResult(-1, "没有可用的相机");
        }
    }
}
