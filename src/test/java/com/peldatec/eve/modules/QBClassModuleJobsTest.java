/*
 * Exercises the Class module's save, load, list, tree, ID lookup and delete handlers through a
 * ServerFixture shared by all tests. create() saves a new QBClassRecord and returns the ID from
 * the reply, and load() fetches a record core back for editing and saving again. Class 1 is the
 * top parent of every new chain. The checks cover full names joined by colons, a limit of five
 * levels, no cycles, unique names under one parent, and deletes refused because of sub-classes or
 * a registered hook.
 */
package com.peldatec.eve.modules;

import com.jdc.components.ListItem;
import com.jdc.components.NodeItem;
import com.peldatec.common.tables.qbclass.QBClassRecord;
import com.peldatec.eve.ServerFixture;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import javax.swing.tree.DefaultTreeModel;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs of the Class module (the accounting classes), as a client runs them on the started
 * server, with the tree's rules.
 */
class QBClassModuleJobsTest
{
    private static final String MODULE = QBClassModule.MODULE_NAME;

    private static ServerFixture fixture;

    @BeforeAll
    static void start() throws Exception
    {
        fixture = new ServerFixture("qbclassjobs");
    }

    @AfterAll
    static void stop()
    {
        fixture.close();
    }


    /**
     * Every save, new or existing, goes through saveQBClass with the record core under
     * KEY_QBCLASS_RECORD; the caller checks the reply type.
     */
    private static EVEvent save(RecordCore core)
    {
        return fixture.call(MODULE, "saveQBClass", QBClassModule.KEY_QBCLASS_RECORD, core);
    }

    /** A new class saved under the parent; its ID. */
    private static int create(String name, int parentID)
    {
        QBClassRecord record = new QBClassRecord();
        // Defaults are set first so that only the name and the parent need filling; a failed save
        // shows the reply's MESSAGE.
        record.setDefaultValues();
        record.setName(name);
        record.setParentID(parentID);
        EVEvent reply = save(record.getCore());
        assertEquals(102, reply.getMessageType(), reply.getString(KeyConst.MESSAGE));
        return ((RecordCore) reply.getObject(QBClassModule.KEY_QBCLASS_RECORD)).getID();
    }

    private static RecordCore load(int id)
    {
        return (RecordCore) fixture.call(MODULE, "getQBClass", QBClassModule.KEY_QBCLASS_ID, id)
                .getObject(QBClassModule.KEY_QBCLASS_RECORD);
    }

