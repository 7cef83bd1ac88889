/*
 * Stand-in for the host platform's sequence: the time to the millisecond and a counter, unique
 * within one machine.
 */
package kd.ebg.aqap.common.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class Sequence {

    private static final AtomicInteger counter = new AtomicInteger();

    public static String genSequence() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + String.format("%03d", counter.incrementAndGet() % 1000);
    }
}
