/*
 * An unchecked exception, so add and get can throw it without declaring it.
 */
package com.torvator.ruru.common.tps;

public class QueueAboutToStopException extends RuntimeException {

    public QueueAboutToStopException(String s) {
        super(s);
    }
}
