package com.securitycoverage.behavior.settings;

/**
 * One setting of the program, read as text.
 */
public interface ISetting {

    String getValue();
}
