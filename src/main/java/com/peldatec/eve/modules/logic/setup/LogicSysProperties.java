package com.peldatec.eve.modules.logic.setup;

import com.peldatec.eve.modules.EVEModule;

/**
 * The system settings logic behind the system properties module; the numbered settings are
 * handed out by LogicSysPropertiesImpl.getIncProperty.
 */
public interface LogicSysProperties {

    /**
     * The module this logic hands to SapiFactory.
     */
    public void setModuleForSAPI(EVEModule module);
}
