package com.dalroto;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide inactivity timer: timeup starts true, so the first locked screen of a new process
 * asks for the password, and turns true again once the scheduled delay passes with no restart.
 */
public class LockScreenTask {

    public static boolean isDebug = false;
    public static boolean timeup = true;
    public static Timer touchtimer = null;

    /**
     * 300000 ms = 5 minutes. TIMEOUT_TEST is 60000 ms = 1 minute and is used when isDebug is set.
     */
    public static long TIMEOUT_MILL = 300000;

    public static long TIMEOUT_TEST = 60000;

    public static void reset_start_Dynamic_Timer() {
        // A cancelled Timer cannot be reused for scheduling, so a new one is always created.
        if (touchtimer != null) {
            touchtimer.cancel();
            touchtimer = new Timer();
        } else {
            touchtimer = new Timer();
        }
        if (isDebug) {
            touchtimer.schedule(new LockscreenDynamicTimer(), LockScreenTask.TIMEOUT_TEST);

        } else {

            touchtimer.schedule(new LockscreenDynamicTimer(), LockScreenTask.TIMEOUT_MILL);
        }
    }

    /**
     * 停止计时器，取消tmertask
     */
    public static void stop_Dynamic_Timer() {

        if (touchtimer != null) {
            touchtimer.cancel();
        }
        // Resetting timeup here keeps the lock from showing after the timer has been stopped.
        timeup = false;
    }


    public static class LockscreenDynamicTimer extends TimerTask {

        @Override
        public void run() {

            Log.v("timer", "Time up");
            // Runs on the Timer thread, and timeup is not volatile.
            timeup = true;

        }

    }
}
