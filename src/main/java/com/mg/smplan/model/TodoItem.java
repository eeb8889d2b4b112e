/*
 * Represents one task for display and comparison. getDescription and getNote turn the literal text
 * "null" into an empty string. equals compares through those getters and uses
 * StringUtils.equalsIgnoreBlank for text. hashCode passes the same text through
 * StringUtils.blankKey, so items that equals accepts also hash alike.
 */
package com.mg.smplan.model;

import java.util.Locale;

/**
 * In-memory form of one task. Equality covers every field except note and archived. Sync id, alarm
 * time, update time, done and archived can change after construction.
 */
public class TodoItem {

    private String syncId;
    private final String title;
    private final int status;
    private final String description;
    private final long dueTime;
    private final TimeOfDay time;
    private final String note;
    private long updateTime;
    private long localId;
    /**
     * Both constructors start this as false, so a new item is open until setDone is called.
     */
    private boolean done;
    private boolean archived = false;

    public TodoItem(String syncId,
                    String title,
                    int status,
                    String description,
                    long dueTime,
                    long updateTime,
                    long localId,
                    TimeOfDay time,
                    String note) {
        this.syncId = syncId;
        this.title = title;
        this.status = status;
        this.description = description;
        this.dueTime = dueTime;
        this.updateTime = updateTime;
        this.localId = localId;
        this.time = time;
        this.done = false;
        this.note = note;
    }

    /**
     * localId stays 0 here. An item built this way never equals an otherwise identical item
     * that carries a non-zero local id.
     */
    public TodoItem(String syncId,
                    String title,
                    int status,
                    String description,
                    long dueTime,
                    long updateTime,
                    TimeOfDay time,
                    String note) {
        this.syncId = syncId;
        this.title = title;
        this.status = status;
        this.description = description;
        this.dueTime = dueTime;
        this.updateTime = updateTime;
        this.time = time;
        this.done = false;
        this.note = note;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public int getStatus() {
        return status;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public long getDueTime() {
        return dueTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getDescription() {
        // A description reading "null" in any case, padded or not, such as " NULL ", returns "";
        // an actual null is returned as null.
        if (description != null &&
                "null".equals(description.trim().toLowerCase(Locale.getDefault()))) {
            return "";
        }
        return  description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!this.getClass().equals(o.getClass())) return false;
        // Through getDescription a stored "null" equals a blank description: "null" becomes "",
        // and "" against "  " counts as equal.
        TodoItem todo = (TodoItem) o;
        // Title and description compare ignoring case, and any two blank values count as equal.
        // Sync id and time must match exactly.
        return getStatus()==todo.getStatus() &&
                getDueTime()==todo.getDueTime() &&
                getUpdateTime()==todo.getUpdateTime() &&
                getLocalId()==todo.getLocalId() &&
                isDone()==todo.isDone() &&
                com.google.common.base.Objects.equal(getSyncId(),todo.getSyncId()) &&
                StringUtils.equalsIgnoreBlank(getTitle(),todo.getTitle()) &&
                StringUtils.equalsIgnoreBlank(getDescription(),todo.getDescription())&&
                com.google.common.base.Objects.equal(getTime(),todo.getTime());
    }

    public String getNote() {
        // Unlike getDescription this also maps null to "", so it never returns null.
        if (note != null && !"null".equals(note.trim().toLowerCase(Locale.getDefault()))) {
            return note;
        }
        return "";
    }

    public String getTitle() {
        return title;
    }

    public TimeOfDay getTime() {
        return time;
    }

    @Override
    public int hashCode() {
        // blankKey keeps hash codes in step with equals. The titles "Milk" and "milk" both key to
        // "milk", and every blank description keys to "". note and archived are left out, as they
        // are in equals.
        return com.google.common.base.Objects.hashCode(
                getSyncId(),
                StringUtils.blankKey(getTitle()),
                getStatus(),
                StringUtils.blankKey(getDescription()),
                getDueTime(),
                getUpdateTime(),
                getLocalId(),
                getTime(),
                isDone());
    }

    public long getLocalId() {
        return localId;
    }

    public boolean isArchived() {return archived;}

    public boolean isDone() {return done;}
}
