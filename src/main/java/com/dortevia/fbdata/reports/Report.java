/*
 * Holds a report's ID, texts and list of ReportParameter objects in mutable fields, filled through
 * the setters after construction. It shows as its name when turned into text.
 */
package com.dortevia.fbdata.reports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A stored report as it travels to and from the client: its name, description, file name, whether
 * it is active, and the parameters it asks for. The report file itself stays on the server.
 */
public class Report implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String description;
    private String fileName;
    /**
     * A new report is active until setActive(false) is called.
     */
    private boolean active = true;
    /**
     * Starts as an empty list; the getter returns it live, and the setter keeps the given list
     * itself.
     */
    private List<ReportParameter> parameters = new ArrayList<ReportParameter>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<ReportParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<ReportParameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns the name, so displays that call toString show the report by name; it is null when no
     * name is set.
     */
    @Override
    public String toString() {
        return name;
    }
}
