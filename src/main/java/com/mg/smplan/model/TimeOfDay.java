package com.mg.smplan.model;

public class TimeOfDay {

    private int hour;
    private int minute;

    public TimeOfDay(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!this.getClass().equals(o.getClass())) return false;
        TimeOfDay timeOfDay = (TimeOfDay) o;
        return getMinute()==timeOfDay.getMinute() && getHour()==timeOfDay.getHour();
    }

    @Override
    public int hashCode() {
        // Hour 2 and minute 3 give 31*3+2 = 95.
        return 31*getMinute()+getHour();
    }

    @Override
    public String toString() {
        // Joins the numbers with no separator or padding: hour 9 and minute 5 give "95".
        return ""+hour+minute;
    }
}
