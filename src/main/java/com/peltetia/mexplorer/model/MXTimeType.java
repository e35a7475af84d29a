/*
 * Plain data for a project's time type: id, project, name and color.
 */
package com.peltetia.mexplorer.model;

public class MXTimeType extends MXProjectSetting {
    public String timeTypeId;
    public String projectId;
    public String timeTypeName;
    public int timeTypeColor;
}
