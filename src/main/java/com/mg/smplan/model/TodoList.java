package com.mg.smplan.model;

import java.util.ArrayList;
import java.util.List;

public class TodoList {

    private String syncId;
    private final String name;
    private long updateTime;
    private long localId = -1;
    private final TimeOfDay reminderTime;
    /**
     * Starts as an empty list, so getItems returns non-null unless setItems is given null.
     */
    private List<TodoItem> items=new ArrayList<>();
    private boolean expanded=false;

    public TodoList(String syncId,
                    String name,
                    long updateTime,
                    long localId,
                    TimeOfDay reminderTime) {
        this.syncId = syncId;
        this.name = name;
        this.updateTime = updateTime;
        this.localId = localId;
        this.reminderTime = reminderTime;
    }

    public TodoList(String syncId,
                    String name,
                    long updateTime,
                    TimeOfDay reminderTime) {
        this.syncId = syncId;
        this.name = name;
        this.updateTime = updateTime;
        this.reminderTime = reminderTime;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public void setItems(List<TodoItem> items) {
        // Stores the caller's list itself, so later changes to that list alter this object's
        // equality and hash code.
        this.items = items;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public String getName() {
        return name;
    }

    public List<TodoItem> getItems() {
        return items;
    }

    public long getLocalId() {
        return localId;
    }

    public TimeOfDay getReminderTime() {
        return reminderTime;
    }

    public boolean isExpanded() {return expanded;}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!this.getClass().equals(o.getClass())) return false;
        TodoList todoList = (TodoList) o;

        return getUpdateTime()==todoList.getUpdateTime() &&
                getLocalId()==todoList.getLocalId() &&
                StringUtils.equalsIgnoreBlank(getName(),todoList.getName()) &&
                com.google.common.base.Objects.equal(getSyncId(),todoList.getSyncId()) &&
                com.google.common.base.Objects.equal(getReminderTime(),todoList.getReminderTime()) &&
                com.google.common.base.Objects.equal(getItems(),todoList.getItems());
    }

    @Override
    public int hashCode() {
        // Items contribute through List.hashCode, which depends on order just as equals does.
        return com.google.common.base.Objects.hashCode(StringUtils.blankKey(getName()), getUpdateTime(),
                getSyncId(),getLocalId(),
                getReminderTime(),getItems());
    }
}
