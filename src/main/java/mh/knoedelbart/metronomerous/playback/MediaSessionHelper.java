/*
 * Wraps a single media session, created on first use, and builds the media-style notification that
 * mirrors the metronome's state. Play and Stop send transport commands through the session's own
 * controller, so they reach whatever callback setCallbacks installed. setMediaSessionStatePlaying
 * activates the session, publishes a playing state with its allowed actions and schedules a
 * notification refresh; setMediaSessionStateStopped only publishes the state. Refreshes run on a
 * short-lived background thread that reads the latest requested values under this object's lock.
 * The button row is either previous, play/stop, next or tempo down, play/stop, tempo up, and the
 * published session state advertises the matching actions.
 */
package mh.knoedelbart.metronomerous.playback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import mh.knoedelbart.metronomerous.NotificationActivity;
import mh.knoedelbart.metronomerous.R;

public class MediaSessionHelper {
    /**
     * Used both when creating the channel and in every builder, so posted notifications land in
     * that channel.
     */
    private final String NOTIFICATION_CHANNEL_ID = "1232";

    /**
     * Start and Stop name what the middle button will do next: Start is offered while stopped,
     * Stop while playing.
     */
    public enum NotificationActions {
        Start,
        Stop,
        DecrTempo,
        IncrTempo,
        SkipToPrevious,
        SkipToNext
    }

    private Context context;
    private MediaSessionCompat mediaSession;
    /**
     * Non-null while a delayed refresh is pending; the thread clears it itself once it has posted.
     */
    private Thread updateNotificationThread;

    /**
     * Newest values requested by updateNotification, written and read under this object's lock so
     * the delayed post uses the latest pair.
     */
    private boolean nextValueIsPlaying = false;
    private boolean nextValueNeedsPrevNextActions = false;

    public MediaSessionHelper(Context context) {
        Log.v("asdf", "MediaSessionHelper ctor");
        this.context = context;
    }

    public void onDestroy() {
        Log.v("asdf", "MediaSessionHelper onDestroy");
        if (mediaSession != null)
            mediaSession.release();
    }

    public void setCallbacks(MediaSessionCompat.Callback callbacks) {
        Log.v("asdf", "MediaSessionHelper setCallbacks");
        // Creates the session if needed; the callbacks then receive commands from Play, Stop and
        // the notification's media buttons alike.
        getMediaSession().setCallback(callbacks);
    }

    public void Play() {
        Log.v("asdf", "MediaSessionHelper Play");
        // Going through the controller makes a local play request take the same callback path as
        // an external media button.
        getMediaSession().getController().getTransportControls().play();
    }

    public void Stop() {
        Log.v("asdf", "MediaSessionHelper Stop");
        // The session cannot be created without a context, so the command is skipped when none was
        // given.
        if (context != null)
            getMediaSession().getController().getTransportControls().stop();
    }

    public Notification createInitialNotification(boolean isPlaying, boolean needsPrevNextActions) {
        Log.v("asdf", "MediaSessionHelper createInitialNotification");
        // Notification channels exist only from API 26; low importance shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel metronomeChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "METRONOMEROUS", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(metronomeChannel);
        }

        // The middle button offers the opposite of the current state, e.g. isPlaying true gives a
        // Stop button.
        NotificationActions nextNotificationAction = isPlaying ? NotificationActions.Stop : NotificationActions.Start;
        NotificationCompat.Builder notificationBuilder = createNotificationBuilder();
        setNotificationActions(notificationBuilder, nextNotificationAction, needsPrevNextActions);

