package com.obritra.dualapps.modules.storages.sidebar;

/**
 * An entry of the roots list.
 */
public abstract class Item {
}
