// Stand-in for the device's camera app, another program we lack. Given the capture intent that was
// started, it takes a picture (a small JPEG, EXIF orientation from the system property
// "camera.orientation", default 6) into the output the intent names, or records a video file of its
// own choosing in the public Movies folder, and answers RESULT_OK; with "camera.cancel" set to true
// the user cancels and it answers RESULT_CANCELED.
package camera;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class CameraApp {

    public static Instrumentation.ActivityResult capture(Context context, Intent intent) throws IOException {
        if (Boolean.getBoolean("camera.cancel")) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            File picture = File.createTempFile("IMG", ".jpg", context.getCacheDir());
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.DKGRAY);
            try (FileOutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ExifInterface exif = new ExifInterface(picture.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, System.getProperty("camera.orientation", "6"));
            exif.saveAttributes();
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
                out.write(Files.readAllBytes(picture.toPath()));
            }
            picture.delete();
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent());
        }
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        File video = new File(movies, "VID_" + System.currentTimeMillis() + ".mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
    }
}
