/*
 * A report tree folder as a plain serializable bean. The tree is linked two ways, by each folder's
 * parentId and by its parent's children list. Nothing here keeps the two in step, so whoever
 * builds the tree must set both.
 */
package com.dortevia.fbdata.reports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder of a user group's report tree: its name, its sub-folders and the reports filed in it.
 * A root folder (parent 0) belongs to a user group.
 */
public class ReportTree implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private int parentId;
    private int userGroupId;
    private String name;
    /**
     * Both lists start empty rather than null, and the getters return them live, so callers can
     * fill them in place.
     */
    private List<ReportTree> children = new ArrayList<ReportTree>();
    private List<Report> reports = new ArrayList<Report>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(int userGroupId) {
        this.userGroupId = userGroupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ReportTree> getChildren() {
        return children;
    }

    public void setChildren(List<ReportTree> children) {
        this.children = children;
    }

    public List<Report> getReports() {
        return reports;
    }

    public void setReports(List<Report> reports) {
        this.reports = reports;
    }

    /**
     * Returns just the name, so a tree or list widget labels the folder by it; it is null until
     * setName runs.
     */
    @Override
    public String toString() {
        return name;
    }
}
