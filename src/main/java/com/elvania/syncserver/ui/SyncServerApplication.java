/*
 * Sets up app-wide logging: it plants a Timber tree tagged "syncserver" and replaces the default
 * uncaught-exception handler. The replacement logs the crash, saves logcat, then passes the
 * exception on to the handler that was previously installed.
 */
package com.elvania.syncserver.ui;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.CustomTimberDebugTree;

import timber.log.Timber;

public class SyncServerApplication extends MultiDexApplication {

    /**
     * Must be captured before the replacement is installed, because the lambda reads it at crash
     * time to delegate.
     */
    Thread.UncaughtExceptionHandler defaultExceptionHandler;
    
    @Override
    public void onCreate() {

        super.onCreate();

        // keep the default handler so uncaught exceptions are passed on to it after logging
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Timber.plant(new CustomTimberDebugTree("syncserver", this.getApplicationContext()));
        Thread.setDefaultUncaughtExceptionHandler(
                (thread, ex) -> {

                    Timber.e(ex," Uncaught Exception");

                    AndroidAppUtil.saveLogcat(this.getApplicationContext());
                    defaultExceptionHandler.uncaughtException(thread, ex);
                });

        Timber.i("SyncServer App started");
    }

    public Context getAppContext(){
        return getApplicationContext();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only logs the trim level; no memory is released here.
        Timber.i("onTrimMemory called with level %s",level);
    }
}
