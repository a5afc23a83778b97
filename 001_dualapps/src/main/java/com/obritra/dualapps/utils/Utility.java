package com.obritra.dualapps.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.UserInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.MediaStore;

import com.obritra.dualapps.main.ActionsProfileActivity;
import com.obritra.dualapps.main.FWBrowserActivity;
import com.obritra.dualapps.modules.contacts.activities.ActionsContactsProfileActivity;
import com.obritra.dualapps.modules.contacts.activities.FWActionAddContactActivity;
import com.obritra.dualapps.receivers.DualAppsDeviceAdminReceiver;

import java.io.FileDescriptor;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the screens and services: profile policies, cross-profile forwarding, and
 * bitmap and file utilities.
 */
public class Utility {
    private static final String TAG = "Utility";
    public static final String DUAL_APPS_PROFILE_NAME = "DUAL_APPS";

    /**
     * Points the intent at the system's cross-profile forwarder, so that starting it reaches the
     * matching activity on the other side of the profile group.
     *
     * @throws IllegalStateException when no forwarder answers the intent
     */
    public static void transferIntentToProfile(Context context, Intent intent) {
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : infos) {
            if (info.isCrossProfileIntentForwarderActivity()) {
                intent.setComponent(new ComponentName(
                        info.activityInfo.packageName, info.activityInfo.name));
                return;
            }
        }
        throw new IllegalStateException("No cross-profile forwarder for " + intent.getAction());
    }

    /**
     * The enabled or not managed profile named "DUAL_APPS" in this user's profile group, or null.
     */
    public static UserHandle getDualAppUser(Context context) {
        UserManager userManager = context.getSystemService(UserManager.class);
        List<UserInfo> profiles = userManager.getProfiles(UserHandle.USER_SYSTEM);
        if (profiles != null) {
            for (UserInfo info : profiles) {
                if (info.isManagedProfile() && DUAL_APPS_PROFILE_NAME.equals(info.name)) {
                    return info.getUserHandle();
                }
            }
        }
        return null;
    }

    /**
     * As the profile owner, replaces this app's cross-profile intent filters with the full set
     * and enables the profile-side forwarders. Does nothing elsewhere.
     */
    public static void enforceWorkProfilePolicies(Context context) {
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        if (!dpm.isProfileOwnerApp(context.getPackageName())) {
            return;
        }
        ComponentName admin = new ComponentName(context, DualAppsDeviceAdminReceiver.class);
        dpm.clearCrossProfileIntentFilters(admin);
        enforceCrossCameraCaptureImage(dpm, admin);
        enforceCrossLauncher(dpm, admin);
        enforceDisableCrossContactSearchAndCallerId(dpm, admin);
        enforceCrossActionPickFile(dpm, admin);
        enforceCrossBrowser(dpm, admin);
        enforceCrossEnsureAction(dpm, admin);
        enforceCrossAddContact(dpm, admin);
        enforceContactPicker(dpm, admin);
        enforceCrossStartFiles(dpm, admin);
        setBrowsersState(context, true);
        setContactFeatureState(context, true);
    }

    /** As the profile owner, keeps apps from unknown sources out of the profile. */
    public static void enforceUserRestrictions(Context context) {
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        if (dpm.isProfileOwnerApp(context.getPackageName())) {
            dpm.addUserRestriction(new ComponentName(context, DualAppsDeviceAdminReceiver.class),
                    UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
        }
    }

    public static void enforceDebuggingUserRestriction(DevicePolicyManager dpm, ComponentName admin) {
        dpm.addUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES);
    }

    /** Image picks (the camera proxy) made in the profile go to the main user. */
    public static void enforceCrossCameraCaptureImage(DevicePolicyManager dpm, ComponentName admin) {
        IntentFilter filter = filter(Intent.ACTION_PICK);
        addType(filter, "image/*");
        dpm.addCrossProfileIntentFilter(admin, filter, DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
    }

    /** Home in the profile reaches the main user's launcher. */
    public static void enforceCrossLauncher(DevicePolicyManager dpm, ComponentName admin) {
        IntentFilter filter = filter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        dpm.addCrossProfileIntentFilter(admin, filter, DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
    }

    public static void enforceDisableCrossContactSearchAndCallerId(DevicePolicyManager dpm,
                                                                   ComponentName admin) {
        dpm.setCrossProfileCallerIdDisabled(admin, true);
        dpm.setCrossProfileContactsSearchDisabled(admin, true);
    }

    /** File picks made in the profile open the main user's picker. */
    public static void enforceCrossActionPickFile(DevicePolicyManager dpm, ComponentName admin) {
        IntentFilter filter = filter(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        addType(filter, "*/*");
        dpm.addCrossProfileIntentFilter(admin, filter, DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
    }

    /** Links forwarded by FWBrowserActivity reach MainBrowserActivity in the main user. */
    public static void enforceCrossBrowser(DevicePolicyManager dpm, ComponentName admin) {
        IntentFilter filter = filter(FWBrowserActivity.ACTION_TRANSFER_BROWSER);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        dpm.addCrossProfileIntentFilter(admin, filter, DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
    }

    /** The main user may check that the profile answers. */
    public static void enforceCrossEnsureAction(DevicePolicyManager dpm, ComponentName admin) {
        dpm.addCrossProfileIntentFilter(admin,
                filter(ActionsProfileActivity.ENSURE_PROFILE_CAN_CONNECT),
                DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
    }

    /** Contacts added in the profile go to the main user's contacts app. */
    public static void enforceCrossAddContact(DevicePolicyManager dpm, ComponentName admin) {
        IntentFilter filter = filter("com.obritra.dualapps.TRANSFER_ADD_CONTACT");
        addType(filter, "vnd.android.cursor.dir/contact");
        dpm.addCrossProfileIntentFilter(admin, filter, DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
    }

    /** The main user's contact screens may reach the profile's contacts service. */
    public static void enforceContactPicker(DevicePolicyManager dpm, ComponentName admin) {
        dpm.addCrossProfileIntentFilter(admin,
                filter(ActionsContactsProfileActivity.START_CONTACT_DUALAPPS_PROFILE),
                DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
    }

    /** The main user may reach the profile's storage service. */
    public static void enforceCrossStartFiles(DevicePolicyManager dpm, ComponentName admin) {
        dpm.addCrossProfileIntentFilter(admin, filter(ActionsProfileActivity.START_FILE_DUALAPPS,
                ActionsProfileActivity.START_FILE_DUALAPPS_2),
                DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
    }

    /** Enables or disables this app's link forwarder. */
    public static void setBrowsersState(Context context, boolean enabled) {
        setComponentState(context, FWBrowserActivity.class, enabled);
    }

    /** Enables or disables this app's add-contact forwarder. */
    public static void setContactFeatureState(Context context, boolean enabled) {
        setComponentState(context, FWActionAddContactActivity.class, enabled);
    }

    private static void setComponentState(Context context, Class<?> cls, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, cls),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static void addType(IntentFilter filter, String type) {
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(type, e);
        }
    }

    /** Decodes the image scaled down by a power of two until it fits within the given size. */
    public static Bitmap decodeSampledBitmap(FileDescriptor fd, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sample = 1;
        while (options.outWidth / sample > reqWidth || options.outHeight / sample > reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The lower-case extension of the file name, without the dot; "" when there is none. */
    public static String getFileExtension(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The MediaStore id of the image at this path, or -1 when it is not indexed. */
    public static int getMediaStoreId(Context context, String path) {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
        if (cursor == null) {
            return -1;
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }
}
