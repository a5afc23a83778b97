package com.obritra.dualapps.modules.contacts.model;

parcelable ContactData;
