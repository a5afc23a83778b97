package com.obritra.dualapps.services;

/** Delivers a loaded app icon. */
interface ILoadIconCallback {
    void callback(in Bitmap icon);
}
