package com.torvevio.koria2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;
import stubs.StreamServer;

/** The track info dialog, opened from a track's context menu (group 6, item id = track position). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String NL = System.lineSeparator();
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @Test
    public void bundledTrackShowsTitleAndDescriptionAndIsRefilledAfterRecreate() {
        ActivityController<Audio526247> controller = host.launch(Audio526247.class);
        Audio526247 activity = open(controller.get());
        showInfo(activity, 0);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio526247_track_descriptions);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone A", shown(dialog, R.id.title_text));
        assertEquals(descriptions[0], shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.shoutcast_text));

        controller.recreate();
        host.settle();
        // Robolectric's ShadowActivity keeps managed dialogs out of the saved state, so dialog 2 is
        // shown again here as Android's restoreManagedDialogs would.
        controller.get().showDialog(2);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        assertEquals("Tone A", shown(again, R.id.title_text));
        assertEquals(descriptions[0], shown(again, R.id.description_text));
    }

    @Test
    public void tagsReadWhenThePlaylistExpandsShowUnderArtistAlbumAndYear() {
        String url = "http://localhost:8765/files/tone_c.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sine Waves");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Audio526247 activity = open(host.launch(Audio526247.class).get());
        for (int n = 0; ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getItem(2).artist == null; n++) {
            assertTrue("the playlist is not expanded", n < 50);
            idle();
        }
        showInfo(activity, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone C (download)", shown(dialog, R.id.title_text));
        assertEquals("The Tones", shown(dialog, R.id.artist_text));
        assertEquals("Sine Waves", shown(dialog, R.id.album_text));
        assertEquals("2019", shown(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsTheServersStatusAndTitle() throws Exception {
        System.setProperty("title", "Night Shift, Part 2");
        StreamServer server = StreamServer.start(8765, Paths.get("src/main/assets"));
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8765/live").openConnection();
        try {
            InputStream in = listener.getInputStream();
            assertTrue(in.read(new byte[64]) > 0);
            Audio526247 activity = open(host.launch(Audio526247.class).get());
            showInfo(activity, 3);

            byte[] wav = Files.readAllBytes(Paths.get("src/main/assets/tone_a.wav"));
            int bitrate = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(28) * 8 / 1000;
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Live stream" + NL + NL + "Night Shift, Part 2", shown(dialog, R.id.title_text));
            assertEquals(activity.getString(R.string.metadata_status_online) + NL
                    + activity.getString(R.string.metadata_current_listeners, 1, 1) + NL
                    + activity.getString(R.string.metadata_peak_listeners, 1) + NL
                    + activity.getString(R.string.metadata_max_listeners, 32) + NL
                    + activity.getString(R.string.metadata_bitrate, bitrate), shown(dialog, R.id.shoutcast_text));
        } finally {
            System.clearProperty("title");
            listener.disconnect();
            server.stop();
        }
    }

    @Test
    public void liveStreamWithTheServerStoppedShowsTheTrackWithoutStatus() {
        Audio526247 activity = open(host.launch(Audio526247.class).get());
        showInfo(activity, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live stream", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertNull(shown(dialog, R.id.shoutcast_heading));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLoad() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/7.html", exchange -> {
            try { release.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            byte[] body = "<html><body>1,1,1,32,1,128,Late</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Audio526247 activity = open(host.launch(Audio526247.class).get());
            activity.onContextItemSelected(menuItem(6, 3));
            shadowOf(Looper.getMainLooper()).idle();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            release.countDown();
            host.settle();
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statusPageIsParsedOnlyWhenItIsAShoutcastStatusLine() throws Exception {
        String[] reply = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String live = "http://localhost:" + server.getAddress().getPort() + "/live";
            RemoteMetadataTask task = new RemoteMetadataTask(null);

            reply[0] = "<html><body>3,1,7,50,5,96,Artist, Song (Live, 1999)</body></html>";
            TrackMetadata metadata = task.doInBackground(live);
            assertEquals("Artist, Song (Live, 1999)", metadata.getNowPlaying());
            assertEquals(3, metadata.currentListeners);
            assertEquals(1, metadata.online);
            assertEquals(7, metadata.peakListeners);
            assertEquals(50, metadata.maxListeners);
            assertEquals(5, metadata.totalListeners);
            assertEquals(96, metadata.bitrate);

            reply[0] = "RIFF\u0000\u0000WAVEfmt data";
            assertSame(TrackMetadata.empty(), task.doInBackground(live));
            reply[0] = "<html><head><title>SHOUTcast Administrator</title></head><body>a,b,c,d,e,f,g</body></html>";
            assertSame(TrackMetadata.empty(), task.doInBackground(live));
        } finally {
            server.stop(0);
        }
    }

    private Audio526247 open(Audio526247 activity) {
        for (int n = 0; ReflectionHelpers.getField(activity, "playlist") == null; n++) {
            assertTrue("the playlist does not load", n < 50);
            idle();
        }
        return activity;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        host.settle();
    }

    private void showInfo(Audio526247 activity, int position) {
        assertTrue(activity.onContextItemSelected(menuItem(6, position)));
        host.settle();
    }

    static RoboMenuItem menuItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** The text of a shown view, null when it is hidden. */
    private static String shown(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }
}
