/*
 * Holds fixed package-name lists that decide which apps the dual-app feature works with, plus two
 * helpers that list installed packages a caller may remove. Both helpers get the PackageManager
 * from the DualAppsApplication singleton and call getInstalledPackagesAsUser with the same flag
 * value. One helper covers user 0 and returns package names; the other covers a given profile and
 * returns ApplicationInfo objects. Each helper drops every package named in
 * DUAL_APP_WHITELIST_PACKAGES_ALLOW_INSTALL_TO_PROFILE, so those core and messaging packages never
 * appear in either result.
 */
package com.obritra.dualapps.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.UserHandle;
import android.text.TextUtils;

import com.obritra.dualapps.DualAppsApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Only static members, so callers use the arrays and helpers without creating an instance.
 */
public class WhiteListApps {
    /**
     * Package names kept out of the dual-app feature; neither helper in this class reads this
     * array.
     */
    public static final String[] DUAL_APP_BLACKLIST_PACKAGES = new String[]{
            "net.obritra.vtzapp.secureinfo",
            "com.android.cts.priv.ctsshim",
            "com.android.internal.display.cutout.emulation.corner",
            "com.google.android.ext.services",
            "com.android.internal.display.cutout.emulation.double",
            "com.qti.service.colorservice",
            "com.google.android.onetimeinitializer",
            "com.google.android.ext.shared",
            "com.android.wallpapercropper",
            "com.quicinc.cne.CNEService",
            "com.qualcomm.qti.smcinvokepkgmgr",
            "com.viber.voip",
            "com.vinsmart.screenshot",
            "net.obritra.vinservice",
            "com.android.externalstorage",
            "com.qualcomm.uimremoteclient",
            "com.vinsmart.basicfuntest",
            "com.android.htmlviewer",
            "com.qualcomm.qti.uceShimService",
            "com.android.companiondevicemanager",
            "com.android.mms.service",
            "com.qualcomm.qti.callenhancement",
            "com.qualcomm.qti.telephonyservice",
            "com.qualcomm.qti.auth.fidocryptoservice",
            "com.google.android.configupdater",
            "com.qualcomm.qti.optinoverlay",
            "com.qualcomm.uimremoteserver",
            "com.android.defcontainer",
            "com.qti.confuridialer",
            "com.android.pacprocessor",
            "com.android.simappdialog",
            "com.android.internal.display.cutout.emulation.tall",
            "com.android.certinstaller",
            "com.android.carrierconfig",
            "com.google.android.marvin.talkback",
            "org.codeaurora.bluetooth",
            "com.qti.qualcomm.datastatusnotification",
            "com.qualcomm.qti.callfeaturessetting",
            "com.qualcomm.wfd.service",
            "com.qti.qualcomm.deviceinfo",
            "com.android.egg",
            "com.android.mtp",
            "com.android.backupconfirm",
            "com.obritra.android.movetovsmart",
            "com.qualcomm.qti.radioconfiginterface",
            "org.codeaurora.ims",
            "com.android.statementservice",
            "com.qualcomm.qti.dynamicddsservice",
            "com.qualcomm.qcrilmsgtunnel",
            "com.android.sharedstoragebackup",
            "com.android.printspooler",
            "com.vinsmart.vclipboard",
            "com.android.dreams.basic",
            "net.obritra.vlocksim",
            "com.android.se",
            "com.android.inputdevices",
            "com.android.bips",
            "com.qti.dpmserviceapp",
            "com.android.musicfx",
            "com.android.cellbroadcastreceiver",
            "com.qualcomm.qti.simsettings",
            "org.cyanogenmod.screencast",
            "com.google.android.syncadapters.contacts",
            "com.qti.snapdragon.qdcm_ff",
            "com.obritra.android.sosmessage",
            "com.qualcomm.qti.qtisystemservice",
            "com.android.carrierconfig.overlay.common",
            "com.android.calllogbackup",
            "com.google.android.partnersetup",
            "com.android.packageinstaller",
            "com.android.carrierdefaultapp",
            "com.dsi.ant.server",
            "com.qualcomm.qti.remoteSimlockAuth",
            "com.android.proxyhandler",
            "com.vinsmart.themedesign",
            "com.qualcomm.qti.workloadclassifier",
            "com.qualcomm.qti.ltedirect",
            "com.google.android.feedback",
            "com.google.android.printservice.recommendation",
            "com.google.android.syncadapters.calendar",
            "com.android.dreams.phototable",
            "com.android.providers.partnerbookmarks",
            "com.android.smspush",
            "com.google.android.gms.policy_sidecar_aps",
            "net.obritra.vdefense",
            "com.google.android.backuptransport",
            "com.android.storagemanager",
            "com.android.bookmarkprovider",
            "com.qualcomm.qti.ims",
            "com.qualcomm.qti.lpa",
            "com.qualcomm.qti.uim",
            "com.qualcomm.location",
            "com.qualcomm.simcontacts",
            "com.android.cts.ctsshim",
            "net.obritra.dataprotection",
            "com.qualcomm.qti.services.secureui",
            "com.android.vpndialogs",
            "com.android.shell",
            "com.android.wallpaperbackup",
            "com.android.providers.blockednumber",
            "com.android.providers.userdictionary",
            "com.android.emergency",
            "com.qualcomm.qti.seccamservice",
            "net.obritra.simulateservice",
            "com.qualcomm.qti.confdialer",
            "com.qualcomm.qti.poweroffalarm",
            "com.qualcomm.qti.networksetting",
            "com.qualcomm.qti.ssmeditor",
            "com.qualcomm.qti.qms.service.trustzoneaccess",
            "com.qualcomm.timeservice",
            "com.qualcomm.atfwd",
            "com.android.wallpaperpicker",
            "com.qualcomm.embms",
            "com.android.captiveportallogin",
            "com.android.cellbroadcastreceiver.overlay.common",
            "com.vinsmart.themedefault",
            "com.google.android.apps.restore",
    };

