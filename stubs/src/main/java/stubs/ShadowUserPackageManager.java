// Stands in for the system's per-user package state: installing an existing package for another
// user, removing a package for one user (done later, as the system does), and per-user lookups.
// Robolectric's package manager knows one user only; here user 0 holds every package installed
// on the device through ShadowPackageManager, and each other user holds the packages installed
// into it.
package stubs;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowUserPackageManager extends ShadowApplicationPackageManager {
    private static final Map<Integer, Set<String>> sUserPackages = new HashMap<>();
    private static Object sOwner;

    /** Packages installed for a user other than 0 (a fresh set for each test application). */
    private static synchronized Set<String> of(int userId) {
        if (sOwner != RuntimeEnvironment.getApplication()) {
            sOwner = RuntimeEnvironment.getApplication();
            sUserPackages.clear();
        }
        return sUserPackages.computeIfAbsent(userId, k -> new HashSet<>());
    }

    private boolean isInstalled(String packageName, int userId) {
        return getInternalMutablePackageInfo(packageName) != null
                && (userId == 0 || of(userId).contains(packageName));
    }

    @Implementation
    protected int installExistingPackageAsUser(String packageName, int userId)
            throws NameNotFoundException {
        if (getInternalMutablePackageInfo(packageName) == null) {
            throw new NameNotFoundException(packageName);
        }
        if (userId != 0) {
            of(userId).add(packageName);
        }
        return PackageManager.INSTALL_SUCCEEDED;
    }

    /** Completes later, as the system does: posted to the main looper, then tells observer. */
    @Implementation
    protected void deletePackageAsUser(String packageName, IPackageDeleteObserver observer,
            int flags, int userId) {
        new Handler(Looper.getMainLooper()).post(() -> delete(packageName, observer, userId));
    }

    private void delete(String packageName, IPackageDeleteObserver observer, int userId) {
        boolean deleted = isInstalled(packageName, userId);
        if (deleted) {
            if (userId == 0) {
                removePackage(packageName);
            } else {
                of(userId).remove(packageName);
            }
        }
        if (observer != null) {
            try {
                observer.packageDeleted(packageName, deleted ? PackageManager.DELETE_SUCCEEDED
                        : PackageManager.DELETE_FAILED_INTERNAL_ERROR);
            } catch (RemoteException ignored) {
            }
        }
    }

    @Implementation
    protected List<PackageInfo> getInstalledPackagesAsUser(int flags, int userId) {
        List<PackageInfo> result = new ArrayList<>();
        for (PackageInfo info : getInstalledPackages(flags)) {
            if (isInstalled(info.packageName, userId)) {
                result.add(info);
            }
        }
        return result;
    }

    @Implementation
    protected ApplicationInfo getApplicationInfoAsUser(String packageName, int flags, int userId)
            throws NameNotFoundException {
        if (!isInstalled(packageName, userId)) {
            throw new NameNotFoundException(packageName + " for user " + userId);
        }
        return getApplicationInfo(packageName, flags);
    }

    @Implementation
    protected List<ResolveInfo> queryIntentActivitiesAsUser(Intent intent, int flags, int userId) {
        List<ResolveInfo> result = new ArrayList<>();
        for (ResolveInfo info : queryIntentActivities(intent, flags)) {
            if (isInstalled(info.activityInfo.packageName, userId)) {
                result.add(info);
            }
        }
        return result;
    }

    @Implementation
    protected boolean isPackageAvailable(String packageName) {
        return isInstalled(packageName, android.os.UserHandle.myUserId());
    }
}
