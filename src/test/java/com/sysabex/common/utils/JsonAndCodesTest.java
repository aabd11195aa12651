/*
 * Checks three helpers. Every TransactCode maps back from its integer value, and an unrecognised
 * value maps to UNKNOWN. JSONSerializeHelper reads absent or JSON-null keys as null for strings,
 * objects and arrays, as -1 for numbers, and reads an int 0 as false. convertDateToMillis reads a
 * timestamp ending in Z as UTC whatever the default time zone.
 */
package com.sysabex.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonAndCodesTest {

    @Test
    public void transactCodesRoundTripAndForeignCodesAreUnknown() {
        for (TransactCode code : TransactCode.values()) {
            // valueOf(int) reverses getValue for every constant, which also shows that no two
            // constants share a value.
            assertEquals(code, TransactCode.valueOf(code.getValue()));
        }
        // a system transaction such as INTERFACE_TRANSACTION reaches the binder's default branch
        assertEquals(TransactCode.UNKNOWN, TransactCode.valueOf(0x5f4e5446));
    }

    @Test
    public void absentAndNullKeysReadAsNotSet() throws Exception {
        JSONObject object = new JSONObject("{\"s\":null,\"n\":null,\"f\":0}");

        assertNull(JSONSerializeHelper.getString(object, "s"));
        assertNull(JSONSerializeHelper.getString(object, "absent"));
        // -1 marks a number that is missing or null, so a stored -1 reads the same as one that was
        // never set.
        assertEquals(-1, JSONSerializeHelper.getInt(object, "n"));
        assertEquals(-1, JSONSerializeHelper.getLong(object, "absent"));
        assertFalse(JSONSerializeHelper.getBooleanFromInt(object, "f"));
        assertNull(JSONSerializeHelper.getJSONObject(object, "absent"));
        assertNull(JSONSerializeHelper.getJSONArray(object, "s"));
    }

    @Test
    public void serverTimeEndingInZIsReadAsUtcInAnyZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // If the Z were ignored, this non-UTC default zone would shift the result by three
            // hours. The finally block restores the zone so later tests are not affected.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
            // Ten seconds after the epoch in UTC is 10000 ms.
            assertEquals(10000L, StringUtils.convertDateToMillis("1970-01-01T00:00:10Z"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
