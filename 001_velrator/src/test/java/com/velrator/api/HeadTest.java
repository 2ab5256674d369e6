/*
 * Checks that a new RequestHead fills its journal number, date and time with fixed-length digit
 * strings and that a new ResponseHead fills only its response date and time.
 */
package com.velrator.api;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeadTest {

    @Test
    public void headsCarryJournalNumberDateAndTime() {
        RequestHead first = new RequestHead();
        RequestHead second = new RequestHead();
        // 23 digits is the width VelraTorSDK.getRandom yields: 17 for yyyyMMddHHmmssSSS and 6 for
        // the sequence.
        assertTrue(first.getRqsJrnlNo(), first.getRqsJrnlNo().matches("\\d{23}"));
        assertTrue(first.getRqsDate().matches("\\d{8}"));
        assertTrue(first.getRqsTime().matches("\\d{6}"));
        assertNotEquals(first.getRqsJrnlNo(), second.getRqsJrnlNo());

        ResponseHead response = new ResponseHead();
        assertNull(response.getRqsJrnlNo());
        assertTrue(response.getRspDate().matches("\\d{8}"));
        assertTrue(response.getRspTime().matches("\\d{6}"));
    }
}
