/*
 * Drives the audio service as a section would. Each test starts a command or presses a
 * notification button, then advances the paused main looper so the player's prepare, completion
 * and error callbacks run. It then checks the state strings and other broadcasts caught by a local
 * receiver, the service's getters and its foreground notification. setUp builds the service, keeps
 * the instance its binder hands out, and gives it a four-track list expanded from resource arrays,
 * so every test starts from that list with nothing loaded. Time moves only through idle, so each
 * duration in a test is simulated rather than waited for.
 */
package com.mivorio.dev804224.app927803;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** AudioService through its intents and binder, as the sections use it (section 493057: asset, asset, remote, live). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * P prefixes every action, extra and broadcast name used here; OWNER is the class the
     * notification's content intent must open.
     */
    private static final String P = "com.mivorio.dev804224.app927803.";
    private static final String OWNER = P + "Audio493057";

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast caught since setUp or the last clear, in arrival order; states() and last()
     * read it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        TestSupport.registerMedia();
        // The receiver takes the five broadcast actions the service sends; local broadcasts reach
        // it only when the main looper runs.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        Intent start = new Intent(P + "audio.action.START", null, ctx, AudioService.class);
        // Every later command goes straight to the instance reached through the binder, as a bound
        // section would use it.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).service.get();

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
        expander.folder = "Audio493057/playlist_927803_804224_493057";
        expander = expander.withTracks(ctx, R.array.Audio493057_track_files, R.array.Audio493057_track_titles,
                R.array.Audio493057_track_descriptions, R.array.Audio493057_track_types);
        // Setting the owner makes the notification's content intent target OWNER, which the first
        // test checks.
        expander.ownerClassName = OWNER;
        playlist = expander.build();
        service.setPlaylist(playlist);
    }

    /**
     * An index of -1 leaves out the track extra, which pause, next, previous and stop do without.
     * The 100 ms idle lets prepare and the broadcasts it posts finish before the caller asserts.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, ctx, AudioService.class);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        idle(100);
    }

    private void play(int index) {
        // The list's index is set first so the list and the play action's extra name the same
        // track.
        playlist.setCurrentIndex(index);
        send(service.getPlayAction(), index);
    }

    /**
     * Runs every message and player callback due within that span of simulated time; a 10000 ms
     * track thus finishes inside one idle(10500).
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the latest broadcast with that action, or null if none arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    private Notification notification() {
        // Only the last notification given to startForeground; after a pause the service has left
        // the foreground, so the paused one must be read elsewhere.
        return shadowOf(service).getLastForegroundNotification();
    }

    /** The intent a notification button sends, delivered to the service as Android would. */
    private void press(Notification notification, String title) {
        // The button is found by its title, and its PendingIntent's saved intent is delivered with
        // start id 2 as a tap would deliver it; an unknown title fails the test.
        for (Notification.Action action : notification.actions) {
            if (title.equals(action.title.toString())) {
                service.onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 2);
                idle(100);
                return;
            }
        }
        throw new AssertionError("no button " + title);
    }

    @Test
    public void playPreparesThenPlaysWithBroadcastsAndNotification() {
        // Track 1 is the asset titled Door chime; getDuration reports the 10000 ms the player
        // knows for it.
        play(1);

        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Door chime", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        assertTrue(last("STATE_CHANGED").hasCategory(Intent.CATEGORY_DEFAULT));
        assertTrue(service.isPlaying() && service.hasTrack());
        assertFalse(service.isStreaming());
        assertEquals("Door chime", service.getNowPlayingText());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(10000, service.getDuration());

        Notification notification = notification();
        assertEquals("Door chime", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(4, notification.actions.length);
        // The content intent opens OWNER and marks that it came from the notification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        play(2);   // a remote file is streamed
        assertTrue(service.isPlaying() && service.isStreaming());
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        play(0);
        // Three simulated seconds of playback, so the paused position is at least 3000 ms.
        idle(3000);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        assertTrue(position >= 3000);
        // Pausing takes the service out of the foreground; resuming below puts it back.
        assertTrue(shadowOf(service).isForegroundStopped());

        broadcasts.clear();
        play(0);
        assertEquals(List.of("Playing"), states());   // no new Preparing: resumed, not restarted
        assertTrue(service.getPosition() >= position);
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousStepThroughThePlaylist() {
        play(0);
        // Next moves the list from 0 to 1 and starts the new track at once.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Door chime", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        send(service.getPrevAction(), -1);
        send(service.getPrevAction(), -1);   // nothing before the first track with repeat off
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Morning chime", service.getNowPlayingText());
    }

    @Test
    public void completionAdvancesByRepeatMode() {
        play(3);
        // 10500 ms outlasts the 10000 ms track, so its completion fires within this idle.
        idle(10500);
        assertTrue(service.isStopped());   // repeat off: the last track ends playback
        assertTrue(shadowOf(service).isStoppedBySelf());

        // With ALL_TRACKS, completion of the last track (index 3) wraps to index 0 and keeps
        // playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(3);
        idle(10500);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Track 0 is now about 500 ms in; with ONE_TRACK its completion during the next idle
        // restarts the same index.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        broadcasts.clear();
        idle(10500);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing"), states());   // played again from the start
    }

    @Test
    public void completionFollowsTheShuffledOrder() {
        // The shuffled order is read out first: starting from index -1, each MANUAL advance yields
        // the next shuffled index, so order holds the sequence completion should follow.
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.shuffle();
        int[] order = new int[playlist.size()];
        playlist.setCurrentIndex(-1);
        for (int i = 0; i < order.length; i++) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            order[i] = playlist.getCurrentIndex();
        }

        play(order[0]);
        // Each idle(10500) completes one track; after the last one in the order, with repeat off,
        // playback stops.
        for (int i = 1; i < order.length; i++) {
            idle(10500);
            assertEquals(order[i], playlist.getCurrentIndex());
            assertSame(playlist.getItem(order[i]), service.getCurrentItem());
        }
        idle(10500);
        assertTrue(service.isStopped());
    }

    @Test
    public void seekMovesThePositionAndTellsTheSection() {
        // With no track loaded the seek is ignored, and getPosition reports -1.
        service.seekTo(1000);   // nothing loaded
        assertEquals(-1, service.getPosition());

        play(0);
        service.seekTo(4000);
        // 10 ms lets the posted POSITION_CHANGED broadcast arrive carrying the requested 4000.
        idle(10);
        assertEquals(4000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertTrue(service.getPosition() >= 4000);
    }

    @Test
    public void playerErrorStopsAndBroadcastsError() {
        // Media of 10000 ms, prepared after 50 ms, that reports an unknown error 2000 ms into
        // playback; it is registered for track 3's URI, and the 3000 ms idle passes that point.
        MediaInfo failing = new MediaInfo(10000, 50);
        failing.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(3)), failing);
        play(3);
        idle(3000);
        assertTrue(service.isStopped());
        // The message is "Unable to play " followed by the failing track's title.
        assertEquals("Unable to play Chime radio", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // Here setting the data source throws, so the player never prepares: the only state is
        // Stopped, with no Preparing before it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(2)), new IOException("unreachable"));
        broadcasts.clear();
        play(2);
        assertEquals(List.of("Stopped"), states());
        assertEquals("Unable to play Chime of the week", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void notificationButtonsControlPlayback() {
        play(0);
        press(notification(), "Pause");
        assertTrue(service.isPaused());

        // notification() would still return the earlier foreground notification, so the paused one
        // is taken from NotificationManager by its id; its button now reads Play.
        Notification paused = shadowOf(ctx.getSystemService(android.app.NotificationManager.class))
                .getNotification(R.id.audio_playback_notification);
        press(paused, "Play");
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());

        press(notification(), "Next");
        assertEquals(1, playlist.getCurrentIndex());
        press(notification(), "Stop");
        // Stop ends playback and leaves the foreground.
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadThenPlayWaitsForItsPlaylist() {
        // With no list, PLAY cannot start: the service stays stopped and starts the load intent it
        // was given as a PendingIntent.
        service.setPlaylist(null);
        Intent load = Audio493057_PlaylistManager.createLoadIntent(ctx, "Audio493057_playlist.json");
        // The intent names index 0 but carries the title of track 1; the asserts after loading
        // show which of the two decides the track.
        Intent intent = new Intent(P + "audio.action.PLAY", null, ctx, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio493057_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Door chime")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, 7, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        idle(100);
        assertTrue(service.isStopped());
        // The next started service is the one the PendingIntent names, so the two actions match.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        AudioService.onPlaylistLoaded(playlist);   // what the manager calls after a fresh load
        idle(100);
        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("Door chime", service.getNowPlayingText());   // found again by its title
    }
}
