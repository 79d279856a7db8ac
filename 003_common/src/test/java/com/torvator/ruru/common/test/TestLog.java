package com.torvator.ruru.common.test;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Collects what the services log through java.util.logging, from its creation until stop.
 */
public final class TestLog {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final StreamHandler handler = new StreamHandler(out, new SimpleFormatter());

    public TestLog() {
        Logger.getLogger("").addHandler(handler);
    }

    /** Stops collecting and returns what was logged. */
    public String stop() {
        Logger.getLogger("").removeHandler(handler);
        handler.flush();
        return out.toString();
    }
}
