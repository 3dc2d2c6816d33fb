package com.cyteria.common.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.cyteria.common.DefaultData;

import java.lang.ref.WeakReference;

/**
 * The SDK's hold on the host application: its context, the activity in front (for the permission
 * checks of the BLE state machines) and its strings. init is called by AppSDK.initSDK.
 */
public final class BaseApplication {

    private static Context context;
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private static boolean callbacksRegistered = false;

    private BaseApplication() {
    }

    public static synchronized void init(Context ctx) {
        if (ctx == null) {
            return;
        }
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        DefaultData.init(context);
        if (ctx instanceof Activity) {
            currentActivity = new WeakReference<>((Activity) ctx);
        }
        if (!callbacksRegistered && context instanceof Application) {
            callbacksRegistered = true;
            ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    currentActivity = new WeakReference<>(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    currentActivity = new WeakReference<>(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (currentActivity.get() == activity) {
                        currentActivity = new WeakReference<>(null);
                    }
                }
            });
        }
    }

    /** null before init. */
    public static Context getContext() {
        return context;
    }

    /** The last created or resumed activity still alive, or null. */
    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /** The string with that id, or "" before init or when the id is not a string. */
    public static String getLocalString(int resId) {
        if (context == null) {
            return "";
        }
        try {
            return context.getString(resId);
        } catch (RuntimeException e) {
            return "";
        }
    }
}
