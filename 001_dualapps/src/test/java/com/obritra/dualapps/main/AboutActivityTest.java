/*
 * Checks the About screen: it shows the version, and its two links open a terms page. The terms
 * link resolves to an https web page through a browser registered here. Once an activity handling
 * the terms action is registered, the policy link opens that activity instead, with a mode extra.
 * Strict activity checking makes each click fail unless its intent resolves to a registered
 * activity.
 */
package com.obritra.dualapps.main;

import static com.obritra.dualapps.Hosts.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.obritra.dualapps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionAndOpensTermsAppElseTheWebPage() {
        // With checking on, startActivity throws when nothing resolves the intent, so each click
        // below also proves its intent has a handler.
        shadowOf(app()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, web);

        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0",
                ((TextView) activity.findViewById(R.id.about_app_version)).getText().toString());

        activity.findViewById(R.id.about_tv_term_and_condition).performClick();
        // No terms app is registered yet, so the link falls back to the web page with tab=term.
        assertEquals("https://terms-gateway.example/view/policyAndTerm?tab=term",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Registering an activity for the terms action makes the app choose it over the web page
        // on the next click.
        ComponentName terms = new ComponentName("com.obritra.android.vinaccount",
                "com.obritra.android.vinaccount.terms.ViewTermsActivity");
        IntentFilter view = new IntentFilter("com.obritra.android.vinaccount.VIEW_TERMS");
        view.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(terms);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(terms, view);
        activity.findViewById(R.id.about_policy).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(terms, opened.getComponent());
        // The default of 0 makes sure the value 4 really comes from the intent.
        assertEquals(4, opened.getIntExtra("mode", 0));
    }
}
