package com.securitycoverage.model;

/**
 * One file of a category, as listed in its category metadata file. The path is relative to the
 * device root.
 */
public class CategoryBackupSetFile {

    private String path;
    private long lastModified;
    private long size;
    private boolean selected;
    private transient boolean selectionModified;

    public String getPath() {
        return path;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getSize() {
        return size;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        selectionModified |= this.selected != selected;
        this.selected = selected;
    }

    /**
     * True once the selection was changed after loading.
     */
    public boolean isSelectionModified() {
        return selectionModified;
    }
}
