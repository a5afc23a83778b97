/*
 * Holds two app lists as LiveData and an icon cache for the welcome screen, keeping them across
 * configuration changes. Updates use postValue, so they can be called from background threads, and
 * observers receive them later on the main thread. The has-methods read current values
 * synchronously, so a list posted but not yet dispatched is not counted.
 */
package com.obritra.dualapps.main;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.graphics.drawable.Drawable;

import com.obritra.dualapps.utils.ApplicationInfoWrapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WelcomeActivityViewModel extends ViewModel {
    private MutableLiveData<List<ApplicationInfoWrapper>> listSupportedApps = new MutableLiveData<>();
    private MutableLiveData<List<ApplicationInfoWrapper>> listInstalledApps = new MutableLiveData<>();
    /**
     * Wrapped as synchronized so the default cache can be shared across threads; setIconCache
     * replaces it with whatever map is passed, unwrapped.
     */
    private Map<String, Drawable> mIconCache = Collections.synchronizedMap(new HashMap<>());

    public MutableLiveData<List<ApplicationInfoWrapper>> getListSupportedApps() {
        return listSupportedApps;
    }

    public MutableLiveData<List<ApplicationInfoWrapper>> getListInstalledApps() {
        return listInstalledApps;
    }

    public void updateSupportedApps(List<ApplicationInfoWrapper> list) {
        listSupportedApps.postValue(list);
    }

    public void updateInstalledApps(List<ApplicationInfoWrapper> list) {
        listInstalledApps.postValue(list);
    }

    /**
     * True if either list is non-null and non-empty; for example, an empty supported list with one
     * installed app gives true.
     */
    public boolean hasApps() {
        List<ApplicationInfoWrapper> supported = listSupportedApps.getValue();
        List<ApplicationInfoWrapper> installed = listInstalledApps.getValue();
        return (supported != null && !supported.isEmpty()) || (installed != null && !installed.isEmpty());
    }

    /**
     * A list never posted (null) and an empty list both count as no supported apps.
     */
    public boolean hasSupportedApps() {
        List<ApplicationInfoWrapper> list = listSupportedApps.getValue();
        return (list != null && !list.isEmpty());
    }

    public Map<String, Drawable> getIconCache() {
        return mIconCache;
    }

    public void setIconCache(Map<String, Drawable> iconCache) {
        mIconCache = iconCache;
    }
}
