package de.dordatia.homecharger.ui;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An activity whose screens lock a list on the wallbox while they show it. One lock is held at a
 * time, under the name of the screen that took it; while it is held its keep-alive task runs
 * every 2 s. Leaving the activity while a lock is held dismisses the activity
 * (onActivityDismissed).
 */
public class LockActivity extends BaseHomeChargerActivity {

    private static final long KEEP_ALIVE_INTERVAL_MS = 2000L;

    private String lockName;
    private Timer keepAliveTimer;
    private boolean lockHeldWhenPaused = false;

    /**
     * Takes the lock for the named screen; a lock held before is given up, and its keep-alive
     * stops.
     */
    public synchronized void acquireLock(String name, TimerTask keepAliveTask) {
        cancelKeepAlive();
        lockName = name;
        keepAliveTimer = new Timer();
        keepAliveTimer.scheduleAtFixedRate(keepAliveTask, 0, KEEP_ALIVE_INTERVAL_MS);
    }

    /**
     * Gives up the lock, if the named screen holds it.
     */
    public synchronized void releaseLock(String name) {
        if (lockName != null && lockName.equals(name)) {
            cancelKeepAlive();
            lockName = null;
        }
    }

    /**
     * The name of the screen that holds the lock, null if none does.
     */
    public synchronized String getLockName() {
        return lockName;
    }

    /**
     * Called when the activity was left while a lock was held.
     */
    public void onActivityDismissed() {
    }

    @Override
    protected void onPause() {
        // The screens give their lock up when they stop, which comes before onStop here.
        lockHeldWhenPaused = getLockName() != null;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (lockHeldWhenPaused) {
            lockHeldWhenPaused = false;
            releaseLock(getLockName());
            onActivityDismissed();
        }
    }

    @Override
    protected void onDestroy() {
        releaseLock(getLockName());
        super.onDestroy();
    }

    private void cancelKeepAlive() {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
    }
}
