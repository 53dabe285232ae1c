/*
 * Holds a module's name, its list of Report objects and the ID of its default report in mutable
 * fields. The object shows as its name when turned into text.
 */
package com.dortevia.fbdata.misc;

import com.dortevia.fbdata.reports.Report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A module of the server as the report screens see it: its name, the reports that can be printed
 * from it and the one printed by default (ID 0 for none).
 */
public class Module implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int defaultReportId;
    /**
     * Starts as an empty list. getReports returns it live, and setReports stores the given list
     * without copying it.
     */
    private List<Report> reports = new ArrayList<Report>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDefaultReportId() {
        return defaultReportId;
    }

    public void setDefaultReportId(int defaultReportId) {
        this.defaultReportId = defaultReportId;
    }

    public List<Report> getReports() {
        return reports;
    }

    public void setReports(List<Report> reports) {
        this.reports = reports;
    }

    /**
     * Returns the name, so displays that call toString show the module by name; with no name set,
     * this returns null.
     */
    @Override
    public String toString() {
        return name;
    }
}
