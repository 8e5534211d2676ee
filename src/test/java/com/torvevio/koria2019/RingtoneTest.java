/*
 * Tests the activity's context-menu action that saves a track as ringtone, notification sound or
 * alarm. Instead of opening a dialog, it calls onContextItemSelected directly with items from
 * TrackInfoTest.menuItem(group, position). Setup mounts external storage, grants WRITE_SETTINGS
 * and waits until the activity's private playlist field is set. The tests check the resulting
 * default sound URI, the bytes behind it, the MediaStore row and the toasts. For failures, they
 * use the shadow content resolver's insert log to show that nothing was written. Remote tracks are
 * served by a local StreamServer on port 8765, the port in the track URI.
 */
package com.torvevio.koria2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubs.StreamServer;

/** Setting a track as ringtone, notification sound or alarm from its context menu (groups 1, 2, 3). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private Audio526247 activity;
    /**
     * Gives the 404 test a throwaway asset folder to serve, so tone_c.wav is missing there.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() {
        host = new Host();
        // The sound is written to external storage, so it must report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Changing default system sounds through RingtoneManager needs WRITE_SETTINGS.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        activity = host.launch(Audio526247.class).get();
        // Polls in 100 ms steps for at most 50 rounds until the activity has loaded its playlist.
        for (int n = 0; ReflectionHelpers.getField(activity, "playlist") == null; n++) {
            assertTrue("the playlist does not load", n < 50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host.settle();
        }
    }

    @Test
    public void alarmSoundForABundledTrackBecomesTheDefaultAlarm() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3 is the alarm action and position 0 the bundled Tone A.
        select(3, 0);

        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream in = app.getAssets().open("tone_a.wav")) {
            // The stored sound must match the bundled asset byte for byte.
            assertArrayEquals(in.readAllBytes(), read(alarm));
        }
        try (Cursor row = app.getContentResolver().query(alarm, new String[] {MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Tone A", row.getString(0));
            assertEquals(1, row.getInt(1));
            // The MediaStore row carries the track title, is flagged as an alarm and sits under
            // the Alarms directory.
            assertTrue(row.getString(2).startsWith(Environment.DIRECTORY_ALARMS));
        }
        assertEquals(activity.getString(R.string.ringtone_set, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationSoundForARemoteTrackIsDownloadedFromTheServer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Serves the real asset folder. The stop in finally frees the port even when select fails.
        StreamServer server = StreamServer.start(8765, Paths.get("src/main/assets"));
        try {
            // Group 2 is the notification sound, and position 2 is the remote Tone C, which must
            // be downloaded first.
            select(2, 2);
        } finally {
            server.stop();
        }
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/tone_c.wav")), read(sound));
    }

    @Test
    public void aFailedDownloadToastsTheErrorAndSetsNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Path assets = temp.getRoot().toPath(); // holds the live tone only, so tone_c.wav is 404
        Files.copy(Paths.get("src/main/assets/tone_a.wav"), assets.resolve("tone_a.wav"));
        StreamServer server = StreamServer.start(8765, assets);
        try {
            select(3, 2);
        } finally {
            server.stop();
        }
        // The download error becomes the toast text, and neither a default sound nor a MediaStore
        // insert results.
        assertEquals("HTTP 404 for http://localhost:8765/files/tone_c.wav", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(inserts().isEmpty());
    }

    @Test
    public void theLiveStreamIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Position 3 is the live stream, which is turned down with a message naming the sound
        // type.
        select(3, 3);

        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(inserts().isEmpty());
    }

    @Test
    public void aRefusedPermissionSavesNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(3, 0);

        // With the permission denied, the activity asks for it, and the test answers that request
        // with a denial using the recorded request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        host.settle();

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(inserts().isEmpty());
    }

    private void select(int group, int position) {
        // The selection must report itself as handled.
        assertTrue(activity.onContextItemSelected(TrackInfoTest.menuItem(group, position)));
        host.settle();
    }

    private List<ShadowContentResolver.InsertStatement> inserts() {
        return shadowOf(app.getContentResolver()).getInsertStatements();
    }

    private byte[] read(Uri uri) throws Exception {
        // A null URI fails with the URI text as its message instead of a NullPointerException.
        assertTrue(String.valueOf(uri), uri != null);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }
}
