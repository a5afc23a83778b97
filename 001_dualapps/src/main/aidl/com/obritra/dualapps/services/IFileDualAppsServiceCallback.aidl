package com.obritra.dualapps.services;

import com.obritra.dualapps.services.IFileDualAppsService;

/** Hands the profile's storage service to the main user. */
interface IFileDualAppsServiceCallback {
    void callback(IFileDualAppsService service);
}