    /**
     * Exclusion set for both removal helpers: system and framework packages come first, then
     * messaging apps after the blank line, and any name listed here is never returned as
     * removable.
     */
    public static final String[] DUAL_APP_WHITELIST_PACKAGES_ALLOW_INSTALL_TO_PROFILE = new String[]{
            "com.android.providers.telephony",
            "android",
            "com.android.providers.settings",
            "com.google.android.webview",
            "com.android.server.telecom",
            "com.android.keychain",
            "com.android.chrome",
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.android.settings",
            "com.google.android.webview",
            "com.android.settings.intelligence",
            "com.android.location.fused",
            "com.google.android.packageinstaller",
            "com.android.packageinstaller",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller",

            "com.facebook.katana",
            "com.viettel.mocha.app",
            "com.whatsapp",
            "com.facebook.orca",
            "com.tencent.mobileqq",
            "com.tencent.mobileqqi",
            "com.tencent.mm",
            "com.sina.weibo",
            "com.skype.raider",
            "com.viber.voip",
            "jp.naver.line.android",
            "com.bbm",
            "org.telegram.messenger",
            "com.kakao.talk",
            "com.bsb.hike",
            "com.icq.mobile.client",
            "com.yahoo.mobile.client.android.im",
            "com.zing.zalo",
            "com.snapchat.android",
            "kik.android",
    };

    /**
     * Current list of eleven dual-app packages; each one also appears in the allow-install list,
     * so both removal helpers skip them.
     */
    public static final String[] DUAL_APP_WHITELIST_PACKAGES = new String[]{
            "com.facebook.katana",
            "com.viettel.mocha.app",
            "com.whatsapp",
            "com.facebook.orca",
            "com.tencent.mm",
            "com.viber.voip",
            "jp.naver.line.android",
            "org.telegram.messenger",
            "com.zing.zalo",
            "com.kakao.talk",
            "com.skype.raider",
    };


    /**
     * Twenty messaging packages, the same names in the same order as the second group of the
     * allow-install list; every entry of DUAL_APP_WHITELIST_PACKAGES is also in this list.
     */
    public static final String[] DUAL_APP_WHITELIST_PACKAGES_OLD = new String[]{
            "com.facebook.katana",
            "com.viettel.mocha.app",
            "com.whatsapp",
            "com.facebook.orca",
            "com.tencent.mobileqq",
            "com.tencent.mobileqqi",
            "com.tencent.mm",
            "com.sina.weibo",
            "com.skype.raider",
            "com.viber.voip",
            "jp.naver.line.android",
            "com.bbm",
            "org.telegram.messenger",
            "com.kakao.talk",
            "com.bsb.hike",
            "com.icq.mobile.client",
            "com.yahoo.mobile.client.android.im",
            "com.zing.zalo",
            "com.snapchat.android",
            "kik.android",
    };

