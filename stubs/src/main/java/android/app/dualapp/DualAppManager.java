// Stands in for the vendor framework class android.app.dualapp.DualAppManager, which RefApi
// reaches by reflection: it records every update it is sent, for tests to read back.
package android.app.dualapp;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class DualAppManager {
    /** One update as the system server would receive it. */
    public static class Update {
        public final int dualAppId;
        public final Bundle params;

        Update(int dualAppId, Bundle params) {
            this.dualAppId = dualAppId;
            this.params = params;
        }
    }

    private static final List<Update> sUpdates = new ArrayList<>();

    public static synchronized void updateDualAppData(Context context, int dualAppId, Bundle params) {
        sUpdates.add(new Update(dualAppId, new Bundle(params)));
    }

    /** Every update received so far, oldest first. */
    public static synchronized List<Update> getUpdates() {
        return new ArrayList<>(sUpdates);
    }

    public static synchronized void clearUpdates() {
        sUpdates.clear();
    }
}
