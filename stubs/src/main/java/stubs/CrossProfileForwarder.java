/*
 * Stand-in for the system's cross-profile intent forwarding (IntentForwarderActivity): the
 * forwarder activities answer the filters that the profile owner published, and
 * deliverPending() hands each intent started at a forwarder to its target on the other side.
 * Robolectric runs one process, so "the other side" is this same app.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class CrossProfileForwarder {
    private static final String FORWARDER = "com.android.internal.app.IntentForwarderActivity";
    public static final ComponentName TO_MANAGED = new ComponentName("android",
            "com.android.internal.app.ForwardIntentToManagedProfile");
    public static final ComponentName TO_PARENT = new ComponentName("android",
            "com.android.internal.app.ForwardIntentToParent");

    private static final Set<Intent> sDelivered =
            Collections.newSetFromMap(new IdentityHashMap<>());

    static void publish(List<IntentFilter> toManaged, List<IntentFilter> toParent) {
        publish(TO_MANAGED, toManaged);
        publish(TO_PARENT, toParent);
    }

    private static void publish(ComponentName forwarder, List<IntentFilter> filters) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ActivityInfo info = pm.addActivityIfNotPresent(forwarder);
        info.targetActivity = FORWARDER;
        info.exported = true;
        pm.clearIntentFilterForActivity(forwarder);
        for (IntentFilter filter : filters) {
            IntentFilter copy = new IntentFilter(filter);
            if (!copy.hasCategory(Intent.CATEGORY_DEFAULT)) {
                copy.addCategory(Intent.CATEGORY_DEFAULT);
            }
            pm.addIntentFilterForActivity(forwarder, copy);
        }
    }

    /**
     * Delivers every intent that was started at a forwarder and not yet delivered: an activity of
     * this app is created and resumed with it, an intent for another app is only recorded. Runs
     * on the main thread; returns the delivered intents, each with its resolved component (none
     * when no activity here takes it).
     */
    public static List<Intent> deliverPending() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> delivered = new ArrayList<>();
        for (Intent started : startedIntents()) {
            ComponentName component = started.getComponent();
            if (component == null || !(TO_MANAGED.equals(component) || TO_PARENT.equals(component))
                    || !sDelivered.add(started)) {
                continue;
            }
            Intent intent = new Intent(started).setComponent(null);
            ComponentName target = resolveTarget(app, intent);
            intent.setComponent(target);
            delivered.add(intent);
            if (target != null && target.getPackageName().equals(app.getPackageName())) {
                try {
                    Class<? extends Activity> cls = Class.forName(target.getClassName())
                            .asSubclass(Activity.class);
                    Robolectric.buildActivity(cls, intent).setup();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return delivered;
    }

    private static ComponentName resolveTarget(Application app, Intent intent) {
        List<ResolveInfo> infos = app.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : infos) {
            if (!info.isCrossProfileIntentForwarderActivity()) {
                return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        return null;
    }

    private static List<Intent> startedIntents() {
        ShadowInstrumentation instrumentation = shadowOf(ShadowInstrumentation.getInstrumentation());
        List<Intent> started = ReflectionHelpers.getField(instrumentation, "startedActivities");
        synchronized (started) {
            return new ArrayList<>(started);
        }
    }
}
