package com.velrator.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Supplies the request and response heads with their journal number, date and time.
 */
public class VelraTorSDK {

    /**
     * Shared by every caller in this class loader; incrementAndGet hands concurrent callers
     * distinct numbers.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private VelraTorSDK() {
    }

    /**
     * A fresh request journal number: the current time to the millisecond, then a six-digit
     * sequence that makes it unique within this class loader.
     */
    public static String getRandom() {
        // A new SimpleDateFormat per call, since one instance is not thread-safe. 17 time digits
        // plus 6 sequence digits give 23; the sequence wraps at 1000000.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
                + String.format("%06d", SEQUENCE.incrementAndGet() % 1000000);
    }

    /** Today as yyyyMMdd. */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /** The time of day as HHmmss. */
    public static String getCurrentTime() {
        return new SimpleDateFormat("HHmmss").format(new Date());
    }
}
