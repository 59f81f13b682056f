/*
 * Checks that an empty class implementing Loggable gets a default logger named after its own
 * class.
 */
package com.calbetra.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LoggableTest {

    static class Service implements Loggable {
    }

    @Test
    void defaultLoggerIsNamedAfterTheImplementingClass() {
        assertEquals(Service.class.getName(), new Service().getLogger().getName());
    }
}
