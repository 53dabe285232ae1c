package com.peldatec.eve.modules.logic.setup;

import java.util.List;

/**
 * The user group logic behind the user group module; the report logic asks it which groups a
 * user belongs to, because each group has its own report tree.
 */
public interface LogicUserGroup {

    /**
     * The IDs of the groups the user belongs to, in ID order.
     */
    public List<Integer> getUserGroupIDs(int userID);
}
