package com.peltetia.mexplorer.model;

/**
 * A project's note type; a note keeps its id in MXAnnotation.content and is drawn in its color
 * with the first letter of its name.
 */
public class MXNoteType extends MXProjectSetting {
    public String noteTypeId;
    public String projectId;
    public String noteName;
    public int noteColor;
}
