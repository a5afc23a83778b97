package com.obritra.dualapps.modules.storages.base;

import java.util.LinkedList;

/**
 * The folders opened in one root; the first element is the folder shown.
 */
public class DocumentStack extends LinkedList<DocumentInfo> {
    public RootInfo root;

    public DocumentStack() {
    }

    public DocumentStack(RootInfo root, DocumentInfo doc) {
        this.root = root;
        push(doc);
    }

    /**
     * Moves to another root; the folders of the old one are dropped.
     */
    public void changeRoot(RootInfo root) {
        this.root = root;
        clear();
    }
}
