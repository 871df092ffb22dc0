package xcrash;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import xcrash.report.ActivityStateRecorder;

/**
 * Records create, start, resume, pause and stop by activity class name. Save-state and destroy
 * events are never recorded. The constructor argument is not stored.
 */
class SYMonitorCrash$LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    SYMonitorCrash$LifecycleCallbacks(xcrash.SYMonitorCrash sYMonitorCrash) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        ActivityStateRecorder.getInstance().record("create", activity.getComponentName().getClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ActivityStateRecorder.getInstance().record("start", activity.getComponentName().getClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityStateRecorder.getInstance().record("resume", activity.getComponentName().getClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityStateRecorder.getInstance().record("pause", activity.getComponentName().getClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ActivityStateRecorder.getInstance().record("stop", activity.getComponentName().getClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
