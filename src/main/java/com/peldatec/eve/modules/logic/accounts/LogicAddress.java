package com.peldatec.eve.modules.logic.accounts;

/**
 * The address logic behind the address and purchase order modules.
 */
public interface LogicAddress {
}
