/*
 * Carries one task's alarm data as a serializable value, built either from a stored row or from a
 * new task. The constructors differ in whether taskId and parentId are supplied, and setters
 * change the mutable parts. isRecurring, hasRepeatDays and isTriggered combine these values to
 * decide whether the alarm still applies.
 */
package com.mg.smplan.model;

import java.io.Serializable;

/**
 * Alarm settings for one task. Summary, alarm type, tone, repeat days, no-time flag, snooze period,
 * snooze count and notes are fixed at construction. Ringtone defaults to "" and createdTime
 * defaults to 0 until they are set.
 */
public class Reminder implements Serializable {

    private int taskId;
    private int categoryId;
    private final String summary;
    /**
     * Changeable through setDoneState; any value other than 0 makes isRecurring false.
     */
    private int doneState;
    /**
     * isRecurring accepts only the value 1.
     */
    private final int alarmType;
    private final String toneUri;
    /**
     * isRecurring treats zero as no due time and rejects it.
     */
    private long dueTime;
    private final String repeatDays;
    private int parentId = 0;
    private long createdTime = 0;
    private String ringtone = "";
    /**
     * isRecurring treats exactly 1 as set and every other value as unset.
     */
    private final int noTime;
    private final int snoozePeriod;
    private final int snoozeCount;
    private long updateTime;
    private String syncId;
    /**
     * snoozePeriod and snoozeCount are fixed, but this count can change through setSnoozesTaken.
     */
    private int snoozesTaken;
    private final String notes;

    /**
     * Argument order differs between overloads: here parentId follows repeatDays, while the
     * 15-argument constructor takes it after snoozesTaken. Because of this, int arguments can be
     * swapped without a compile error.
     */
    public Reminder(int taskId,
                    int categoryId,
                    String summary,
                    int doneState,
                    int alarmType,
                    String toneUri,
                    long dueTime,
                    String repeatDays,
                    int parentId,
                    int noTime,
                    long updateTime,
                    String syncId,
                    int snoozePeriod,
                    int snoozeCount,
                    int snoozesTaken,
                    String notes) {
        this.taskId = taskId;
        this.categoryId = categoryId;
        this.summary = summary;
        this.doneState = doneState;
        this.alarmType = alarmType;
        this.toneUri = toneUri;
        this.dueTime = dueTime;
        this.repeatDays = repeatDays;
        this.parentId = parentId;
        this.noTime = noTime;
        this.updateTime = updateTime;
        this.syncId = syncId;
        this.snoozePeriod = snoozePeriod;
        this.snoozeCount = snoozeCount;
        this.snoozesTaken = snoozesTaken;
        this.notes = notes;
    }

    /**
     * taskId stays 0 until setTaskId is called. Ringtone and createdTime keep their field
     * defaults.
     */
    public Reminder(          int categoryId,
                              String summary,
                              int doneState,
                              int alarmType,
                              String toneUri,
                              long dueTime,
                              String repeatDays,
                              int noTime,
                              long updateTime,
                              String syncId,
                              int snoozePeriod,
                              int snoozeCount,
                              int snoozesTaken,
                              int parentId,
                              String notes) {
        this.categoryId = categoryId;
        this.summary = summary;
        this.doneState = doneState;
        this.alarmType = alarmType;
        this.toneUri = toneUri;
        this.dueTime = dueTime;
        this.repeatDays = repeatDays;
        this.noTime = noTime;
        this.updateTime = updateTime;
        this.syncId = syncId;
        this.snoozePeriod = snoozePeriod;
        this.snoozeCount = snoozeCount;
        this.snoozesTaken = snoozesTaken;
        this.parentId = parentId;
        this.notes = notes;
    }
    /**
     * Same as the constructor above, except parentId also keeps its default of 0.
     */
    public Reminder(          int categoryId,
                              String summary,
                              int doneState,
                              int alarmType,
                              String toneUri,
                              long dueTime,
                              String repeatDays,
                              int noTime,
                              long updateTime,
                              String syncId,
                              int snoozePeriod,
                              int snoozeCount,
                              int snoozesTaken,
                              String notes) {
        this.categoryId = categoryId;
        this.summary = summary;
        this.doneState = doneState;
        this.alarmType = alarmType;
        this.toneUri = toneUri;
        this.dueTime = dueTime;
        this.repeatDays = repeatDays;
        this.noTime = noTime;
        this.updateTime = updateTime;
        this.syncId = syncId;
        this.snoozePeriod = snoozePeriod;
        this.snoozeCount = snoozeCount;
        this.snoozesTaken = snoozesTaken;
        this.notes = notes;
    }

    public int getAlarmType() {return alarmType;}

    public void setRingtone(String ringtone) {this.ringtone = ringtone;}

    public void setTaskId(int taskId) {this.taskId = taskId;}

    public void setUpdateTime(long updateTime) {this.updateTime = updateTime;}

    public long getDueTime() {return dueTime;}

    public void setParentId(int parentId) {this.parentId = parentId;}

    public void setDueTime(long dueTime) {this.dueTime = dueTime;}

    public void setSyncId(String syncId) {this.syncId = syncId;}

    public int getTaskId() {return taskId;}

    public void setSnoozesTaken(int snoozesTaken) {this.snoozesTaken = snoozesTaken;}

    /**
     * Needs isRecurring first, then either a due time at or after the given time, or repeat days.
     * isRecurring already rules out a zero due time, so a repeating task stays triggered after its
     * due time passes. With time 1000 and due time 500, non-blank repeat days give true and blank
     * ones give false.
     */
    public boolean isTriggered(long time) {
        return isRecurring() && (getDueTime() >= time ||
                (getDueTime()!=0 && hasRepeatDays()));
    }

    public int getDoneState() {return doneState;}

    public void setCategoryId(int categoryId) {this.categoryId = categoryId;}

    public void setCreatedTime(long createdTime) {this.createdTime = createdTime;}

    public String getToneUri() {return toneUri;}

    public void setDoneState(int doneState) {this.doneState = doneState;}

    public int getCategoryId() {return categoryId;}

    public String getSummary() {return summary;}

    public String getRepeatDays() {return repeatDays;}

    public String getRingtone() {return ringtone;}

    public int getParentId() {return parentId;}

    public int getNoTime() {return noTime;}

    public String getSyncId() {return syncId;}

    public long getUpdateTime() {return updateTime;}

    public int getSnoozeCount() {return snoozeCount;}

    public int getSnoozePeriod() {return snoozePeriod;}

    public int getSnoozesTaken() {return snoozesTaken;}

    /**
     * Null and whitespace-only strings both count as no repeat days, so "  " returns false.
     */
    public boolean hasRepeatDays() {
        return getRepeatDays() != null && getRepeatDays().trim().length() > 0;
    }

    /**
     * All four conditions must hold: no-time flag other than 1, done state 0, a non-zero due time,
     * and alarm type 1.
     */
    public boolean isRecurring() {
        return getNoTime() != 1 && getDoneState() == 0
                && getDueTime() != 0 && getAlarmType() == 1;
    }

    public long getCreatedTime() {return createdTime;}

    public String getNotes() {
        return notes;
    }
}
