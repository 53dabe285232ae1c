/*
 * Holds one report parameter as plain mutable fields, each with a getter and setter. The value
 * travels as text, and className holds the name of the Java type that text stands for. Turning the
 * text into an object of that type is left to whoever uses the parameter.
 */
package com.dortevia.fbdata.reports;

import java.io.Serializable;

/**
 * A parameter a report asks for: its name and Java type as the report file declares them, the
 * description and default value kept for it, whether it must be given, and the value it starts
 * with for the current user (the user's own default when one is kept, otherwise the default).
 */
public class ReportParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    /**
     * The ID of the Report this parameter belongs to; nothing here checks that it matches the
     * report whose list holds it.
     */
    private int reportId;
    private String name;
    private String description;
    /**
     * The type is kept as its name in a string; nothing here loads or checks that class.
     */
    private String className;
    /**
     * defaultValue and value are separate fields, so changing value leaves the stored default
     * untouched.
     */
    private String defaultValue;
    private String value;
    /**
     * Starts false, so a parameter is optional until setRequired(true) is called.
     */
    private boolean required;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getReportId() {
        return reportId;
    }

    public void setReportId(int reportId) {
        this.reportId = reportId;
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

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
