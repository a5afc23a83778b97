package com.obritra.dualapps.modules.contacts;

import com.obritra.dualapps.modules.contacts.IContactDualAppService;

interface IContactDualAppsServiceCallback {
    void callback(IContactDualAppService serviceInterface);
}
