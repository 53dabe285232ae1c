package com.peldatec.eve.modules.logic.extra;

/**
 * The shipping terms logic behind the shipping terms module.
 */
public interface LogicShipTerms {
}
