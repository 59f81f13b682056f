package com.calbetra.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Loggable {

    /**
     * Returns a default slf4j logger for this object, based on the implementing class's name.
     * @return the logger
     */
    default Logger getLogger() {
        // Named after the runtime class, so each implementor logs under its own name.
        return LoggerFactory.getLogger(getClass().getName());
    }
}
