/*
 * Checks the helpers in functions that the screens rely on. It covers the code and history
 * searches, the CRC32 checksum format, reading and removing saved values, and the size text with
 * its unit steps.
 */
package com.vellaria.reseller;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The rules in functions that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {

    @Test
    public void searchJsonMatchesEachFieldIgnoringCaseOnceAndSkipsItemsMissingAField() throws Exception {
        // The third code has no t field, and the fourth matches "kitchen" only through its c
        // field.
        JSONArray codes = new JSONArray("[{c:'111',t:'IPTV',d:'1 Month',n:'Kitchen'},"
                + "{c:'222',t:'iptv',d:'1 Year',n:'kitchen 111'},"
                + "{c:'333',d:'1 Month',n:'kitchen'},"
                + "{c:'KITCHEN',t:'x',d:'x',n:'x'}]");

        // "111" matches the first code by c and the second by its note "kitchen 111".
        assertEquals("[\"111\",\"222\"]", field(functions.SearchJSON("111", codes), "c"));
        assertEquals("[\"111\",\"222\"]", field(functions.SearchJSON("IPtv", codes), "c"));
        // The third code also has d "1 Month" but lacks t, so it is skipped.
        assertEquals("[\"111\"]", field(functions.SearchJSON("month", codes), "c"));
        // Matches ignore case: "Kitchen", "kitchen 111" and "KITCHEN" all match, and the third
        // code is again skipped.
        assertEquals("[\"111\",\"222\",\"KITCHEN\"]", field(functions.SearchJSON("kitchen", codes), "c"));
        // An empty query returns all four, including the code that lacks t.
        assertEquals(4, functions.SearchJSON("", codes).length());
    }

    @Test
    public void searchHistoryMatchesCostBalanceDateAndNoteAndSkipsItemsMissingAField() throws Exception {
        JSONArray history = new JSONArray("[{cost:'2.00',balance:'10.50',date:'2026-05-20',note:'Add 1 Month'},"
                + "{cost:'5.00',balance:'5.50',date:'2026-06-01',note:'RENEW'},"
                + "{cost:'9.00',date:'2026-07-01',note:'renew'}]");

        // ".50" matches the balances 10.50 and 5.50; the third entry has no balance and is
        // skipped.
        assertEquals("[\"2.00\",\"5.00\"]", field(functions.SearchHistory(".50", history), "cost"));
        assertEquals("[\"5.00\"]", field(functions.SearchHistory("5.00", history), "cost"));
        assertEquals("[\"5.00\"]", field(functions.SearchHistory("06-01", history), "cost"));
        // "Renew" matches "RENEW"; the lowercase "renew" entry has no balance, so it is left out.
        assertEquals("[\"5.00\"]", field(functions.SearchHistory("Renew", history), "cost"));
    }

    /**
     * Collects one field from each item, so a test can compare a search result as a short JSON
     * string.
     */
    static String field(JSONArray items, String name) throws Exception {
        JSONArray values = new JSONArray();
        for (int i = 0; i < items.length(); i++) values.put(items.getJSONObject(i).getString(name));
        return values.toString();
    }

    @Test
    public void crc32IsUnsignedDecimal() {
        // The checksum is the unsigned value written in decimal; empty input gives "0".
        assertEquals("3421780262", functions.CRC32("123456789"));
        assertEquals("0", functions.CRC32(""));
    }

    @Test
    public void getDataReadsUnsetAndRemovedKeysAsEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", functions.GetData(context, "never"));
        // SetData returns "" here; a null value removes the key, which then reads as "" again.
        assertEquals("", functions.SetData(context, "user", "reseller"));
        assertEquals("reseller", functions.GetData(context, "user"));
        functions.SetData(context, "user", null);
        assertEquals("", functions.GetData(context, "user"));
    }

    @Test
    public void getSizeChangesUnitAtEachPowerOf1024() {
        // A fixed locale keeps the decimal separator a point in the expected strings.
        Locale.setDefault(Locale.US);
        // Below 1024 the unit is plain Bytes. KB/s is rounded to a whole number: 1536 is 1.5,
        // shown as "2", and 1048575 shows "1024 KB/s" instead of switching to MB. From MB up the
        // value has two decimals.
        assertEquals("1023 Bytes", functions.getSize(1023));
        assertEquals("1 KB/s", functions.getSize(1024));
        assertEquals("2 KB/s", functions.getSize(1536));
        assertEquals("1024 KB/s", functions.getSize(1048575));
        assertEquals("1.00 MB/s", functions.getSize(1048576));
        assertEquals("1.50 MB/s", functions.getSize(1572864));
        assertEquals("1.00 GB/s", functions.getSize(1073741824));
        assertEquals("1.00 TB/s", functions.getSize(1099511627776L));
    }
}