    /**
     * The second argument 0 is the user id, so this lists packages of user 0 rather than of a
     * profile. It collects names first and removes the excluded ones afterwards, e.g. installed
     * [android, com.example.a, com.whatsapp] gives [com.example.a].
     */
    public static final List<String> getAllPackagesInDeviceToRemove(){
        // raw PackageManager match flags
        List<PackageInfo> packageInfos = DualAppsApplication.self().getPackageManager()
                .getInstalledPackagesAsUser(541073408, 0);

        // Holds names only; unlike the profile helper, no ApplicationInfo is kept.
        List<String> resultPackage = new ArrayList<>();
        // Walks every PackageInfo the query returned, in the order the PackageManager gave them.
        for (PackageInfo info : packageInfos){
            // Null entries and blank names are skipped so removeAll and callers only see usable
            // names.
            if (info != null && !TextUtils.isEmpty(info.packageName)){
                // A name is kept even if it is excluded later; filtering happens in one pass after
                // the loop.
                resultPackage.add(info.packageName);
            }
        }

        // loại bỏ đi những package cơ bản của telephone (android, keychain,... ) => những key nên không dc xóa
        resultPackage.removeAll(Arrays.asList(DUAL_APP_WHITELIST_PACKAGES_ALLOW_INSTALL_TO_PROFILE));
        // Returns a new ArrayList, so a caller may add to or remove from it without touching the
        // constant arrays.
        return resultPackage;
    }

    /**
     *
     * Get tất cả những ứng dụng theo user truyền vào rồi loại trừ đi các ứng dụng cơ bản,
     * trả về danh sách các ứng dụng có thể xóa dc
     */
    public static final List<ApplicationInfo> getAllPackagesInDualToRemove(final UserHandle userHandle){
        // Returns a fresh empty list without querying the PackageManager when no handle is given
        // or RefApi.isSupportSharingData rejects the profile, so callers get an empty list in
        // those cases instead of null.
        if (userHandle == null || !RefApi.isSupportSharingData(userHandle)){
            return new ArrayList<ApplicationInfo>();
        }

        // Same PackageManager source as the device helper, taken from the application singleton.
        PackageManager packageManager = DualAppsApplication.self().getPackageManager();
        // Fixed-size list view over the array, used only for contains lookups inside the loop;
        // each lookup scans the whole list.
        List<String> allowInstallToProfile = Arrays.asList(DUAL_APP_WHITELIST_PACKAGES_ALLOW_INSTALL_TO_PROFILE);

        // Same flag value as the device query, but the user id comes from the handle, so only
        // packages installed for that profile are listed.
        List<PackageInfo> packageInfos = packageManager.getInstalledPackagesAsUser(541073408, userHandle.getIdentifier());

        // Collects ApplicationInfo rather than names, so callers get the uid, flags and package
        // name of each removable app.
        List<ApplicationInfo> resultPackage = new ArrayList<>();
        // Filters during the loop instead of afterwards, because the excluded set is keyed by name
        // while the result holds ApplicationInfo.
        for (PackageInfo info : packageInfos){
            // All four checks must pass. The name check excludes allow-listed packages, and the
            // last check drops entries without an ApplicationInfo because that object is what is
            // returned. For example, a profile with com.whatsapp and com.example.b yields only
            // com.example.b's ApplicationInfo.
            if (info != null && !TextUtils.isEmpty(info.packageName) && !allowInstallToProfile.contains(info.packageName) && info.applicationInfo != null){
                // Adds the ApplicationInfo reference held by the PackageInfo as it is.
                resultPackage.add(info.applicationInfo);
            }
        }

        // Returns a new mutable list; it is empty when every installed profile package is in the
        // allow-install list.
        return resultPackage;

    }
}
