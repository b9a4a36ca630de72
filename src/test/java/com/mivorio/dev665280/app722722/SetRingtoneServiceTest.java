/*
 * Runs SetRingtoneService under Robolectric with an AudioItem and a ringtone type in the intent,
 * then reads back the system default sound for that type. The station server is started first so
 * that the remote item can be fetched. The ServiceDriver is created before any run. Its actions()
 * must equal two RINGTONE_SET entries and then one ERROR, which matches the asset and remote runs
 * succeeding and the missing asset failing.
 */
package com.mivorio.dev665280.app722722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's extra and action names; each key is this prefix plus a suffix such
     * as AUDIO_ITEM, RINGTONE_SET or ERROR.
     */
    private static final String S = "com.mivorio.dev665280.app722722.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the service once, then returns whatever RingtoneManager holds as the default for that
     * type, so a run that changes nothing gives back the earlier default.
     */
    private Uri setSound(AudioItem item, int type) {
        ServiceDriver.run(SetRingtoneService.class, new Intent(app, SetRingtoneService.class)
                .putExtra(S + "AUDIO_ITEM", item).putExtra(S + "RINGTONE_TYPE", type));
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    /**
     * Counts the bytes behind a content URI; the finally block closes the stream even when reading
     * throws.
     */
    private int size(Uri uri) throws Exception {
        InputStream in = app.getContentResolver().openInputStream(uri);
        try {
            return in.readAllBytes().length;
        } finally {
            in.close();
        }
    }

    @Test
    public void anAssetOrARemoteFileBecomesTheDefaultSound() throws Exception {
        // Paths.get("") is the working directory, so the port comes from the project's station.xml
        // and the served files from stubs/station/files.
        StationServer.ensureRunning(Paths.get(""));
        ServiceDriver driver = new ServiceDriver(S + "RINGTONE_SET", S + "ERROR");

        Uri ringtone = setSound(new AudioItem("audio/sample.mp3", "Morning Tune", "", "asset"), RingtoneManager.TYPE_RINGTONE);
        assertEquals(32827, size(ringtone));
        Uri alarm = setSound(new AudioItem(app.getString(R.string.station_remote_url), "Evening Signal", "", "file"),
                RingtoneManager.TYPE_ALARM);
        assertEquals(32831, size(alarm));
        // The alarm's media entry must be flagged as an alarm and filed under the Alarms
        // directory, not just written somewhere.
        Cursor entry = app.getContentResolver().query(alarm, new String[]{MediaStore.Audio.AudioColumns.IS_ALARM,
                MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
        assertTrue(entry.moveToFirst());
        assertEquals(1, entry.getInt(0));
        assertEquals(Environment.DIRECTORY_ALARMS, entry.getString(1));
        entry.close();

        // Only the ERROR action is checked for the missing asset; the notification default is not
        // read back.
        setSound(new AudioItem("audio/missing.mp3", "Missing", "", "asset"), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(Arrays.asList(S + "RINGTONE_SET", S + "RINGTONE_SET", S + "ERROR"), driver.actions());
    }
}
