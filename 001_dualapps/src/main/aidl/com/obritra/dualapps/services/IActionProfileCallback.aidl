package com.obritra.dualapps.services;

/** Answer of the profile to a main-user request. */
interface IActionProfileCallback {
    void callback(boolean result);
}
