/*
 * Plain data holder with bean-style getters and setters for a view's resource name, an event name
 * and a show flag, the three fields of each customEvents entry in a scan call's options.
 */
package com.ba.scanner;

public class CustomEvent {

    String resId;
    String name;
    boolean show;

    public String getResId() {
        return resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

}
