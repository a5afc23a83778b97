package com.obritra.dualapps.services;

/** The profile's storage, served to the main user. Document ids are absolute paths. */
interface IFileDualAppsService {
    void ping();
    List loadFiles(String path);
    Map loadFileMeta(String documentId);
    ParcelFileDescriptor openFile(String documentId, String mode);
    ParcelFileDescriptor openThumbnail(String documentId, in Point sizeHint);
    String createFile(String parentId, String mimeType, String displayName);
    String deleteFile(String documentId);
    boolean isChildOf(String documentId, String parentId);
    String renameDocument(String path, String displayName);
}
