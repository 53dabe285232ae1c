package com.peldatec.eve.modules.logic.extra;

import com.dortevia.fbdata.misc.Module;
import com.dortevia.fbdata.reports.Report;
import com.dortevia.fbdata.reports.ReportParameter;
import com.dortevia.fbdata.reports.ReportTree;
import com.dortevia.sdk.constants.ActiveConst;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.logic.setup.LogicUserGroup;

import net.sf.jasperreports.engine.JasperPrint;

import java.util.List;
import java.util.Map;

/**
 * The work of the report module: reports kept in the database with their files and parameters,
 * the report trees of the user groups, the reports of each module, the users' default parameter
 * values, and filling a report.
 */
public interface LogicReport {

    /**
     * The user group logic, asked which groups' report trees a user sees.
     */
    public void setUserGroupLogic(LogicUserGroup userGroupLogic);

    /**
     * The default parameter values of the current user: parameter name to value.
     */
    public Map<String, String> getUserDefaultParameters();

    /**
     * Replaces the default parameter values of the current user.
     */
    public void setUserDefaultParameters(Map<String, String> parameters);

    /**
     * The report with its parameters; each parameter's value is the stored default.
     */
    public Report getReport(int reportID);

    /**
     * The report with its parameters; a parameter named in the user's defaults starts with that
     * value, the others with the stored default.
     */
    public Report getReport(int reportID, Map<String, String> userDefaultParameters);

    /**
     * The default report of a module, as {@link #getReport(int, Map)}; null when it has none.
     */
    public Report getReportByModule(String moduleName, Map<String, String> userDefaultParameters);

    /**
     * Saves the report; with a file (its bytes in one or more pieces), the file is stored (a JRXML
     * file compiled first) and the report's parameters are taken from it.
     */
    public Report saveReport(Report report, String fileName, List<byte[]> fileBytes);

    /**
     * Another stored report of the same name, or null.
     */
    public Report findDuplicateReport(Report report);

    /**
     * The reports whose name and description contain the texts given (null for any); active
     * picks active or inactive ones; with removeRequired, reports that need a parameter are left
     * out.
     */
    public List<Report> getReportSearchList(String name, String description, ActiveConst active,
                                            boolean removeRequired);

    /**
     * The report trees of the user's groups, with their folders and reports.
     */
    public List<ReportTree> getReportTreeListFull(int userID);

    /**
     * Saves a report tree: the folder, its reports and its sub-folders; stored sub-folders it no
     * longer holds are deleted.
     */
    public ReportTree saveReportTree(ReportTree reportTree);

    /**
     * Saves the tree given (if new) and copies into it the folders and reports of the stored tree
     * oldTreeID.
     */
    public void copyTree(int oldTreeID, ReportTree reportTree);

    /**
     * Deletes a folder of a report tree with its sub-folders; with deleteReports the reports filed
     * in them are deleted too.
     */
    public void deleteReportTree(ReportTree reportTree, boolean deleteReports);

    /**
     * Deletes a report with its file, parameters and its places in trees and modules.
     */
    public void deleteReport(Report report);

    /**
     * Saves the description, default value and required flag of each parameter.
     */
    public void saveParameters(List<ReportParameter> parameters);

    /**
     * Deletes the parameters the report carries.
     */
    public void deleteParameters(Report report);

    /**
     * The modules of the server by name; unless onlyModules, each with its reports and default
     * report.
     */
    public List<Module> getModuleList(boolean onlyModules);

    /**
     * The reports of a module.
     */
    public List<Report> getModuleReports(String moduleName);

    /**
     * Stores for each module its reports and its default report.
     */
    public void saveModuleDefaultReports(List<Module> modules);

    /**
     * Fills the stored report with the parameters given, on the module's database.
     */
    public JasperPrint getJasperPrint(Report report, Map<String, Object> reportParameters, EVEModule module);
}
