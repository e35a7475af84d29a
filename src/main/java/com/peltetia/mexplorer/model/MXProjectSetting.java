package com.peltetia.mexplorer.model;

/**
 * Base of a project's settings (time types, note types) as the project-settings request returns
 * them. The category only orders them while they are read; it is not stored.
 */
public class MXProjectSetting {
    public int category;
}
