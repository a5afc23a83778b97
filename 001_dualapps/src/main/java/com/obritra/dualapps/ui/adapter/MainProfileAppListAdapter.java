/*
 * Displays apps from the main profile that can be set up as dual apps, each row with a label, an
 * icon and a switch. setData replaces the rows. getView inflates a row and takes the icon from a
 * per-adapter Bitmap cache; on a miss it shows a placeholder while a background thread loads and
 * converts the icon, posts it to the main thread and caches it. Turning a switch on asks the host
 * WelcomeActivity to install that app. onDestroy clears both the context and the package manager,
 * which stops new rows and any pending loads.
 */
package com.obritra.dualapps.ui.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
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
import com.obritra.dualapps.services.ILoadIconCallback;
import com.obritra.dualapps.utils.ApplicationInfoWrapper;
import com.obritra.dualapps.utils.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The adapter of main profile app list.
 */
public class MainProfileAppListAdapter extends ArrayAdapter<ApplicationInfoWrapper> {
    private Context mContext;
    private List<ApplicationInfoWrapper> mList = new ArrayList<>();
    /**
     * Keyed by package name and owned by this adapter instance, so the cache is lost whenever the
     * adapter is recreated.
     */
    private Map<String, Bitmap> mIconCache = Collections.synchronizedMap(new HashMap<>());
    private Drawable mDefaultIcon;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private PackageManager mPackageManager;

    public MainProfileAppListAdapter(Context context, int resId) {
        super(context, resId);
        this.mContext = context;
        this.mPackageManager = mContext.getPackageManager();
        this.mDefaultIcon = mPackageManager.getDefaultActivityIcon();
    }

    /**
     * A null list keeps the current rows; otherwise the contents are copied and the list view is
     * refreshed.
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
    public ApplicationInfoWrapper getItem(int position) {
        return mList.get(position);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // Returns null after onDestroy has cleared the context.
        if (mContext == null) {
            return null;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.supported_list_item, parent, false);
        ImageView appImageView = view.findViewById(R.id.app_icon);
        // The switch's checked state is never set here, so each row starts in whatever state the
        // inflated layout gives.
        Switch appSwitch = view.findViewById(R.id.app_switch);
        TextView appNameView = view.findViewById(R.id.app_name);
        ApplicationInfoWrapper applicationInfoWrapper = mList.get(pos);
        appNameView.setText(applicationInfoWrapper.getLabel());
        setImageIcon(applicationInfoWrapper, appImageView, pos);
        appSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only the change from off to on triggers an install, and only when the host is a
                // WelcomeActivity.
                if (isChecked) {
                    if (mContext == null) {
                        return;
                    }
                    if (mContext instanceof WelcomeActivity) {
                        ((WelcomeActivity) mContext).handleInstall(applicationInfoWrapper);
                    }
                }
            }
        });
        return view;
    }

    private void setImageIcon(ApplicationInfoWrapper info, ImageView appImageView, int position) {
        if (mIconCache.containsKey(info.getPackageName())) {
            appImageView.setImageBitmap(mIconCache.get(info.getPackageName()));
        } else {
            // The default icon is shown right away and is replaced once the background load posts
            // its Bitmap.
            appImageView.setImageDrawable(mDefaultIcon);
            try {
                // The Stub is called here as a plain in-process object: loadIcon invokes callback
                // directly on its worker thread.
                loadIcon(info, new ILoadIconCallback.Stub() {
                    @Override
                    public void callback(Bitmap icon) {
                        // The view update is posted to the main looper because callback runs on
                        // the loader thread.
                        mHandler.post(() -> appImageView.setImageBitmap(icon));
                        // Loader threads can finish concurrently; the cache is a synchronized map.
                        mIconCache.put(info.getPackageName(), icon);
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    private void loadIcon(ApplicationInfoWrapper infoWrapper, ILoadIconCallback callback) {
        new Thread(() -> {
            // Read once: onDestroy may clear the field while this thread runs.
            PackageManager packageManager = mPackageManager;
            if (packageManager == null) {
                return;
            }
            // Loads the icon through the PackageManager copy read above, and then converts it to a
            // Bitmap to match the callback's type.
            Drawable drawable = infoWrapper.getInfo().loadIcon(packageManager);
            Bitmap bitmap = Utility.drawableToBitmap(drawable);
            try {
                callback.callback(bitmap);
            } catch (RemoteException e) {
            }
        }).start();
    }

    /**
     * Threads that start after this read a null PackageManager and exit without loading anything.
     */
    public void onDestroy() {
        this.mPackageManager = null;
        this.mContext = null;
    }
}
