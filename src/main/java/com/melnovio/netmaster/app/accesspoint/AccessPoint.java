/*
 * Plain data holder: public mutable fields and no methods, so callers fill and read it directly.
 */
package com.melnovio.netmaster.app.accesspoint;

/**
 * A free hot spot of the map list: its name, the users' marks, its rating (0 = unrated) and its
 * distance in metres.
 */
public class AccessPoint {
    public String name;
    public String marks;
    public float rating;
    public double distance;
}
