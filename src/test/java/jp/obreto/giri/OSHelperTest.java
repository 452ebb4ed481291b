/*
 * Drives OSHelper's URL, document-path and photo calls against a Giri activity and plays the
 * camera and crop apps itself. For each request it reads the intent started for a result, writes
 * the file that its MediaStore output Uri points to, and feeds a result back to the activity. The
 * photo chain is a camera request, then a crop request, then a copy of the cropped bytes to
 * new.jpg in the files directory. The tests check each request's action and extras, that a cancel
 * stops the chain, and that a missing crop file is only logged.
 */
package jp.obreto.giri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** The camera and crop apps are other programs: the tests answer their intents as they would. */
@RunWith(RobolectricTestRunner.class)
public class OSHelperTest {
    /**
     * Content for the cropped file; it is only compared byte for byte with new.jpg, which tells it
     * apart from the camera's three bytes.
     */
    private static final byte[] CROPPED = {(byte) 0xFF, (byte) 0xD8, 7, 7, (byte) 0xFF, (byte) 0xD9};

    private Giri giri;
    private File newJpg;

    @Before
    public void start() {
        // Registered before setup, so the MediaStore entries behind the request Uris come from
        // this provider, whose query returns the DATA path that writeEntry reads.
        ShadowContentResolver.registerProviderInternal("media", new MediaProvider());
        giri = Robolectric.buildActivity(Giri.class).setup().get();
        // Where the cropped picture is expected to be copied; its absence is what the cancel and
        // missing-file tests check.
        newJpg = new File(giri.getFilesDir(), "new.jpg");
    }

    /** Writes the file where the MediaStore entry points, as the camera or crop app does. */
    private String writeEntry(Uri entry, byte[] bytes) throws IOException {
        // Only the DATA column is projected, so column 0 is the file path kept with the entry.
        Cursor cursor = giri.getContentResolver().query(entry, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        cursor.moveToFirst();
        File file = new File(cursor.getString(0));
        cursor.close();
        // The folder under external storage may not exist yet, so its parents are made before
        // writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file.getPath();
    }

    private IntentForResult nextRequest(int requestCode) {
        // Takes the oldest request not yet taken; if there is none it gives null, and the line
        // below then throws a NullPointerException instead of failing on the code.
        IntentForResult request = shadowOf(giri).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        return request;
    }

    @Test
    public void openURLStartsAViewIntent() {
        OSHelper.openURL("https://example.com/giri");
        Intent intent = shadowOf(giri).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/giri"), intent.getData());
    }

    @Test
    public void documentPathIsTheFilesDirectory() {
        assertEquals(giri.getFilesDir().getPath(), OSHelper.getDocumentPath());
    }

    @Test
    public void takePictureCropsAndCopiesToNewJpg() throws IOException {
        OSHelper.takePicture(99);
        IntentForResult camera = nextRequest(OSHelper.s_nResultCodeCamera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Plays the camera: writes three bytes to the path behind EXTRA_OUTPUT. The path must then
        // be the Giri folder plus exactly fourteen digits plus ".jpg".
        String photo = writeEntry(camera.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT), new byte[] {1, 2, 3});
        String giriDir = Environment.getExternalStorageDirectory().getPath() + "/Giri/";
        assertTrue(photo, photo.matches(java.util.regex.Pattern.quote(giriDir) + "\\d{14}\\.jpg"));
        // RESULT_OK with no data Intent, because the photo already sits where the request asked;
        // this is expected to start the crop request read next.
        shadowOf(giri).receiveResult(camera.intent, Activity.RESULT_OK, null);

        IntentForResult crop = nextRequest(OSHelper.s_nResultCodeCrop);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.parse("file://" + photo), crop.intent.getData());
        assertEquals("image/*", crop.intent.getType());
        assertEquals("true", crop.intent.getStringExtra("crop"));
        for (String extra : new String[] {"aspectX", "aspectY"}) {
            assertEquals(1, crop.intent.getIntExtra(extra, 0));
        }
        for (String extra : new String[] {"outputX", "outputY"}) {
            assertEquals(1024, crop.intent.getIntExtra(extra, 0));
        }
        // Plays the crop app: the cropped bytes go to the crop's own output entry, which must also
        // lie in the Giri folder.
        String cropped = writeEntry(crop.intent.<Uri>getParcelableExtra("output"), CROPPED);
        assertTrue(cropped, cropped.startsWith(giriDir));
        shadowOf(giri).receiveResult(crop.intent, Activity.RESULT_OK, null);

        // new.jpg is expected only after the crop result, and it must hold exactly the cropped
        // bytes, not the camera's.
        assertArrayEquals(CROPPED, Files.readAllBytes(newJpg.toPath()));
    }

    @Test
    public void cancelledCameraAsksNoCropAndCancelledCropCopiesNothing() throws IOException {
        OSHelper.takePicture(99);
        // A cancelled camera must lead to no crop request at all.
        shadowOf(giri).receiveResult(nextRequest(OSHelper.s_nResultCodeCamera).intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(giri).getNextStartedActivityForResult());

        // Second round: the crop file is written but the crop is cancelled, so no copy may be made
        // even though a source exists.
        OSHelper.takePicture(99);
        shadowOf(giri).receiveResult(nextRequest(OSHelper.s_nResultCodeCamera).intent, Activity.RESULT_OK, null);
        IntentForResult crop = nextRequest(OSHelper.s_nResultCodeCrop);
        writeEntry(crop.intent.<Uri>getParcelableExtra("output"), CROPPED);
        shadowOf(giri).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertFalse(newJpg.exists());
    }

    @Test
    public void missingCropFileIsLoggedAndNotifiesNothing() {
        OSHelper.takePicture(99);
        shadowOf(giri).receiveResult(nextRequest(OSHelper.s_nResultCodeCamera).intent, Activity.RESULT_OK, null);
        // Both apps answer OK but nothing writes the crop output, so the copy has no source; the
        // test expects one log entry under the tag OSHelper:2 and no new.jpg.
        shadowOf(giri).receiveResult(nextRequest(OSHelper.s_nResultCodeCrop).intent, Activity.RESULT_OK, null);

        assertFalse(newJpg.exists());
        assertEquals(1, ShadowLog.getLogsForTag("OSHelper:2").size());
    }
}
