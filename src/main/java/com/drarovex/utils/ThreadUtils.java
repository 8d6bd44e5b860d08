package com.drarovex.utils;

import android.os.Handler;
import android.os.HandlerThread;

public class ThreadUtils {

    private static Handler glHandler;

    /**
     * Posts the runnable to the GL thread, which is started on first use.
     */
    public static synchronized void runOnGlThread(Runnable runnable) {
        // The class lock makes concurrent first calls start only one thread. Nothing shown ever
        // quits that thread.
        if (glHandler == null) {
            HandlerThread glThread = new HandlerThread("GLThread");
            glThread.start();
            glHandler = new Handler(glThread.getLooper());
        }
        glHandler.post(runnable);
    }
}
