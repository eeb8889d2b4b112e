package com.mg.smplan.model;

import java.io.Serializable;

/**
 * Alarm settings for one task. Summary, alarm type, remark, repeat days, state, hour, minute and
 * extra are fixed at construction. Ringtone defaults to "" and lastFiredTime defaults to 0 until
 * they are set.
 */
public class Reminder implements Serializable {

    private int taskId;
    private int repeatType;
    private final String summary;
    private int repeatInterval;
    private final int alarmType;
    private final String remark;
    private long dueTime;
    private final String repeatDays;
    private int snoozeCount = 0;
    private long lastFiredTime = 0;
    private String ringtone = "";
    private final int state;
    private final int hour;
    private final int minute;
    private long nextAlarmTime;
    private String alarmLabel;
    private int volume;
    private final String extra;

    public Reminder(int taskId,
                    int repeatType,
                    String summary,
                    int repeatInterval,
                    int alarmType,
                    String remark,
                    long dueTime,
                    String repeatDays,
                    int snoozeCount,
                    int state,
                    long nextAlarmTime,
                    String alarmLabel,
                    int hour,
                    int minute,
                    int volume,
                    String extra) {
        this.taskId = taskId;
        this.repeatType = repeatType;
        this.summary = summary;
        this.repeatInterval = repeatInterval;
        this.alarmType = alarmType;
        this.remark = remark;
        this.dueTime = dueTime;
        this.repeatDays = repeatDays;
        this.snoozeCount = snoozeCount;
        this.state = state;
        this.nextAlarmTime = nextAlarmTime;
        this.alarmLabel = alarmLabel;
        this.hour = hour;
        this.minute = minute;
        this.volume = volume;
        this.extra = extra;
    }

    /**
     * taskId stays 0 until setTaskId is called. Ringtone and lastFiredTime keep their field
     * defaults.
     */
    public Reminder(          int repeatType,
                              String summary,
                              int repeatInterval,
                              int alarmType,
                              String remark,
                              long dueTime,
                              String repeatDays,
                              int state,
                              long nextAlarmTime,
                              String alarmLabel,
                              int hour,
                              int minute,
                              int volume,
                              int snoozeCount,
                              String extra) {
        this.repeatType = repeatType;
        this.summary = summary;
        this.repeatInterval = repeatInterval;
        this.alarmType = alarmType;
        this.remark = remark;
        this.dueTime = dueTime;
        this.repeatDays = repeatDays;
        this.state = state;
        this.nextAlarmTime = nextAlarmTime;
        this.alarmLabel = alarmLabel;
        this.hour = hour;
        this.minute = minute;
        this.volume = volume;
        this.snoozeCount = snoozeCount;
        this.extra = extra;
    }
    /**
     * Same as the constructor above, except snoozeCount also keeps its default of 0.
     */
    public Reminder(          int repeatType,
                              String summary,
                              int repeatInterval,
                              int alarmType,
                              String remark,
                              long dueTime,
                              String repeatDays,
                              int state,
                              long nextAlarmTime,
                              String alarmLabel,
                              int hour,
                              int minute,
                              int volume,
                              String extra) {
        this.repeatType = repeatType;
        this.summary = summary;
        this.repeatInterval = repeatInterval;
        this.alarmType = alarmType;
        this.remark = remark;
        this.dueTime = dueTime;
        this.repeatDays = repeatDays;
        this.state = state;
        this.nextAlarmTime = nextAlarmTime;
        this.alarmLabel = alarmLabel;
        this.hour = hour;
        this.minute = minute;
        this.volume = volume;
        this.extra = extra;
    }

    public int getAlarmType() {return alarmType;}

    public void setRingtone(String ringtone) {this.ringtone = ringtone;}

    public void setTaskId(int taskId) {this.taskId = taskId;}

    public void setNextAlarmTime(long nextAlarmTime) {this.nextAlarmTime = nextAlarmTime;}

    public long getDueTime() {return dueTime;}

    public void setSnoozeCount(int snoozeCount) {this.snoozeCount = snoozeCount;}

    public void setDueTime(long dueTime) {this.dueTime = dueTime;}

    public void setAlarmLabel(String alarmLabel) {this.alarmLabel = alarmLabel;}

    public int getTaskId() {return taskId;}

    public void setVolume(int volume) {this.volume = volume;}

    /**
     * True only for a recurring reminder that is due at or after the given time, or that has
     * non-blank repeat days. Example: with dueTime 5000, a time of 4000 gives true. A time of 6000
     * gives true only when repeat days are set.
     */
    public boolean isTriggered(long time) {
        return isRecurring() && (getDueTime() >= time ||
                (getDueTime()!=0 && hasRepeatDays()));
    }

    public int getRepeatInterval() {return repeatInterval;}

    public void setRepeatType(int repeatType) {this.repeatType = repeatType;}

    public void setLastFiredTime(long lastFiredTime) {this.lastFiredTime = lastFiredTime;}

    public String getRemark() {return remark;}

    public void setRepeatInterval(int repeatInterval) {this.repeatInterval = repeatInterval;}

    public int getRepeatType() {return repeatType;}

    public String getSummary() {return summary;}

    public String getRepeatDays() {return repeatDays;}

    public String getRingtone() {return ringtone;}

    public int getSnoozeCount() {return snoozeCount;}

    public int getState() {return state;}

    public String getAlarmLabel() {return alarmLabel;}

    public long getNextAlarmTime() {return nextAlarmTime;}

    public int getMinute() {return minute;}

    public int getHour() {return hour;}

    public int getVolume() {return volume;}

    /**
     * Repeat days made only of whitespace count as none.
     */
    public boolean hasRepeatDays() {
        return getRepeatDays() != null && getRepeatDays().trim().length() > 0;
    }

    /**
     * All four conditions must hold: state other than 1, repeat interval 0, a non-zero due time,
     * and alarm type 1.
     */
    public boolean isRecurring() {
        return getState() != 1 && getRepeatInterval() == 0
                && getDueTime() != 0 && getAlarmType() == 1;
    }

    public long getLastFiredTime() {return lastFiredTime;}

    public String getExtra() {
        return extra;
    }
}
