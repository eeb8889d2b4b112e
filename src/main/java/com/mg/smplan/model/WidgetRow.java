package com.mg.smplan.model;

/**
 * One row of the home-screen widget list. A negative id marks a section header, id 0 the
 * overflow row; otherwise id is the task _id.
 */
public class WidgetRow {

    public final int id;
    public final String text;
    public final long time;
    public final boolean allDay;
    public final String color;

    public WidgetRow(int id, String text, long time, boolean allDay, String color) {
        this.id = id;
        this.text = text;
        this.time = time;
        this.allDay = allDay;
        this.color = color;
    }
}
