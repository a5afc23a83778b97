/*
 * Launches the app the way the launcher would and prints the resulting screen as indented text.
 * The device it sets up has a dual profile, three chat apps in the main user and WhatsApp also in
 * the profile. The launcher alias only forwards to another activity, so that activity is built
 * from the intent the alias started. After pending work has run, the view tree and the options
 * menu are printed to standard output.
 */
package com.obritra.dualapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.obritra.dualapps.main.AliasSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app from its launcher activity on a device with a "DUAL_APPS" profile, three chat
 * apps in the main user and one of them cloned, then prints what the screen shows (the README's
 * start command; not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartDualApps {
    @Test
    public void start() throws Exception {
        // The profile has to exist before the installs so that the later clone into it has
        // somewhere to go.
        Hosts.addDualProfile();
        String[][] apps = {{"com.whatsapp", "WhatsApp"}, {"com.zing.zalo", "Zalo"},
                {"org.telegram.messenger", "Telegram"}};
        for (String[] app : apps) {
            Hosts.install(app[0], app[1]);
        }
        // Cloning one of the three apps means both the not-yet-cloned and the cloned state appear
        // on screen.
        Hosts.installInProfile("com.whatsapp");

        Activity alias = Robolectric.buildActivity(AliasSettingActivity.class).setup().get();
        Intent next = shadowOf(alias).getNextStartedActivity();
        // The target class comes from the started intent's component name, and that intent is
        // passed on so the screen sees exactly what the alias sent.
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        // Lets queued background work finish so the lists hold their loaded items before printing.
        Hosts.idle();
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        print(screen.getWindow().getDecorView(), "  ");
        // Setup does not fill a menu that can be read here, so a RoboMenu is filled by calling
        // onCreateOptionsMenu directly.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  [menu] " + menu.getItem(i).getTitle());
        }
    }

    /**
     * Prints visible views depth first and skips a hidden view together with its whole subtree.
     * The checks run in this order because Switch is a Button, Button is a TextView and
     * AdapterView is a ViewGroup, so a broader type tested first would hide the narrower one.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            // Rows are taken from the adapter rather than from child views, so rows that are not
            // laid out still print. A null adapter prints nothing.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                print(adapter.getView(i, null, (ViewGroup) view), indent + "- ");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        } else if (view instanceof Switch) {
            System.out.println(indent + "[switch " + (((Switch) view).isChecked() ? "on" : "off") + "]");
        } else if (view instanceof Button) {
            System.out.println(indent + "[button] " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
    }
}
