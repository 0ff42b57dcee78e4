/*
 * Scales a bitmap so that neither side exceeds a limit, writes it as a JPEG into a subfolder of
 * the shared Pictures directory, and asks the media scanner to index it. Every failure path
 * returns null instead of throwing an exception.
 */
package com.evlazo.android.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class Utils {

    private static final String TAG = "Utils";


    /**
     * Save the image, scaled down to fit within maxWidth in both dimensions.
     *
     * @return the Uri of the stored file, or null on failure
     */
    public static Uri savePicture(Context context, Bitmap bitmap, int maxWidth) {
        if (bitmap != null) {
            try {
                /*
                 * Resize image
                 */
                int toWidth;
                int toHeight;
                toWidth = bitmap.getWidth();
                toHeight = bitmap.getHeight();
                // Width is capped first, keeping the ratio with integer division. For example,
                // 4000x3000 with maxWidth 1024 becomes 1024x768, and the height check below then
                // changes nothing.
                if (toWidth > maxWidth) { //scale to maxWidth and adjust the Height proportional
                    toHeight = toHeight * maxWidth / toWidth;
                    toWidth = maxWidth;
                }
                // Height is capped second. A portrait 3000x4000 first becomes 1024x1365 above,
                // then 768x1024 here, so after both steps neither side exceeds maxWidth.
                if (toHeight > maxWidth) { //scale to maxWidth and adjust the Width proportional
                    toWidth = toWidth * maxWidth / toHeight;
                    toHeight = maxWidth;
                }
                // OPTIONS_RECYCLE_INPUT recycles the bitmap that was passed in, so the caller's
                // bitmap must not be drawn or reused after this call.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, toWidth, toHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                /*
                 * Store the picture
                 */
                File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "wwupload");

                // Create the storage directory if it does not exist
                if (!mediaStorageDir.exists()) {
                    if (!mediaStorageDir.mkdirs()) {
                        return null;
                    }
                }

                // Create a media file name
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                File file = new File(mediaStorageDir.getPath() + File.separator +"IMG_"+ timeStamp + ".jpg");
                // The timestamp has one-second resolution, so saves within the same second get _1,
                // _2 and so on appended until an unused name is found.
                int suffix = 1;
                while (file.exists()) {
                    file = new File(mediaStorageDir.getPath() + File.separator +"IMG_"+ timeStamp + "_" + suffix++ + ".jpg");
                }

                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The JPEG is encoded fully in memory at quality 80 before the file is opened.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        fileOutputStream.write(out.toByteArray());
                    } finally {
                        fileOutputStream.close();
                    }

                } catch (IOException ex) {
                    ex.printStackTrace();
                    return null;
                }

                //Let android scan refresh its gallery
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // The returned Uri is a file Uri for the saved image, the same one handed to the
                // media scanner.
                Uri contentUri = Uri.fromFile(file);
                mediaScanIntent.setData(contentUri);
                context.sendBroadcast(mediaScanIntent);


                return contentUri;
            } catch (Exception e1) {
            }

            return null;

        }
        return null;
    }


    private static HashMap<String, String> sGenres;


}
