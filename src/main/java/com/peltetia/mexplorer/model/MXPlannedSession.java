package com.peltetia.mexplorer.model;

/**
 * A session planned on the server; its id becomes the serverId of the local session started from
 * it.
 */
public class MXPlannedSession {
    public String id;
    public String title;
    public String description;

    public MXPlannedSession(String id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }
}
