/*
 * Tests CommonUtils helpers on direct inputs: list renumbering, retry, fenced-JSON extraction,
 * tsm_param updates, age, match-level bands and image URLs. The tsm_param test also counts the
 * stored rows.
 */
package kd.tdc.tsm.business.infra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;

class CommonUtilsTest {

    @Test
    void splitNumberedItemsRenumbersEachListForm() {
        // Each list form becomes "n. item;" lines joined by newlines and numbered from 1, whatever
        // numbers the input used.
        assertEquals("1. Java;\n2. SQL;", CommonUtils.splitNumberedItems("[\"Java\", \"SQL\"]"));
        // The input numbers 3 and 4 are discarded, and "、" is accepted as a marker like ".".
        assertEquals("1. Java;\n2. SQL;", CommonUtils.splitNumberedItems("3. Java 4、SQL;"));
        // Full-width digits and points are read as markers too.
        assertEquals("1. Java;\n2. SQL;", CommonUtils.splitNumberedItems("１．Java ２．SQL"));
        // Numbers in ASCII or full-width brackets are read as markers as well.
        assertEquals("1. Java;\n2. SQL;", CommonUtils.splitNumberedItems("(1) Java （2） SQL"));
        // "3.5" inside an item stays part of the item and does not start a new one.
        assertEquals("1. Java, 3.5 years;\n2. SQL;", CommonUtils.splitNumberedItems("1. Java, 3.5 years 2. SQL"));
        // Full-width or ASCII semicolons split items, and a trailing blank item is dropped.
        assertEquals("1. Java;\n2. SQL;", CommonUtils.splitNumberedItems("Java；SQL; "));
        assertEquals("", CommonUtils.splitNumberedItems(" "));
    }

    @Test
    void callWithRetryReturnsFirstAcceptedElseLastResult() {
        AtomicInteger calls = new AtomicInteger();
        // The supplier counts its calls. The result 2 is the first accepted one, so the second
        // call ends the retries.
        assertEquals(2, CommonUtils.callWithRetry(calls::incrementAndGet, r -> r >= 2, 5));
        assertEquals(2, calls.get());
        calls.set(0);
        // When no result is accepted, all 3 calls run and the last result is returned.
        assertEquals(3, CommonUtils.callWithRetry(calls::incrementAndGet, r -> false, 3));
        calls.set(0);
        // The second call throws, yet the first call's result 1 is returned and no exception
        // escapes.
        assertEquals(1, CommonUtils.callWithRetry(() -> {
            if (calls.incrementAndGet() > 1) {
                throw new IllegalStateException("down");
            }
            return 1;
        }, r -> false, 2));
    }

    @Test
    void extractJsonFromMarkdownTakesTheFencedBody() {
        // The fence label matches regardless of case. Unfenced text is trimmed, and blank input
        // gives null.
        assertEquals("{\"a\": 1}", CommonUtils.extractJsonFromMarkdown("reply:\n```JSON\n{\"a\": 1}\n```\nbye"));
        assertEquals("{\"a\": 1}", CommonUtils.extractJsonFromMarkdown("  {\"a\": 1} "));
        assertNull(CommonUtils.extractJsonFromMarkdown(" "));
    }

    @Test
    void updateParamConfigInsertsThenUpdatesOneRow() {
        // An unknown param reads as "".
        assertEquals("", CommonUtils.getValueByConfigNum("CommonUtilsTestParam"));
        CommonUtils.updateParamConfig("CommonUtilsTestParam", "first");
        CommonUtils.updateParamConfig("CommonUtilsTestParam", "second");
        assertEquals("second", CommonUtils.getValueByConfigNum("CommonUtilsTestParam"));
        // The second update replaces the value in place, leaving one row for the number.
        assertEquals(1, new HRBaseServiceHelper("tsm_param").query("id",
                new QFilter[]{new QFilter("number", "=", "CommonUtilsTestParam")}).length);
    }

    @Test
    void calculateAgeCountsWholeYearsAndRefusesFutureOrNull() {
        LocalDate today = LocalDate.now();
        // One day short of the 30th birthday gives 29, so only whole years count.
        assertEquals(30, CommonUtils.calculateAge(date(today.minusYears(30))));
        assertEquals(29, CommonUtils.calculateAge(date(today.minusYears(30).plusDays(1))));
        // A birth date in the future, or null, throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CommonUtils.calculateAge(date(today.plusDays(1))));
        assertThrows(IllegalArgumentException.class, () -> CommonUtils.calculateAge(null));
    }

    @Test
    void getMatchLevelMapsBandsAndRefusesOutOfRange() {
        // The bands are 80 and up, 40 up to below 80 (79.99 is MATCHED), exactly 40, and below 40
        // (39.9).
        assertEquals(CommonUtils.FULLY_MATCHED, CommonUtils.getMatchLevel(new BigDecimal("80")));
        assertEquals(CommonUtils.MATCHED, CommonUtils.getMatchLevel(new BigDecimal("79.99")));
        assertEquals(CommonUtils.NOT_MATCHED, CommonUtils.getMatchLevel(new BigDecimal("40")));
        assertEquals(CommonUtils.COMPLETELY_UNMATCHED, CommonUtils.getMatchLevel(new BigDecimal("39.9")));
        // Values above 100, negative values and null give "".
        assertEquals("", CommonUtils.getMatchLevel(new BigDecimal("100.01")));
        assertEquals("", CommonUtils.getMatchLevel(new BigDecimal("-1")));
        assertEquals("", CommonUtils.getMatchLevel(null));
    }

    @Test
    void getImageFullUrlResolvesOnlyRelativePaths() {
        // A relative path is trimmed and given the image base URL. A URL whose scheme is in any
        // case is returned as it is, and empty input gives "".
        assertEquals("http://localhost:8080/image/tsm/a.png", CommonUtils.getImageFullUrl(" tsm/a.png "));
        assertEquals("HTTPS://cdn/a.png", CommonUtils.getImageFullUrl("HTTPS://cdn/a.png"));
        assertEquals("", CommonUtils.getImageFullUrl(""));
    }

    private static Date date(LocalDate localDate) {
        // The date is taken at the start of that day in the system time zone.
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