        // Returned rather than posted here; later refreshes are posted by updateNotification under
        // id 1.
        return notificationBuilder.build();
    }

    public void setMediaSessionStatePlaying(boolean needsPrevNextButtons) {
        // The session is made active before its state is published so it can receive media button
        // events.
        getMediaSession().setActive(true);
        setMediaSessionPlaybackState(PlaybackStateCompat.STATE_PLAYING, needsPrevNextButtons);
        updateNotification(true, needsPrevNextButtons);
    }

    /**
     * Unlike the playing variant, this neither changes the session's active flag nor refreshes the
     * notification.
     */
    public void setMediaSessionStateStopped(boolean needsPrevNextButtons) {
        setMediaSessionPlaybackState(PlaybackStateCompat.STATE_STOPPED, needsPrevNextButtons);
    }

    public void setMediaSessionMetadata(String metronomeName) {
        // The title is fixed and the metronome name goes into the artist field; the duration is
        // set to -1 instead of a length.
        getMediaSession().setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Metronomerous")
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, metronomeName)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1)
                .build());
    }

    /**
     * The values are stored before checking for a running thread. A thread already sleeping then
     * posts the newest values, and this call adds no second post. A thread already posting holds
     * the lock until it has ended, so this call then starts a new one.
     */
    public synchronized void updateNotification(boolean isPlaying, boolean needsPrevNextActions) {
        Log.v("asdf", "MediaSessionHelper updateNotification");
        nextValueIsPlaying = isPlaying;
        nextValueNeedsPrevNextActions = needsPrevNextActions;

        if (updateNotificationThread != null && updateNotificationThread.isAlive()) {
            return;
        } else {
            // delay briefly so that rapid successive updates collapse into one notification
            updateNotificationThread = new Thread(() -> {
                try {
                    // Waiting 60 ms lets calls made meanwhile overwrite the stored values; an
                    // interrupt only shortens the wait and the post still happens.
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                }

                // Taken after the sleep, so a concurrent updateNotification either finishes
                // storing its values first or waits until this post has cleared the field.
                synchronized (MediaSessionHelper.this) {
                    try {
                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (mNotificationManager != null) {
                            NotificationCompat.Builder notificationBuilder = createNotificationBuilder();

                            NotificationActions nextNotificationAction = nextValueIsPlaying ? NotificationActions.Stop : NotificationActions.Start;
                            setNotificationActions(notificationBuilder, nextNotificationAction, nextValueNeedsPrevNextActions);

                            // The fixed id 1 makes each refresh replace the previous notification
                            // instead of adding one.
                            mNotificationManager.notify(1, notificationBuilder.build());
                        }
                    } finally {
                        // Cleared in finally so the next call starts a new thread even if building
                        // or posting throws.
                        updateNotificationThread = null;
                    }
                }
            });
            // Started while the caller still holds the lock; after sleeping, the thread blocks
            // until that call returns.
            updateNotificationThread.start();
        }
    }


    private MediaSessionCompat getMediaSession() {
        if (mediaSession == null)
            mediaSession = new MediaSessionCompat(context, "metronomerousmediasession");
        return mediaSession;
    }

    private NotificationCompat.Builder createNotificationBuilder() {
        // Reorder-to-front brings an existing instance of the activity forward instead of stacking
        // another.
        Intent notificationIntent = new Intent(context, NotificationActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.applogo))
                .setSmallIcon(R.drawable.applogo)
                .setContentTitle("Metronomerous")
                .setContentText("initialized")
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    }

    /**
     * Exactly three actions are always added, which index 0 to 2 of the compact view below relies
     * on.
     */
    private void setNotificationActions(NotificationCompat.Builder notificationBuilder, NotificationActions nextPlayStopAction, boolean needsPrevNextActions) {
        Log.v("asdf", "MediaSessionHelper setNotificationActions");

        NotificationActions actions[];
        if (needsPrevNextActions)
            actions = new NotificationActions[]{NotificationActions.SkipToPrevious, nextPlayStopAction,
                    NotificationActions.SkipToNext};
        else
            actions = new NotificationActions[]{NotificationActions.DecrTempo, nextPlayStopAction,
                    NotificationActions.IncrTempo};

        // Clearing keeps a reused builder from accumulating duplicate buttons.
        notificationBuilder.clearActions();
        for (NotificationActions action : actions) {
            switch (action) {
                case Start:
                    // While stopped the notification may be swiped away; the Stop case marks it
                    // ongoing during playback.
                    notificationBuilder.setOngoing(false);
                    NotificationCompat.Action notificationAction = new NotificationCompat.Action(R.drawable.pause, "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY));
                    notificationBuilder.addAction(notificationAction);
                    break;
                case Stop:
                    notificationBuilder.setOngoing(true);
                    notificationAction = new NotificationCompat.Action(R.drawable.play_light, "Stop", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP));
                    notificationBuilder.addAction(notificationAction);
                    break;
                case DecrTempo:
                    // Tempo buttons target a service by action string rather than the session;
                    // both use request code 0, but their different actions keep the two
                    // PendingIntents distinct.
                    Intent mIntent = new Intent("mh.knoedelbart.metronomerous.CUSTOM_ACTION_DECR_TEMPO");
                    PendingIntent mPendingIntent = PendingIntent.getService(context, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);
                    notificationBuilder.addAction(R.drawable.bpmdecr_light, "Decrease Tempo", mPendingIntent);
                    break;
                case IncrTempo:
                    mIntent = new Intent("mh.knoedelbart.metronomerous.CUSTOM_ACTION_INCR_TEMPO");
                    mPendingIntent = PendingIntent.getService(context, 0, mIntent, PendingIntent.FLAG_IMMUTABLE);
                    notificationBuilder.addAction(R.drawable.bpmincr_light, "Increase Tempo", mPendingIntent);
                    break;

                case SkipToPrevious:
                    // Skip buttons are delivered as media button events to the session callback,
                    // like play and stop.
                    NotificationCompat.Action notificationSkipToAction = new NotificationCompat.Action(R.drawable.beatlist_backward, "Skip To Previous", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
                    notificationBuilder.addAction(notificationSkipToAction);
                    break;

                case SkipToNext:
                    NotificationCompat.Action notificationSkipNextAction = new NotificationCompat.Action(R.drawable.beatlist_forward, "Skip To Next", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
                    notificationBuilder.addAction(notificationSkipNextAction);
                    break;
            }
        }

        // The token links the notification to the session for system media controls, and all three
        // buttons stay visible when collapsed.
        androidx.media.app.NotificationCompat.MediaStyle ms = new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(getMediaSession().getSessionToken())
                .setShowActionsInCompactView(0, 1, 2);
        notificationBuilder.setStyle(ms);
    }

    private void setMediaSessionPlaybackState(int state, boolean needsPrevNextActions) {
        PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();
        // Position 0 and speed 1.0 are fixed; the state carries no track progress.
        playbackstateBuilder.setState(state, 0L, 1.0f);

        // With prev/next, skipping is advertised as standard actions; otherwise tempo changes
        // become custom actions using the same action strings as the notification's tempo intents.
        if (needsPrevNextActions)
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        else {
            PlaybackStateCompat.CustomAction ca = new PlaybackStateCompat.CustomAction.Builder("mh.knoedelbart.metronomerous.CUSTOM_ACTION_DECR_TEMPO", "Decrease Tempo", R.drawable.bpmdecr_light).build();
            playbackstateBuilder.addCustomAction(ca);
            ca = new PlaybackStateCompat.CustomAction.Builder("mh.knoedelbart.metronomerous.CUSTOM_ACTION_INCR_TEMPO", "Increase Tempo", R.drawable.bpmincr_light).build();
            playbackstateBuilder.addCustomAction(ca);

            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY);
        }

        getMediaSession().setPlaybackState(playbackstateBuilder.build());
    }
}
