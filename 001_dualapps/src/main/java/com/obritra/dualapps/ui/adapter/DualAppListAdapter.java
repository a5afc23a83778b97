/*
 * Displays the apps already present in the secondary profile, each row with a label, an icon and a
 * switch that starts checked. setData replaces the rows. getView inflates a row, takes the icon
 * from the view model's shared cache when present, and otherwise shows a placeholder while a
 * background thread loads the icon, posts it to the main thread and caches it. Turning a switch
 * off asks the host WelcomeActivity to uninstall that app. After onDestroy clears the context,
 * getView returns null and switch changes do nothing.
 */
package com.obritra.dualapps.ui.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.UserHandle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.obritra.dualapps.R;
import com.obritra.dualapps.main.WelcomeActivity;
import com.obritra.dualapps.main.WelcomeActivityViewModel;
import com.obritra.dualapps.services.ILoadIconCallback;
import com.obritra.dualapps.utils.ApplicationInfoWrapper;
import com.obritra.dualapps.utils.Log;
import com.obritra.dualapps.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter of secondary profile app list.
 */
public class DualAppListAdapter extends ArrayAdapter<ApplicationInfoWrapper> {
    private static final String TAG = "DualAppListAdapter";

    private Context mContext;
    private ArrayList<ApplicationInfoWrapper> mList = new ArrayList<>();
    private Drawable mDefaultIcon;
    private UserHandle mDualAppUser;
    /**
     * Icon loading threads post their results through this main-looper handler, because views can
     * only be changed on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private PackageManager mPackageManager;
    private WelcomeActivityViewModel mViewModel;

    public DualAppListAdapter(Context context, int resId, WelcomeActivityViewModel welcomeActivityViewModel) {
        super(context, resId);
        this.mContext = context;
        this.mPackageManager = mContext.getPackageManager();
        this.mDefaultIcon = mPackageManager.getDefaultActivityIcon();
        this.mViewModel = welcomeActivityViewModel;
    }

    public void setDualAppUser(UserHandle dualAppUser) {
        this.mDualAppUser = dualAppUser;
    }

    /**
     * A null list leaves the current rows untouched. Otherwise the contents are copied into mList,
     * so later changes to the caller's list do not reach the adapter.
     */
    public void setData(List<ApplicationInfoWrapper> list) {
        if (list == null) {
            return;
        }
        mList.clear();
        mList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup container) {
        // Becomes null after onDestroy.
        if (mContext == null) {
            return null;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // A new row is inflated on every call and convertView is ignored, so no switch listener or
        // icon from a recycled row carries over.
        View view = layoutInflater.inflate(R.layout.second_apps_list_item, container, false);
        ImageView appImageView = view.findViewById(R.id.app_icon);
        TextView appNameView = view.findViewById(R.id.app_name);
        Switch appSwitch = view.findViewById(R.id.app_switch);
        ApplicationInfoWrapper applicationInfoWrapper = mList.get(pos);
        appNameView.setText(applicationInfoWrapper.getLabel());
        setImageIcon(applicationInfoWrapper, appImageView, pos);
        // Every row in this list stands for an installed dual app, so the switch always starts
        // checked.
        appSwitch.setChecked(true);
        appSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only the change from on to off does anything; checking the switch again has no
                // effect here.
                if (!isChecked) {
                    if (mContext == null) {
                        return;
                    }
                    // Any host other than WelcomeActivity is silently ignored.
                    if (mContext instanceof WelcomeActivity) {
                        ((WelcomeActivity) mContext).uninstallSecondApp(applicationInfoWrapper);
                    }
                }
            }
        });
        return view;
    }

    private void setImageIcon(ApplicationInfoWrapper info, ImageView appImageView, int position) {
        // The cache lives in the view model, keyed by package name, so icons survive after this
        // adapter is recreated.
        if (mViewModel.getIconCache().containsKey(info.getPackageName())) {
            appImageView.setImageDrawable(mViewModel.getIconCache().get(info.getPackageName()));
        } else {
            // The placeholder stays until the loader thread's post runs. A failed or skipped load
            // leaves it in place for good.
            appImageView.setImageDrawable(mDefaultIcon);

            try {
                loadIcon(info, new LoadIconListener() {
                    @Override
                    public void callback(Drawable icon) {
                        mHandler.post(() -> appImageView.setImageDrawable(icon));
                        // Several loader threads can finish at the same time, so each put is made
                        // while holding the adapter class's lock.
                        synchronized (DualAppListAdapter.class) {
                            mViewModel.getIconCache().put(info.getPackageName(), icon);
                        }
                    }
                });
            } catch (Exception e) {
                Log.d(TAG, "setImageIcon: " + e.toString());
            }
        }
    }

    /**
     * Converts the icon to a Bitmap before handing it over, because this callback type carries a
     * Bitmap; a RemoteException from it is ignored.
     */
    private void loadIcon(ApplicationInfoWrapper infoWrapper, ILoadIconCallback callback) {
        new Thread(() -> {
            if (mPackageManager == null) {
                return;
            }
            Drawable drawable = infoWrapper.getInfo().loadIcon(mPackageManager);
            Bitmap bitmap = Utility.drawableToBitmap(drawable);
            try {
                callback.callback(bitmap);
            } catch (RemoteException e) {
                // Skip
            }
        }).start();
    }

    /**
     * Starts a new thread for every uncached row that is displayed. The callback then runs on that
     * worker thread, not on the UI thread.
     */
    private void loadIcon(ApplicationInfoWrapper infoWrapper, LoadIconListener callback) {
        new Thread(() -> {
            if (mPackageManager == null) {
                return;
            }
            // The ApplicationInfo is passed as both the item and the owning app.
            Drawable drawable = mPackageManager.loadItemIcon(infoWrapper.getInfo(),
                    infoWrapper.getInfo());
            callback.callback(drawable);
        }).start();
    }

    @Override
    public ApplicationInfoWrapper getItem(int position) {
        return mList.get(position);
    }

    /**
     * Returns the live backing list, not a copy; changes made through it are not followed by
     * notifyDataSetChanged.
     */
    public ArrayList<ApplicationInfoWrapper> getList() {
        return mList;
    }

    /**
     * Only the context is cleared, so loader threads that are already running still finish and
     * post their icons.
     */
    public void onDestroy() {
        mContext = null;
    }

    interface LoadIconListener {
        void callback(Drawable icon);
    }
}
