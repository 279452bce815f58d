// Stand-in for the maker's analytics report library: the key holders the app's own report keys extend (they add every key; nothing of the library is called).
package com.renvivex.fridayreport;

public class ReportKeys {

    /** Event names; the app's subclass holds them. */
    public static class EventKeys {
    }

    /** Names of the values sent with events; the app's subclass holds them. */
    public static class ParamKeys {
    }
}
