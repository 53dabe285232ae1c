package com.peldatec.eve.modules.logic.extra;

/**
 * The carrier logic behind the carrier module.
 */
public interface LogicCarrier {
}
