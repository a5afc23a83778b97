package com.obritra.dualapps.modules.contacts;

import com.obritra.dualapps.modules.contacts.IContactDualAppsCallback;
import com.obritra.dualapps.modules.contacts.model.ContactData;

interface IContactDualAppService {
    void ping();
    void loadAllContacts();
    void loadAllRawContacts();
    Uri addContact(in ContactData contactData);
    void addContacts(in List<ContactData> contactData);
    boolean deleteContact(long contactId);
    void deleteContacts(in long[] contactIds);
    void deleteContactsList(in List contactIds);
    void registerCallback(long processId, IContactDualAppsCallback callback);
    void unregisterCallback(long processId, IContactDualAppsCallback callback);
}
