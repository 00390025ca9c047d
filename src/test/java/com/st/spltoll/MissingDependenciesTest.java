package com.st.spltoll;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Run by its own surefire execution in target/, where there is no stm32_series.ini,
 * with only stubs/ on PATH, so that the stand-in cmd finds no perl.
 */
class MissingDependenciesTest extends WindowTest {

    @Test
    void startWithoutTheSeriesFileOrPerlLogsBothAndDisablesTheWindow() throws Exception {
        // The series file is read before the perl check, so its error comes first in the log.
        assertTrue(log().startsWith("Cannot read 'stm32_series.ini'"), log());
        assertTrue(log().contains("Error : cannot find perl"), log());
        assertTrue(view("dashboard").isDisabled());
    }
}
