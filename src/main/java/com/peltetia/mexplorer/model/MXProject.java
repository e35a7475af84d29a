package com.peltetia.mexplorer.model;

/**
 * Contain all information about MXProject
 */
public class MXProject {
    /**
     * Plain public fields that nothing here sets or checks.
     */
    public String projectId;
    public String name;
}
