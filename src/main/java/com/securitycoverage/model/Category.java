package com.securitycoverage.model;

/**
 * One backup category of a device, as listed in backupSetMetadata.json.
 */
public class Category {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
