package com.obritra.dualapps.modules.contacts;

import com.obritra.dualapps.modules.contacts.model.Contact;
import com.obritra.dualapps.modules.contacts.model.RawContact;

interface IContactDualAppsCallback {
    void callback(in List<Contact> contactList);
    void callbackAction(int action, in List<RawContact> rawContactList);
}