    @Test
    @SuppressWarnings("unchecked")
    void classesAreSavedLoadedListedAndShownAsATree()
    {
        int east = create("East", 1);
        int boston = create("Boston", east);
        // Closed is created, loaded back and made inactive, so its second save updates an existing
        // row.
        QBClassRecord closed = new QBClassRecord(load(create("Closed", 1)));
        closed.setActiveFlag(false);
        // As right after the start, no tree is held yet when an existing class is saved.
        fixture.context.getBean(QBClassModule.class).onInit();
        assertEquals(102, save(closed.getCore()).getMessageType());

        EVEvent loaded = fixture.call(MODULE, "getQBClass", QBClassModule.KEY_QBCLASS_ID, boston);
        // The full name joins the names from the top level down with colons; class 1 does not
        // appear in it.
        assertEquals("East:Boston", loaded.getString(QBClassModule.KEY_QBCLASS_FULL_NAME));
        // The check is "at least four" because other tests add classes to the same database.
        assertTrue(((List<?>) fixture.call(MODULE, "getQBClasses").getObject(QBClassModule.KEY_QBCLASS_LIST)).size() >= 4);

        // The item list holds every class by its full name, inactive ones included, while the
        // active list leaves Closed out.
        List<ListItem> all = (List<ListItem>) fixture.call(MODULE, "getQBClassItemList", "objectID",
                QBClassModule.SOURCE_ITEM_LIST).getObject("repositoryData");
        assertTrue(all.stream().anyMatch(item -> "East:Boston".equals(item.getValue())));
        assertTrue(all.stream().anyMatch(item -> "Closed".equals(item.getValue())));
        List<ListItem> active = (List<ListItem>) fixture.call(MODULE, "getQBClassActiveItemList", "objectID",
                QBClassModule.SOURCE_ACTIVE_LIST).getObject("repositoryData");
        assertTrue(active.stream().noneMatch(item -> "Closed".equals(item.getValue())));

        DefaultTreeModel tree = (DefaultTreeModel) fixture.call(MODULE, "getTree", "objectID",
                QBClassModule.SOURCE_TREE_LIST).getObject("repositoryData");
        // The tree's root is labelled "Classes" and its children are the top-level classes; East
        // is found by its label and Boston must be its first child.
        NodeItem root = (NodeItem) tree.getRoot();
        assertEquals("Classes", root.toString());
        NodeItem eastNode = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            if ("East".equals(root.getChildAt(i).toString())) {
                eastNode = (NodeItem) root.getChildAt(i);
            }
        }
        assertEquals("Boston", eastNode.getChildAt(0).toString());
    }

    @Test
    void aClassIDIsFoundOrCreatedByFullName() throws Exception
    {
        // With KEY_CREATE false, an unknown full name gives -1.
        EVEvent missing = fixture.call(MODULE, "getQBClassID", QBClassModule.KEY_QBCLASS_NAME, "West:Denver",
                QBClassModule.KEY_CREATE, false);
        assertEquals(-1, missing.getInt(QBClassModule.KEY_QBCLASS_ID));

        // With KEY_CREATE true the path is created and the ID returned is that of the last name,
        // Denver; asking again without create finds the same ID.
        int denver = fixture.call(MODULE, "getQBClassID", QBClassModule.KEY_QBCLASS_NAME, "West:Denver",
                QBClassModule.KEY_CREATE, true).getInt(QBClassModule.KEY_QBCLASS_ID);
        assertEquals("Denver", fixture.value(String.class, "SELECT name FROM QBClass WHERE id = ?", denver));
        assertEquals(denver, fixture.call(MODULE, "getQBClassID", QBClassModule.KEY_QBCLASS_NAME, "West:Denver",
                QBClassModule.KEY_CREATE, false).getInt(QBClassModule.KEY_QBCLASS_ID));
    }

    @Test
    void theTreeKeepsFiveLevelsNoCyclesAndUniqueNamesUnderAParent() throws Exception
    {
        int parent = 1;
        int[] levels = new int[5];
        for (int i = 0; i < 5; i++) {
            // Each new class becomes the parent of the next one, so levels[0] is L1 under class 1
            // and levels[4] is L5 at the fifth level.
            levels[i] = parent = create("L" + (i + 1), parent);
        }
        // A sixth level is refused, and so is a class with a child moved to the fifth.
        QBClassRecord sixth = new QBClassRecord();
        sixth.setDefaultValues();
        sixth.setName("L6");
        sixth.setParentID(levels[4]);
        // L6 would sit at a sixth level, so the save is refused and no row is written.
        assertEquals(201, save(sixth.getCore()).getMessageType());
        assertNull(fixture.value(Integer.class, "SELECT id FROM QBClass WHERE name = 'L6'"));
        int top = create("Top", 1);
        int child = create("Child", top);
        // Moving Top, which has Child, under L4 would put Top at level five and Child at six, so
        // the move is refused.
        QBClassRecord moved = new QBClassRecord(load(top));
        moved.setParentID(levels[3]);
        assertEquals(201, save(moved.getCore()).getMessageType());

        // A class cannot go under its own child.
        moved.setParentID(child);
        EVEvent cycle = save(moved.getCore());
        assertEquals(201, cycle.getMessageType());
        assertEquals("Class cannot be a child of itself.", cycle.getString(KeyConst.MESSAGE));
        // After both refused saves, Top's parent is still 1.
        assertEquals(1, fixture.value("SELECT parentID FROM QBClass WHERE id = ?", top));

        // The same name may not be used twice under one parent, but may under another.
        QBClassRecord twin = new QBClassRecord();
        twin.setDefaultValues();
        twin.setName("Child");
        twin.setParentID(top);
        // A second Child under Top is refused and only one Child row exists; create("Child", 1)
        // then asserts its own success, showing the same name is allowed under another parent.
        assertEquals(201, save(twin.getCore()).getMessageType());
        assertEquals(1, fixture.value("SELECT COUNT(*) FROM QBClass WHERE name = 'Child'"));
        create("Child", 1);
    }

    /** A hook on the class table that refuses every delete. */
    public static class VetoHook
    {
        /**
         * A non-zero return for a delete is what the delete test relies on to stop it; every other
         * change returns 0.
         */
        public int onClassChanged(EVEvent event)
        {
            return event.getBoolean("isRecordDeleted") ? 1 : 0;
        }
    }

    @Test
    void aDeleteIsRefusedWithSubClassesOrByAHookAndClearsLocationGroupsOtherwise() throws Exception
    {
        int north = create("North", 1);
        int york = create("York", north);
        // North has York below it, so deleting North is refused with this message.
        EVEvent refused = fixture.call(MODULE, "deleteQBClass", QBClassModule.KEY_QBCLASS_ID, north);
        assertEquals(201, refused.getMessageType());
        assertEquals("Can't delete a class that has sub-classes underneath it.", refused.getString(KeyConst.MESSAGE));

        // A location group is tied to York to show that a refused delete keeps the link and an
        // allowed delete clears it.
        fixture.dbm.execute("INSERT INTO LocationGroup (name, qbClassID, activeFlag) VALUES (?, ?, 1)", "York Store", york);
        fixture.dbm.commit();
        QBClassModule module = fixture.context.getBean(QBClassModule.class);
        VetoHook hook = new VetoHook();
        // The hook is registered directly on the module's broadcaster for the class table and
        // removed in finally, so the last delete below runs without it.
        module.getBroadcaster().registerHook(QBClassRecord.TABLE_ID, hook, "onClassChanged");
        try {
            EVEvent vetoed = fixture.call(MODULE, "deleteQBClass", QBClassModule.KEY_QBCLASS_ID, york);
            assertEquals(201, vetoed.getMessageType());
        }
        finally {
            module.getBroadcaster().unregisterHook(QBClassRecord.TABLE_ID, hook, "onClassChanged");
        }
        assertEquals(york, fixture.value("SELECT qbClassID FROM LocationGroup WHERE name = 'York Store'"));
        assertNotNull(fixture.value(Integer.class, "SELECT id FROM QBClass WHERE id = ?", york));

        assertEquals(102, fixture.call(MODULE, "deleteQBClass", QBClassModule.KEY_QBCLASS_ID, york).getMessageType());
        assertNull(fixture.value(Integer.class, "SELECT id FROM QBClass WHERE id = ?", york));
        // After York is deleted, the group's qbClassID is 0.
        assertEquals(0, fixture.value("SELECT qbClassID FROM LocationGroup WHERE name = 'York Store'"));
    }
}
