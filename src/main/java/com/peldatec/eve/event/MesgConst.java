package com.peldatec.eve.event;

/**
 * The message types of an event.
 */
public interface MesgConst
{
    /** A request to a module's handler. */
    int MESG_REQUEST = 101;
    /** The answer to a request. */
    int MESG_RESPONSE = 102;
    /** An answer that carries list data. */
    int MESG_LIST_DATA = 105;
    /** The answer to a request that failed. */
    int MESG_ERROR = 201;
    /** A broadcast telling clients that records of a table changed. */
    int MESG_RECORD_CHANGED = 550;
}
