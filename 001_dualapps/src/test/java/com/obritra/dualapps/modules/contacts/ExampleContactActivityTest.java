/*
 * Starts ExampleContactActivity and waits for the cross-profile intent to be delivered. It then
 * waits for the activity's mService field to be set, and calls ping on the bound
 * IContactDualAppService to show the connection answers.
 */
package com.obritra.dualapps.modules.contacts;

import com.obritra.dualapps.modules.contacts.activities.ExampleContactActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import stubs.CrossProfileForwarder;

public class ExampleContactActivityTest extends ContactsTestBase {

    @Test
    public void bindsTheProfileService() throws Exception {
        ExampleContactActivity activity =
                Robolectric.buildActivity(ExampleContactActivity.class).setup().get();
        waitUntil(() -> !CrossProfileForwarder.deliverPending().isEmpty());
        waitUntil(() -> ReflectionHelpers.getField(activity, "mService") != null);
        IContactDualAppService service = ReflectionHelpers.getField(activity, "mService");
        service.ping();
    }
}
