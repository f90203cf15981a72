package com.mivorio.dev804224.app927803;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the items of the playlist the sections share with it, one MediaPlayer at a time. The
 * sections bind to it to read its state and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * actions; it answers with local broadcasts and keeps a playback notification while a track is
 * loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String P = "com.mivorio.dev804224.app927803.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running instance, through which the playlist managers' static hooks reach the service.
     */
    private static volatile AudioService instance;

    /**
     * Track of a pending auto-start: a PLAY whose playlist is still being loaded. The sections
     * write 0 here together with setAutoPlay(false), which cancels the wait.
     */
    public int startIndex;
    private boolean autoPlay;
    private String pendingPlaylistId, pendingTitle;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * START only comes with bindService and is not handled here. A PLAY without TRACK_INDEX (the
     * notification's button) plays the playlist's current index.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(P + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            PendingIntent loadIntent = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null)
                playWhenLoaded(intent.getStringExtra(P + "extra.PLAYLIST_ID"), index,
                        intent.getStringExtra(P + "extra.TITLE"), loadIntent);
            else
                play(index);
        } else if (ACTION_PAUSE.equals(action) && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            // The playlist steps in its play order (shuffled or not) and wraps round only when
            // repeating all tracks.
            if (playlist != null && (ACTION_NEXT.equals(action) ? playlist.advance(Playlist.AdvanceMode.MANUAL) : playlist.previous()))
                play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /**
     * The download-then-play request. When the service holds another playlist (or none), it asks
     * the playlist manager to load the right one and plays once onPlaylistLoaded hands it over;
     * TITLE finds the track again if the index no longer points at it.
     */
    private void playWhenLoaded(String playlistId, int index, String title, PendingIntent loadIntent) {
        startIndex = index;
        pendingTitle = title;
        if (playlist != null && playlistId != null && playlistId.equals(playlist.id)) {
            play(findTrack(playlist));
            return;
        }
        pendingPlaylistId = playlistId;
        autoPlay = true;
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            autoPlay = false;
            sendError(getString(R.string.error_no_playlist));
        }
    }

    private int findTrack(Playlist list) {
        AudioItem item = list.getItem(startIndex);
        if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
            for (int i = 0; i < list.size(); i++) {
                if (pendingTitle.equals(list.getItem(i).title))
                    return i;
            }
        }
        return startIndex;
    }

    /**
     * Called by a playlist manager on its worker thread after a fresh load, with the loaded list.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (service.autoPlay && (service.pendingPlaylistId == null || service.pendingPlaylistId.equals(loaded.id))) {
                        service.autoPlay = false;
                        service.playlist = loaded;
                        service.play(service.findTrack(loaded));
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread with the list as it was before the
     * expansion. A stopped service lets go of that superseded list; a loaded track keeps it until
     * the section hands over the new one.
     */
    public static void onPlaylistExpanded(final Playlist old) {
        final AudioService service = instance;
        if (service != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (service.playlist == old && service.state == PlaybackState.Stopped)
                        service.playlist = null;
                }
            });
        }
    }

    /**
     * Plays the playlist's item at index. The loaded track is resumed (or left playing) rather than
     * restarted.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null)
            return;
        playlist.setCurrentIndex(index);
        if (player != null && currentItem != null && item.isSameTrack(currentItem) && state != PlaybackState.Preparing) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        send(new Intent(P + "broadcast.TRACK_CHANGED"));
        send(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                String cached = item.isRemote() ? getCachedPath(item.uri) : null;
                streaming = item.isRemote() && cached == null;
                player.setDataSource(cached != null ? cached : item.uri);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    /**
     * The local copy of a remote file in the shared download cache, or null.
     */
    private static String getCachedPath(String uri) {
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        return map != null && map.isCached(uri) ? map.getFilePath(uri) : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Repeats the track, moves to the next one in the playlist's (possibly shuffled) order, wraps
     * around when repeating all tracks, or stops after the last one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        releasePlayer();
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        stop();
        sendError(getString(R.string.audio_unable_to_play, nowPlayingText));
    }

    private void sendError(String message) {
        send(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        updateNotification();
        send(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", state.name())
                .putExtra(P + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Foreground with the notification while preparing or playing, the notification alone while
     * paused, none when stopped.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        boolean paused = state == PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(paused ? R.drawable.ic_pause : R.drawable.ic_play)
                .setContentTitle(nowPlayingText)
                .setShowWhen(false)
                .addAction(R.drawable.ic_prev, getString(R.string.previous), serviceIntent(ACTION_PREVIOUS))
                .addAction(paused ? R.drawable.ic_play : R.drawable.ic_pause, getString(paused ? R.string.play : R.string.pause),
                        serviceIntent(paused ? ACTION_PLAY : ACTION_PAUSE))
                .addAction(R.drawable.ic_next, getString(R.string.next), serviceIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), serviceIntent(ACTION_STOP));
        // The owning screen; sections that set no owner name their list after their class (its id).
        String owner = playlist == null ? null : playlist.ownerClassName != null ? playlist.ownerClassName : playlist.id;
        if (owner != null) {
            Intent open = new Intent().setClassName(this, owner)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | immutable()));
        }
        Notification notification = builder.build();
        if (paused) {
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, notification);
        } else {
            startForeground(R.id.audio_playback_notification, notification);
        }
    }

    private PendingIntent serviceIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), immutable());
    }

    private static int immutable() {
        return Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Takes the list as it is, the same object the section holds; playback goes on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a track is loaded, playing or paused.
     */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True when the loaded track comes from the network, not from an asset, a file or the cache.
     */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /**
     * Milliseconds, -1 when no track is loaded.
     */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, -1 when no track is loaded.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            send(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", ms));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }
}
