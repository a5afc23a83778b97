package com.obritra.dualapps.modules.storages.base;

import android.content.Context;

import com.obritra.dualapps.R;

public class Shared {
    /**
     * Whether the storage provider's "home" (Documents) root is listed beside the storage roots.
     */
    public static boolean shouldShowDocumentsRoot(Context context) {
        return context.getResources().getBoolean(R.bool.show_documents_root);
    }
}
