package com.peldatec.eve.modules.logic.manufacturing;

/**
 * The work order logic behind the work order module.
 */
public interface LogicWorkOrder {
}
