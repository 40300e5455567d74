/*
 * Keeps a first-in first-out queue of resource ids and at most one queued MediaPlayer at a time.
 * play() starts a sound only when none is current, and each completion releases its player and
 * starts the next. Alerts use a separate player, so an alert can sound over the queue, and a new
 * alert releases the previous one.
 */
package support.app.common.core.util;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Plays raw sounds: play() queues them one after another (the digits of a number),
 * playAlert() plays one at once.
 */
public class SoundPlayer {

    private final Context mContext;
    private final Queue<Integer> mQueue = new LinkedList<>();
    private MediaPlayer mCurrent;
    private MediaPlayer mAlert;

    public SoundPlayer(Context context) {
        mContext = context;
    }

    /**
     * Example: play(a) followed by play(b) starts a at once, and b starts when a completes.
     */
    public void play(int resId) {
        mQueue.add(resId);
        if (mCurrent == null) {
            playNext();
        }
    }

    public void playAlert(int resId) {
        if (mAlert != null) {
            mAlert.release();
        }
        mAlert = MediaPlayer.create(mContext, resId);
        if (mAlert != null) {
            mAlert.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    mAlert = null;
                }
            });
            mAlert.start();
        }
    }

    /**
     * mCurrent stays set after a pause, so later play() calls only add to the queue until
     * release() clears it.
     */
    public void pause() {
        if (mCurrent != null && mCurrent.isPlaying()) {
            mCurrent.pause();
        }
        if (mAlert != null && mAlert.isPlaying()) {
            mAlert.pause();
        }
    }

    /**
     * Empties the queue and frees both players. The object stays usable, because play() creates
     * new players.
     */
    public void release() {
        mQueue.clear();
        if (mCurrent != null) {
            mCurrent.release();
            mCurrent = null;
        }
        if (mAlert != null) {
            mAlert.release();
            mAlert = null;
        }
    }

    private void playNext() {
        // MediaPlayer.create returns null for a resource it cannot open. Such ids are skipped
        // until one opens or the queue runs out.
        while (mCurrent == null && !mQueue.isEmpty()) {
            mCurrent = MediaPlayer.create(mContext, mQueue.poll());
        }
        if (mCurrent != null) {
            mCurrent.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    mCurrent = null;
                    // Chaining from the completion callback is how the queue plays its items one
                    // after another without overlapping.
                    playNext();
                }
            });
            mCurrent.start();
        }
    }
}
