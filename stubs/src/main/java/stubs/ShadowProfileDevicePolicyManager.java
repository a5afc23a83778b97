/*
 * Stand-in for the device policy service's cross-profile part, which Robolectric's
 * ShadowDevicePolicyManager lacks: cross-profile intent filters (published on the system's
 * forwarder activities, see CrossProfileForwarder), the caller-id and contact-search switches,
 * the system apps that provisioning disallows, and the profile owner naming and enabling its
 * profile (the calling user's UserInfo, as UserManager.getProfiles then shows it).
 */
package stubs;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.UserManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowUserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Implements(DevicePolicyManager.class)
public class ShadowProfileDevicePolicyManager extends ShadowDevicePolicyManager {
    private final List<IntentFilter> mToManaged = new ArrayList<>();
    private final List<IntentFilter> mToParent = new ArrayList<>();
    private boolean mCallerIdDisabled;
    private boolean mContactsSearchDisabled;
    private Set<String> mDisallowedSystemApps = new HashSet<>();

    @Implementation
    protected void addCrossProfileIntentFilter(ComponentName admin, IntentFilter filter, int flags) {
        if ((flags & DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED) != 0) {
            mToManaged.add(filter);
        }
        if ((flags & DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT) != 0) {
            mToParent.add(filter);
        }
        CrossProfileForwarder.publish(mToManaged, mToParent);
    }

    @Implementation
    protected void clearCrossProfileIntentFilters(ComponentName admin) {
        mToManaged.clear();
        mToParent.clear();
        CrossProfileForwarder.publish(mToManaged, mToParent);
    }

    @Implementation
    protected void setCrossProfileCallerIdDisabled(ComponentName admin, boolean disabled) {
        mCallerIdDisabled = disabled;
    }

    @Implementation
    protected boolean getCrossProfileCallerIdDisabled(ComponentName admin) {
        return mCallerIdDisabled;
    }

    @Implementation
    protected void setCrossProfileContactsSearchDisabled(ComponentName admin, boolean disabled) {
        mContactsSearchDisabled = disabled;
    }

    @Implementation
    protected boolean getCrossProfileContactsSearchDisabled(ComponentName admin) {
        return mContactsSearchDisabled;
    }

    @Implementation
    protected Set<String> getDisallowedSystemApps(ComponentName admin, int userId,
            String provisioningAction) {
        return new HashSet<>(mDisallowedSystemApps);
    }

    @Implementation
    protected void setProfileName(ComponentName admin, String profileName) {
        userManager().getUserInfo(Binder.getCallingUserHandle().getIdentifier()).name = profileName;
    }

    @Implementation
    protected void setProfileEnabled(ComponentName admin) {
        ShadowUserManager shadow = Shadow.extract(userManager());
        shadow.setIsUserEnabled(Binder.getCallingUserHandle().getIdentifier(), true);
    }

    private static UserManager userManager() {
        return RuntimeEnvironment.getApplication().getSystemService(UserManager.class);
    }

    /** The system apps that provisioning a profile leaves out, as the device's config gives them. */
    public void setDisallowedSystemApps(Set<String> packages) {
        mDisallowedSystemApps = new HashSet<>(packages);
    }

    /** The filters an admin published, toward the managed profile or toward the parent. */
    public List<IntentFilter> getCrossProfileIntentFilters(boolean towardManaged) {
        return new ArrayList<>(towardManaged ? mToManaged : mToParent);
    }
}
