package com.peldatec.eve.modules.logic.setup;

/**
 * The user logic behind the user module.
 */
public interface LogicUser {
}
