/*
 * Stores and reads reports, their parameters, the report folders of user groups, module links and
 * per-user parameter defaults, through the DBManager of the transaction manager. saveReport joins
 * the uploaded pieces, compiles JRXML, and loads the file to check it before writing. It then
 * makes the stored parameters match the file through takeParameters. Folder trees are read, saved
 * and deleted recursively by fillTree, saveTree and deleteTree, one folder at a time.
 * getModuleList needs the Spring context set first, and getReportTreeListFull needs
 * setUserGroupLogic called first. Every SQL or JasperReports failure is logged by failure and
 * rethrown as IllegalStateException.
 */
package com.peldatec.eve.modules.logicImpl.extra;

import com.dortevia.fbdata.misc.Module;
import com.dortevia.fbdata.reports.Report;
import com.dortevia.fbdata.reports.ReportParameter;
import com.dortevia.fbdata.reports.ReportTree;
import com.dortevia.repo.RepositoryReports;
import com.dortevia.sdk.constants.ActiveConst;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.logic.extra.LogicReport;
import com.peldatec.eve.modules.logic.setup.LogicUserGroup;
import com.peldatec.jdbm.DBManager;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The reports live in the tables Report (with the report file), ReportParameter, ReportTree and
 * ReportToTree (the folders of each user group's tree and the reports filed in them),
 * ReportToModule (the reports of each module and its default) and ReportUserDefault (each user's
 * default parameter values). The report module commits what is written here.
 * <p>
 * Spring hands this bean its context, from which {@link #getModuleList} reads the server's modules.
 */
public class LogicReportImpl implements LogicReport, ApplicationContextAware {

    /**
     * Used only by failure, so each wrapped error is logged once where it is raised.
     */
    private static final Log log = LogFactory.getLog(LogicReportImpl.class);

    /**
     * readReports reads columns 1 to 5 by position, so every query it runs selects these five in
     * this order; the joined queries spell them out with the Report prefix.
     */
    private static final String REPORT_COLUMNS = "id, name, description, fileName, activeFlag";

    private RepositoryReports repositoryReports;

    private EVETransactionManager etm;

    /**
     * Set through setUserGroupLogic; getReportTreeListFull calls it without a null check, so it
     * must be set before trees are read.
     */
    private LogicUserGroup userGroupLogic;

    /**
     * Null until Spring calls setApplicationContext; while null, getModuleList finds no module
     * names and returns an empty list.
     */
    private ApplicationContext applicationContext;

    public LogicReportImpl(RepositoryReports repositoryReports, EVETransactionManager etm) {
        this.repositoryReports = repositoryReports;
        this.etm = etm;
    }

    @Override
    public void setUserGroupLogic(LogicUserGroup userGroupLogic) {
        this.userGroupLogic = userGroupLogic;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /********** User defaults **********/

    @Override
    public Map<String, String> getUserDefaultParameters() {
        Map<String, String> parameters = new HashMap<String, String>();
        try {
            // The user comes from the transaction manager on each call, so defaults always belong
            // to the user it reports at that moment.
            ResultSet rs = db().select("SELECT name, paramValue FROM ReportUserDefault WHERE userID = ?",
                    Integer.valueOf(etm.getUserID()));
            try {
                while (rs.next()) {
                    // If a user has two rows with the same name, the later row read overwrites the
                    // earlier in the map.
                    parameters.put(rs.getString(1), rs.getString(2));
                }
            } finally {
                rs.getStatement().close();
            }
        } catch (SQLException e) {
            throw failure("Cannot read the user's default report parameters", e);
        }
        return parameters;
    }

    @Override
    public void setUserDefaultParameters(Map<String, String> parameters) {
        Integer userID = Integer.valueOf(etm.getUserID());
        try {
            // Replace-all: the old rows go first, then each entry is inserted; a null or empty map
            // leaves the user with no defaults.
            db().execute("DELETE FROM ReportUserDefault WHERE userID = ?", userID);
            if (parameters != null) {
                for (Map.Entry<String, String> entry : parameters.entrySet()) {
                    db().execute("INSERT INTO ReportUserDefault (userID, name, paramValue) VALUES (?, ?, ?)",
                            userID, entry.getKey(), entry.getValue());
                }
            }
        } catch (SQLException e) {
            throw failure("Cannot save the user's default report parameters", e);
        }
    }

    /********** Reports **********/

    @Override
    public Report getReport(int reportID) {
        // With no user map, every parameter keeps the stored default that readParameters put in
        // its value.
        return getReport(reportID, null);
    }

    @Override
    public Report getReport(int reportID, Map<String, String> userDefaultParameters) {
        try {
            List<Report> reports = readReports("SELECT " + REPORT_COLUMNS + " FROM Report WHERE id = ?",
                    Integer.valueOf(reportID));
            // An unknown ID gives null rather than an exception.
            if (reports.isEmpty()) {
                return null;
            }
            Report report = reports.get(0);
            // readParameters sets each value to its default; the loop then overrides by name. With
            // {"region": "North"}, a region parameter gets North and the others keep their
            // defaults, and a key mapped to null sets that value to null.
            report.setParameters(readParameters(reportID));
            for (ReportParameter parameter : report.getParameters()) {
                if (userDefaultParameters != null && userDefaultParameters.containsKey(parameter.getName())) {
                    parameter.setValue(userDefaultParameters.get(parameter.getName()));
                }
            }
            return report;
        } catch (SQLException e) {
            throw failure("Cannot read report " + reportID, e);
        }
    }

    @Override
    public Report getReportByModule(String moduleName, Map<String, String> userDefaultParameters) {
        try {
            // Only the first row with defaultFlag 1 is used; saveModuleDefaultReports writes at
            // most one such row per module.
            ResultSet rs = db().select("SELECT reportID FROM ReportToModule WHERE moduleName = ? AND defaultFlag = 1",
                    moduleName);
            int reportID = 0;
            try {
                if (rs.next()) {
                    reportID = rs.getInt(1);
                }
            } finally {
                rs.getStatement().close();
            }
            // ID 0 stands for no default, since database IDs read here are taken as positive.
            return reportID == 0 ? null : getReport(reportID, userDefaultParameters);
        } catch (SQLException e) {
            throw failure("Cannot read the default report of " + moduleName, e);
        }
    }

    @Override
    public Report saveReport(Report report, String fileName, List<byte[]> fileBytes) {
        // Null means no file was sent, so the stored file and file name are left alone below.
        byte[] file = join(fileBytes);
        try {
            // The extension is checked without regard to case; any other file is taken as already
            // compiled and must pass load.
            if (file != null && fileName != null && fileName.toLowerCase().endsWith(".jrxml")) {
                file = compile(file);
            }
            // Loading before any write means a file that is not a compiled report throws
            // JRException and nothing is stored.
            JasperReport jasperReport = file == null ? null : load(file);
            Timestamp now = new Timestamp(System.currentTimeMillis());
            Integer active = Integer.valueOf(report.isActive() ? 1 : 0);
            // An ID of 0 or less marks a new report; the generated key is set on the report so
            // takeParameters and the final getReport use it. The file name is only stored
            // alongside a file.
            if (report.getId() <= 0) {
                report.setId(insert("INSERT INTO Report (name, description, fileName, reportFile, activeFlag,"
                        + " dateLastModified) VALUES (?, ?, ?, ?, ?, ?)", report.getName(), report.getDescription(),
                        file == null ? null : fileName, file, active, now));
            } else if (file == null) {
                // Without a new file, fileName and reportFile keep their stored values.
                db().execute("UPDATE Report SET name = ?, description = ?, activeFlag = ?, dateLastModified = ?"
                        + " WHERE id = ?", report.getName(), report.getDescription(), active, now,
                        Integer.valueOf(report.getId()));
            } else {
                db().execute("UPDATE Report SET name = ?, description = ?, fileName = ?, reportFile = ?, activeFlag = ?,"
                        + " dateLastModified = ? WHERE id = ?", report.getName(), report.getDescription(), fileName,
                        file, active, now, Integer.valueOf(report.getId()));
            }
            // Parameters are synced only when a file arrives, so a plain rename keeps the stored
            // parameters as they are.
            if (jasperReport != null) {
                takeParameters(report.getId(), jasperReport);
            }
        } catch (SQLException e) {
            throw failure("Cannot save report " + report.getName(), e);
        } catch (JRException e) {
            throw failure("Cannot read the file " + fileName + " of report " + report.getName(), e);
        }
        // Re-reading gives the caller the stored state, with each parameter value at its default
        // and no user defaults applied.
        return getReport(report.getId());
    }

    @Override
    public Report findDuplicateReport(Report report) {
        try {
            // Matches names without regard to case and skips the report itself; a new report with
            // ID 0 is checked against all. The lowest ID wins.
            List<Report> reports = readReports("SELECT " + REPORT_COLUMNS + " FROM Report"
                    + " WHERE UPPER(name) = UPPER(?) AND id <> ? ORDER BY id", report.getName(),
                    Integer.valueOf(report.getId()));
            return reports.isEmpty() ? null : reports.get(0);
        } catch (SQLException e) {
            throw failure("Cannot look for a report named " + report.getName(), e);
        }
    }

    @Override
    public List<Report> getReportSearchList(String name, String description, ActiveConst active,
                                            boolean removeRequired) {
        // The always-true start lets every optional filter be appended with AND.
        StringBuilder sql = new StringBuilder("SELECT " + REPORT_COLUMNS + " FROM Report WHERE 1 = 1");
        List<Object> params = new ArrayList<Object>();
        if (name != null && name.length() > 0) {
            sql.append(" AND UPPER(name) LIKE UPPER(?)");
            // The percent signs make this a contains match; any % or _ in the text also acts as a
            // wildcard.
            params.add("%" + name + "%");
        }
        if (description != null && description.length() > 0) {
            sql.append(" AND UPPER(description) LIKE UPPER(?)");
            params.add("%" + description + "%");
        }
        // Without a choice (null) every report is searched.
        if (active == ActiveConst.ACTIVE) {
            sql.append(" AND activeFlag = 1");
        } else if (active == ActiveConst.INACTIVE) {
            sql.append(" AND activeFlag = 0");
        }
        if (removeRequired) {
            // Drops every report that has at least one required parameter, even when that
            // parameter has a default.
            sql.append(" AND NOT EXISTS (SELECT 1 FROM ReportParameter WHERE ReportParameter.reportID = Report.id"
                    + " AND ReportParameter.requiredFlag = 1)");
        }
        sql.append(" ORDER BY name");
        try {
            // Parameters are passed in the same order their placeholders were appended.
            return readReports(sql.toString(), params.toArray());
        } catch (SQLException e) {
            throw failure("Cannot search the reports", e);
        }
    }

    @Override
    public void deleteReport(Report report) {
        Integer reportID = Integer.valueOf(report.getId());
        try {
            // Rows pointing at the report go before the Report row itself, and the file goes with
            // that row.
            db().execute("DELETE FROM ReportParameter WHERE reportID = ?", reportID);
            db().execute("DELETE FROM ReportToTree WHERE reportID = ?", reportID);
            db().execute("DELETE FROM ReportToModule WHERE reportID = ?", reportID);
            db().execute("DELETE FROM Report WHERE id = ?", reportID);
        } catch (SQLException e) {
            throw failure("Cannot delete report " + report.getName(), e);
        }
    }

    /********** Parameters **********/

    @Override
    public void saveParameters(List<ReportParameter> parameters) {
        // A null list does nothing; an empty list also writes nothing.
        if (parameters == null) {
            return;
        }
        try {
            for (ReportParameter parameter : parameters) {
                Integer required = Integer.valueOf(parameter.isRequired() ? 1 : 0);
                // An ID of 0 or less marks a new parameter; a missing class name is stored as the
                // name of java.lang.String.
                if (parameter.getId() <= 0) {
                    parameter.setId(insert("INSERT INTO ReportParameter (reportID, name, description, className,"
                            + " defaultValue, requiredFlag) VALUES (?, ?, ?, ?, ?, ?)",
                            Integer.valueOf(parameter.getReportId()), parameter.getName(), parameter.getDescription(),
                            parameter.getClassName() == null ? String.class.getName() : parameter.getClassName(),
                            parameter.getDefaultValue(), required));
                } else {
                    // Existing parameters change only description, default and required flag; name
                    // and class stay as the report file set them.
                    db().execute("UPDATE ReportParameter SET description = ?, defaultValue = ?, requiredFlag = ?"
                            + " WHERE id = ?", parameter.getDescription(), parameter.getDefaultValue(), required,
                            Integer.valueOf(parameter.getId()));
                }
            }
        } catch (SQLException e) {
            throw failure("Cannot save the report parameters", e);
        }
    }

    @Override
    public void deleteParameters(Report report) {
        try {
            // Each delete is also tied to the report's ID, so a parameter ID belonging to another
            // report removes nothing.
            for (ReportParameter parameter : report.getParameters()) {
                db().execute("DELETE FROM ReportParameter WHERE id = ? AND reportID = ?",
                        Integer.valueOf(parameter.getId()), Integer.valueOf(report.getId()));
            }
        } catch (SQLException e) {
            throw failure("Cannot delete the parameters of report " + report.getName(), e);
        }
    }

    /********** Report trees **********/

    @Override
    public List<ReportTree> getReportTreeListFull(int userID) {
        List<ReportTree> trees = new ArrayList<ReportTree>();
        try {
            // Groups come in the order getUserGroupIDs gives, and each group's root folders
            // (parentID 0) come ordered by sortOrder then ID. A user in no group gets an empty
            // list.
            for (Integer groupID : userGroupLogic.getUserGroupIDs(userID)) {
                for (ReportTree tree : readTrees("SELECT id, parentID, userGroupID, name FROM ReportTree"
                        + " WHERE parentID = 0 AND userGroupID = ? ORDER BY sortOrder, id", groupID)) {
                    // Loads the whole subtree, with two queries per folder.
                    fillTree(tree);
                    trees.add(tree);
                }
            }
        } catch (SQLException e) {
            throw failure("Cannot read the report trees of user " + userID, e);
        }
        return trees;
    }

    @Override
    public ReportTree saveReportTree(ReportTree reportTree) {
        try {
            saveTree(reportTree);
        } catch (SQLException e) {
            throw failure("Cannot save the report tree " + reportTree.getName(), e);
        }
        return reportTree;
    }

    @Override
    public void copyTree(int oldTreeID, ReportTree reportTree) {
        try {
            // Any folder can be the source, not just a root; only its contents are copied, not its
            // own name.
            List<ReportTree> old = readTrees("SELECT id, parentID, userGroupID, name FROM ReportTree WHERE id = ?",
                    Integer.valueOf(oldTreeID));
            if (old.isEmpty()) {
                // Not passed through failure, because only SQLException is caught here, so this
                // goes out unlogged.
                throw new IllegalArgumentException("There is no report tree " + oldTreeID);
            }
            ReportTree source = old.get(0);
            fillTree(source);
            // The same Report objects are filed again; no report rows are duplicated.
            reportTree.setReports(new ArrayList<Report>(source.getReports()));
            // The copies carry ID 0, so saveTree inserts new folders instead of overwriting the
            // source. Any sub-folders the target already had in the database are then deleted by
            // saveTree, while their reports are kept.
            reportTree.setChildren(copyChildren(source.getChildren()));
            saveTree(reportTree);
        } catch (SQLException e) {
            throw failure("Cannot copy the report tree " + oldTreeID, e);
        }
    }

    @Override
    public void deleteReportTree(ReportTree reportTree, boolean deleteReports) {
        try {
            deleteTree(reportTree.getId(), deleteReports);
        } catch (SQLException e) {
            throw failure("Cannot delete the report tree " + reportTree.getName(), e);
        }
    }

    /********** Modules **********/

    @Override
    public List<Module> getModuleList(boolean onlyModules) {
        // The TreeSet removes duplicates and sorts the names, so two beans with one module name
        // give a single entry.
        Set<String> names = new TreeSet<String>();
        if (applicationContext != null) {
            for (EVEModule module : applicationContext.getBeansOfType(EVEModule.class).values()) {
                names.add(module.getModuleName());
            }
        }
        List<Module> modules = new ArrayList<Module>();
        for (String name : names) {
            Module module = new Module();
            module.setName(name);
            if (!onlyModules) {
                // Two extra queries per module; with onlyModules these fields stay unset.
                module.setReports(getModuleReports(name));
                Report defaultReport = getReportByModule(name, null);
                // 0 means the module has no default report.
                module.setDefaultReportId(defaultReport == null ? 0 : defaultReport.getId());
            }
            modules.add(module);
        }
        return modules;
    }

    @Override
    public List<Report> getModuleReports(String moduleName) {
        try {
            return readReports("SELECT Report.id, Report.name, Report.description, Report.fileName, Report.activeFlag"
                    + " FROM Report INNER JOIN ReportToModule ON ReportToModule.reportID = Report.id"
                    + " WHERE ReportToModule.moduleName = ? ORDER BY Report.name", moduleName);
        } catch (SQLException e) {
            throw failure("Cannot read the reports of " + moduleName, e);
        }
    }

    @Override
    public void saveModuleDefaultReports(List<Module> modules) {
        try {
            for (Module module : modules) {
                // A set, so a report listed twice, or also chosen as default, is linked only once.
                Set<Integer> reportIDs = new HashSet<Integer>();
                // A null list keeps the module's stored reports; a non-null list, even an empty
                // one, replaces them.
                if (module.getReports() != null) {
                    for (Report report : module.getReports()) {
                        reportIDs.add(Integer.valueOf(report.getId()));
                    }
                } else {
                    for (Report report : getModuleReports(module.getName())) {
                        reportIDs.add(Integer.valueOf(report.getId()));
                    }
                }
                // The default is always linked, even when it is not in the list.
                if (module.getDefaultReportId() > 0) {
                    reportIDs.add(Integer.valueOf(module.getDefaultReportId()));
                }
                // Example: reports 3 and 5 with default 7 give rows 3 (flag 0), 5 (flag 0) and 7
                // (flag 1) after this delete.
                db().execute("DELETE FROM ReportToModule WHERE moduleName = ?", module.getName());
                for (Integer reportID : reportIDs) {
                    db().execute("INSERT INTO ReportToModule (moduleName, reportID, defaultFlag) VALUES (?, ?, ?)",
                            module.getName(), reportID,
                            Integer.valueOf(reportID.intValue() == module.getDefaultReportId() ? 1 : 0));
                }
            }
        } catch (SQLException e) {
            throw failure("Cannot save the reports of the modules", e);
        }
    }

    /********** Filling **********/

    @Override
    public JasperPrint getJasperPrint(Report report, Map<String, Object> reportParameters, EVEModule module) {
        byte[] file;
        try {
            // The file is read fresh from the database by ID; the file name on the Report object
            // plays no part.
            ResultSet rs = db().select("SELECT reportFile FROM Report WHERE id = ?", Integer.valueOf(report.getId()));
            try {
                file = rs.next() ? rs.getBytes(1) : null;
            } finally {
                rs.getStatement().close();
            }
        } catch (SQLException e) {
            throw failure("Cannot read the file of report " + report.getName(), e);
        }
        if (file == null) {
            // A missing row or an empty file column ends here without going through failure, so it
            // is not logged.
            throw new IllegalStateException("Report " + report.getName() + " has no report file");
        }
        // A copy keeps the caller's map apart from the fill call; a null map fills with no
        // parameters.
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (reportParameters != null) {
            parameters.putAll(reportParameters);
        }
        try {
            // The report runs on the connection of the given module's DBManager, not this logic's,
            // and that connection is not closed here.
            return JasperFillManager.fillReport(load(file), parameters, module.getDBManager().getConnection());
        } catch (JRException e) {
            throw failure("Cannot fill report " + report.getName(), e);
        }
    }

    /********** Helpers **********/

    private DBManager db() {
        return etm.getDBManager();
    }

    /**
     * Returned rather than thrown, so callers write throw failure(...); the new message adds the
     * cause's own message.
     */
    private static IllegalStateException failure(String message, Exception cause) {
        log.error(message, cause);
        return new IllegalStateException(message + ": " + cause.getMessage(), cause);
    }

    /**
     * Runs an insert and gives the ID the new row got.
     */
    private int insert(String sql, Object... params) throws SQLException {
        // Uses the DBManager's connection directly to get generated keys; parameters bind by
        // position, starting at 1.
        PreparedStatement st = db().getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        try {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            st.executeUpdate();
            ResultSet keys = st.getGeneratedKeys();
            // Reads the first generated key; the key result set is closed together with the
            // statement in the finally block.
            keys.next();
            return keys.getInt(1);
        } finally {
            st.close();
        }
    }

    private List<Report> readReports(String sql, Object... params) throws SQLException {
        List<Report> reports = new ArrayList<Report>();
        ResultSet rs = db().select(sql, params);
        try {
            while (rs.next()) {
                Report report = new Report();
                report.setId(rs.getInt(1));
                report.setName(rs.getString(2));
                report.setDescription(rs.getString(3));
                report.setFileName(rs.getString(4));
                // Only 1 counts as active; any other value reads as inactive.
                report.setActive(rs.getInt(5) == 1);
                reports.add(report);
            }
        } finally {
            rs.getStatement().close();
        }
        return reports;
    }

    private List<ReportParameter> readParameters(int reportID) throws SQLException {
        List<ReportParameter> parameters = new ArrayList<ReportParameter>();
        ResultSet rs = db().select("SELECT id, name, description, className, defaultValue, requiredFlag"
                + " FROM ReportParameter WHERE reportID = ? ORDER BY sortOrder, id", Integer.valueOf(reportID));
        try {
            while (rs.next()) {
                ReportParameter parameter = new ReportParameter();
                parameter.setId(rs.getInt(1));
                parameter.setReportId(reportID);
                parameter.setName(rs.getString(2));
                parameter.setDescription(rs.getString(3));
                parameter.setClassName(rs.getString(4));
                parameter.setDefaultValue(rs.getString(5));
                // The value starts as the default, so getReport only has to override names the
                // user has defaults for.
                parameter.setValue(rs.getString(5));
                parameter.setRequired(rs.getInt(6) == 1);
                parameters.add(parameter);
            }
        } finally {
            rs.getStatement().close();
        }
        return parameters;
    }

    /**
     * Makes the stored parameters of a report those its file asks for: kept ones keep their
     * description, default and required flag; new ones are required when the file gives them no
     * default; ones the file no longer has are deleted.
     */
    private void takeParameters(int reportID, JasperReport jasperReport) throws SQLException {
        // Stored parameters keyed by name; whatever is still in the map after the loop is missing
        // from the file.
        Map<String, ReportParameter> stored = new HashMap<String, ReportParameter>();
        for (ReportParameter parameter : readParameters(reportID)) {
            stored.put(parameter.getName(), parameter);
        }
        int sortOrder = 0;
        for (JRParameter jrParameter : jasperReport.getParameters()) {
            // Built-in and non-prompting parameters are skipped and take no sort position.
            if (jrParameter.isSystemDefined() || !jrParameter.isForPrompting()) {
                continue;
            }
            // Positions are 1-based in file order: with a built-in A followed by prompting B and
            // C, B gets 1 and C gets 2.
            sortOrder++;
            ReportParameter kept = stored.remove(jrParameter.getName());
            if (kept == null) {
                insert("INSERT INTO ReportParameter (reportID, name, description, className, requiredFlag, sortOrder)"
                        + " VALUES (?, ?, ?, ?, ?, ?)", Integer.valueOf(reportID), jrParameter.getName(),
                        jrParameter.getDescription(), jrParameter.getValueClassName(),
                        Integer.valueOf(jrParameter.getDefaultValueExpression() == null ? 1 : 0),
                        Integer.valueOf(sortOrder));
            } else {
                // A kept parameter takes its class and position from the file; description,
                // default and required flag stay as the user set them.
                db().execute("UPDATE ReportParameter SET className = ?, sortOrder = ? WHERE id = ?",
                        jrParameter.getValueClassName(), Integer.valueOf(sortOrder), Integer.valueOf(kept.getId()));
            }
        }
        // Parameters the file no longer declares are removed.
        for (ReportParameter gone : stored.values()) {
            db().execute("DELETE FROM ReportParameter WHERE id = ?", Integer.valueOf(gone.getId()));
        }
    }

    private List<ReportTree> readTrees(String sql, Object... params) throws SQLException {
        List<ReportTree> trees = new ArrayList<ReportTree>();
        ResultSet rs = db().select(sql, params);
        try {
            while (rs.next()) {
                ReportTree tree = new ReportTree();
                tree.setId(rs.getInt(1));
                tree.setParentId(rs.getInt(2));
                tree.setUserGroupId(rs.getInt(3));
                tree.setName(rs.getString(4));
                trees.add(tree);
            }
        } finally {
            rs.getStatement().close();
        }
        return trees;
    }

    /**
     * Reads the reports and, recursively, the sub-folders of a folder.
     */
    private void fillTree(ReportTree tree) throws SQLException {
        // Reports come in their filed order, with name breaking ties.
        tree.setReports(readReports("SELECT Report.id, Report.name, Report.description, Report.fileName,"
                + " Report.activeFlag FROM Report INNER JOIN ReportToTree ON ReportToTree.reportID = Report.id"
                + " WHERE ReportToTree.reportTreeID = ? ORDER BY ReportToTree.sortOrder, Report.name",
                Integer.valueOf(tree.getId())));
        tree.setChildren(readTrees("SELECT id, parentID, userGroupID, name FROM ReportTree WHERE parentID = ?"
                + " ORDER BY sortOrder, id", Integer.valueOf(tree.getId())));
        // Recursion follows parentID, so the depth of the call stack equals the depth of the
        // folder tree.
        for (ReportTree child : tree.getChildren()) {
            fillTree(child);
        }
    }

    /**
     * Unsaved copies of the folders (IDs 0) holding the same reports.
     */
    private List<ReportTree> copyChildren(List<ReportTree> children) {
        List<ReportTree> copies = new ArrayList<ReportTree>();
        for (ReportTree child : children) {
            ReportTree copy = new ReportTree();
            // Only name, reports and children are copied; saveTree fills in the parent and group
            // of each child from its parent.
            copy.setName(child.getName());
            copy.setReports(new ArrayList<Report>(child.getReports()));
            copy.setChildren(copyChildren(child.getChildren()));
            copies.add(copy);
        }
        return copies;
    }

    private void saveTree(ReportTree tree) throws SQLException {
        // An ID of 0 or less inserts a new folder; the generated ID must be set before the
        // children below point at it.
        if (tree.getId() <= 0) {
            tree.setId(insert("INSERT INTO ReportTree (parentID, userGroupID, name) VALUES (?, ?, ?)",
                    Integer.valueOf(tree.getParentId()), Integer.valueOf(tree.getUserGroupId()), tree.getName()));
        } else {
            db().execute("UPDATE ReportTree SET parentID = ?, userGroupID = ?, name = ? WHERE id = ?",
                    Integer.valueOf(tree.getParentId()), Integer.valueOf(tree.getUserGroupId()), tree.getName(),
                    Integer.valueOf(tree.getId()));
        }
        Integer treeID = Integer.valueOf(tree.getId());
        // The report links are replaced by the current list, numbered from 1 in list order.
        db().execute("DELETE FROM ReportToTree WHERE reportTreeID = ?", treeID);
        int sortOrder = 0;
        for (Report report : tree.getReports()) {
            db().execute("INSERT INTO ReportToTree (reportTreeID, reportID, sortOrder) VALUES (?, ?, ?)", treeID,
                    Integer.valueOf(report.getId()), Integer.valueOf(++sortOrder));
        }
        Set<Integer> keptChildren = new HashSet<Integer>();
        sortOrder = 0;
        for (ReportTree child : tree.getChildren()) {
            // Children always take this folder's ID and user group, whatever values they arrived
            // with.
            child.setParentId(tree.getId());
            child.setUserGroupId(tree.getUserGroupId());
            saveTree(child);
            // A separate update, because the insert and update of saveTree never write sortOrder.
            db().execute("UPDATE ReportTree SET sortOrder = ? WHERE id = ?", Integer.valueOf(++sortOrder),
                    Integer.valueOf(child.getId()));
            keptChildren.add(Integer.valueOf(child.getId()));
        }
        // Stored sub-folders no longer in the list are deleted with their whole subtree, but their
        // reports are kept.
        for (ReportTree stored : readTrees("SELECT id, parentID, userGroupID, name FROM ReportTree WHERE parentID = ?",
                treeID)) {
            if (!keptChildren.contains(Integer.valueOf(stored.getId()))) {
                deleteTree(stored.getId(), false);
            }
        }
    }

    private void deleteTree(int treeID, boolean deleteReports) throws SQLException {
        // Children first, depth-first, so every descendant is deleted before its parent row.
        for (ReportTree child : readTrees("SELECT id, parentID, userGroupID, name FROM ReportTree WHERE parentID = ?",
                Integer.valueOf(treeID))) {
            deleteTree(child.getId(), deleteReports);
        }
        if (deleteReports) {
            for (Report report : readReports("SELECT Report.id, Report.name, Report.description, Report.fileName,"
                    + " Report.activeFlag FROM Report INNER JOIN ReportToTree ON ReportToTree.reportID = Report.id"
                    + " WHERE ReportToTree.reportTreeID = ?", Integer.valueOf(treeID))) {
                // deleteReport removes the report everywhere, including from other trees and
                // modules that also list it.
                deleteReport(report);
            }
        }
        // The folder's report links go before the folder row.
        db().execute("DELETE FROM ReportToTree WHERE reportTreeID = ?", Integer.valueOf(treeID));
        db().execute("DELETE FROM ReportTree WHERE id = ?", Integer.valueOf(treeID));
    }

    /**
     * The pieces of a file sent in parts, joined; null when no file was sent.
     */
    private static byte[] join(List<byte[]> pieces) {
        if (pieces == null || pieces.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] piece : pieces) {
            if (piece != null) {
                out.write(piece, 0, piece.length);
            }
        }
        // If every piece was null or empty, the result is null, the same as no file.
        return out.size() == 0 ? null : out.toByteArray();
    }

    /**
     * A JRXML file compiled to the stored form.
     */
    private static byte[] compile(byte[] jrxml) throws JRException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compiles the JRXML and writes the compiled report to bytes, which are the form stored in
        // reportFile.
        JasperCompileManager.compileReportToStream(new ByteArrayInputStream(jrxml), out);
        return out.toByteArray();
    }

    private static JasperReport load(byte[] file) throws JRException {
        // Anything that loads but is not a JasperReport is rejected with JRException, which
        // saveReport turns into its unreadable-file failure.
        Object loaded = JRLoader.loadObject(new ByteArrayInputStream(file));
        if (!(loaded instanceof JasperReport)) {
            throw new JRException("The file is no compiled report");
        }
        return (JasperReport) loaded;
    }
}
