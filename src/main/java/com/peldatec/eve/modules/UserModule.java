/*
 * Serves client requests on system users: fetching a user's details by ID, and deleting a user
 * after a pre-delete trigger lets other modules veto it. For a new user it also builds a report
 * tree. It does this by making a user group with the user as its only member, then a root report
 * folder owned by that group. Both client calls look the user up through findUser, which turns an
 * unknown ID into an exception rather than a null.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.usergroup.UserGroupManager;
import com.peldatec.common.tables.usergroup.UserGroupRecord;
import com.peldatec.common.tables.usergrouprel.UserGroupRelManager;
import com.peldatec.common.tables.usergrouprel.UserGroupRelRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.logic.extra.LogicReport;
import com.peldatec.eve.modules.logic.setup.LogicUser;
import com.dortevia.fbdata.reports.ReportTree;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.annotation.Transactional;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The user module: the SysUser rows. Deleting a user first asks the modules that keep user names
 * (their TRIGGER_DELETE_PRE hooks read KEY_USER_NAME); any of them can refuse.
 */
public class UserModule extends EVEModule
{
    public static final String MODULE_NAME = "User";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    /**
     * Fired before a user is deleted, with KEY_USER_NAME; a non-zero answer stops the delete.
     */
    public static final int TRIGGER_DELETE_PRE = "user Delete Pre".hashCode();

    /**
     * KEY_USER_ID carries the ID in requests, KEY_USER_NAME goes into the pre-delete trigger
     * event, and KEY_USER holds the returned record core.
     */
    public static final String KEY_USER_ID = "User ID";
    public static final String KEY_USER_NAME = "User Name";
    public static final String KEY_USER = "User";

    private LogicUser userLogic;

    public UserModule(LogicUser userLogic)
    {
        this.userLogic = userLogic;
    }

    @Override
    public String getModuleName()
    {
        return MODULE_NAME;
    }

    @Override
    public String[] getAccessList()
    {
        return ACCESS_KEY_LIST;
    }

    /**
     * The user KEY_USER_ID, as its record's core in KEY_USER.
     */
    @ClientCalled
    public EVEvent getUserDetails(EVEvent request)
    {
        EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        try {
            // An unknown ID makes findUser throw, and the catch below turns that into an exception
            // event for the client instead of a response without a user.
            SysUserRecord user = findUser(request.getInt(KEY_USER_ID));
            response.addObject(KEY_USER, user.getCore());
        }
        catch (Exception e) {
            response = EVEventUtil.exceptionEvent(request, e);
        }
        return response;
    }

    /**
     * Deletes the user KEY_USER_ID unless a hook of TRIGGER_DELETE_PRE refuses, and commits.
     */
    @ClientCalled
    @Transactional
    public EVEvent deleteUser(EVEvent request) throws Exception
    {
        // The user is loaded first so its name can go into the trigger event. An unknown ID throws
        // here, before any trigger fires, and is passed to the caller rather than caught as in
        // getUserDetails.
        SysUserRecord user = findUser(request.getInt(KEY_USER_ID));
        // deleteRecord gets the record, the pre-delete trigger ID, an event carrying the user
        // name, and a function that builds the refusal from the user; for a user named clerk the
        // refusal reads "The user clerk is in use and cannot be deleted."
        return deleteRecord(request, user, null, TRIGGER_DELETE_PRE, triggerEvent(KEY_USER_NAME, user.getUserName()),
                u -> new Exception("The user " + u.getUserName() + " is in use and cannot be deleted."), null);
    }

    /**
     * Gives a new user a report tree of its own. Report trees belong to user groups, so the user
     * gets a group of its own, named after it, whose root folder of reports is named after it too.
     * Not committed here.
     */
    public void createReportTreeForUser(SysUserRecord user) throws SQLException
    {
        // The group is saved before its ID is read for the membership row and the tree, so both
        // point to the stored group; the order group, membership, tree has to hold.
        UserGroupRecord group = new UserGroupManager(getDBManager()).getNewRecord();
        group.setName(user.getUserName());
        save(group);
        UserGroupRelRecord membership = new UserGroupRelManager(getDBManager()).getNewRecord();
        membership.setGroupID(group.getID());
        membership.setUserID(user.getID());
        save(membership);
        ReportTree tree = new ReportTree();
        tree.setName(user.getUserName());
        // A parent ID of 0 makes this tree a root folder, and the empty child and report lists
        // start it with no subfolders and no reports.
        tree.setParentId(0);
        tree.setUserGroupId(group.getID());
        tree.setChildren(new ArrayList<ReportTree>());
        tree.setReports(new ArrayList<>());
        // The report logic is fetched with getInstance, because this module holds no LogicReport
        // field of its own.
        getInstance(LogicReport.class).saveReportTree(tree);
    }

    /**
     * Callers never see null from here: an ID with no row raises an exception naming it, such as
     * "There is no user 42."
     */
    private SysUserRecord findUser(int userID) throws Exception
    {
        SysUserRecord user = new SysUserManager(getDBManager()).findByID(userID);
        if (user == null) {
            throw new Exception("There is no user " + userID + ".");
        }
        return user;
    }
}
