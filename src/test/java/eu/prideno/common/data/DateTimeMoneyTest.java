/*
 * Checks DateTime parsing, formatting, arithmetic and comparison, Money parsing and arithmetic,
 * millisecond handling, and that formatting a DateTime on four threads at once gives stable
 * results.
 */
package eu.prideno.common.data;

import org.junit.jupiter.api.Test;

import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

class DateTimeMoneyTest {
    @Test
    void dateTimeAndMoneyParseFormatComputeAndCompare() {
        DateTime dt = new DateTime("2012-12-31T23:59:58");
        assertEquals("2012-12-31 23:59:58", dt.toString());
        assertEquals("December", dt.getMonthText());
        DateTime next = dt.add(DateTime.DAY, 1);
        // Adding a day to the last day of 2012 rolls month and year over.
        assertEquals("2013-01-01 23:59:58", next.toString());
        assertTrue(next.after(dt) && !dt.after(next));
        assertTrue(dt.between(DateTime.PAST, DateTime.FUTURE));
        // 12:01:00 lies after the range 12:00:00 to 12:00:30.
        assertFalse(new DateTime(2025, 6, 15, 12, 1, 0).between(new DateTime(2025, 6, 15, 12, 0, 0),
                new DateTime(2025, 6, 15, 12, 0, 30)));
        // 2012 is a leap year, so 28 Feb, 29 Feb and 1 Mar give 3, counting both ends.
        assertEquals(3, DateTime.daysBetween(new DateTime(2012, 2, 28), new DateTime(2012, 3, 1)));
        assertEquals(new DateTime(2013, 1, 1, 23, 59, 58), dt.nextMinimum(DateTime.YEAR, 1));

        Money m = Money.parse("1.234,56");
        // Parsed with dot grouping and comma decimals, printed with comma grouping and dot
        // decimals.
        assertEquals("1,234.56", m.toString());
        Money sum = new Money("10.50").add(new Money("2.25"));
        assertEquals("12.75", sum.toPlainString());
        // 12.75 times 2 is 25.50, minus one gives 24.50.
        assertEquals("24.50", sum.multiply(new Money(2)).subtract(Money.ONE).toPlainString());
        assertEquals("4.25", sum.divide(new Money(3), 2, RoundingMode.HALF_UP).toPlainString());
        assertEquals(0, new Money("2.0").compareTo(new Money("2.00")));
        assertTrue(new Money("-1").isNegative() && Money.ZERO.isZero());
        // 12.75 gives 1275, the amount times 100 as an int.
        assertEquals(1275, sum.toPrecission2Int());
    }

    @Test
    void millisecondsMonthsAndTimeOfDay() {
        assertEquals(42, new DateTime("2012-01-25 15:34:11.042").getMillisecond());
        // ".04" is a fraction, so 40 ms and not 4.
        assertEquals(40, new DateTime("2012-01-25 15:34:11.04").getMillisecond());
        // the fraction's own digits, never a time-zone offset after the seconds
        assertEquals(500, new DateTime("2012-01-25 15:34:11.5+00").getMillisecond());
        DateTime offset = new DateTime("2012-01-25 15:34:11-05:30");
        assertEquals(0, offset.getMillisecond());
        assertEquals(11, offset.getSecond());
        // 13.75 hours is 13:45; 1/4096 hour is 0.8789 s, shown as 878 ms, so the fraction is cut,
        // not rounded.
        assertEquals("13:45:00.878", new DateTime(2012, 1, 25).setTime(13.75f + 1f / 4096).toTimeString(true));
        assertEquals(1, DateTime.PAST.getMonth());
        assertEquals(1, DateTime.FUTURE.getMonth());
        // Timestamp.valueOf accepts the text PAST prints.
        assertEquals("1800-01-01 00:00:00.0", Timestamp.valueOf(DateTime.PAST.toString()).toString());
        // 100 to 600 ms gives 501, counting both ends like daysBetween.
        assertEquals(501, DateTime.millisecondsBetween(new DateTime(2012, 1, 25, 10, 0, 0, 100),
                new DateTime(2012, 1, 25, 10, 0, 0, 600)));
        assertEquals("10:00:01.100", new DateTime(2012, 1, 25, 10, 0, 0, 600).add(DateTime.MILLISECOND, 500).toTimeString(true));
    }

    @Test
    void fileDateOnSeveralThreadsAtOnce() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<Boolean>> runs = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                // Four instants 3456789000 ms apart, so each thread formats a different value.
                long ms = 1327500000000L + t * 3456789000L;
                String expected = DateTime.getDateTimeToString(new Date(ms), false);
                // allMatch stops at the first mismatch among 20000 formats.
                runs.add(pool.submit(() -> IntStream.range(0, 20000).allMatch(i -> new DateTime(ms).toString().equals(expected))));
            }
            for (Future<Boolean> run : runs)
                assertTrue(run.get());
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void parseKeepsTheExactAmount() {
        assertEquals(new Money("12.34"), Money.parse("12.34"));
        // Spaces group, comma marks decimals, and all 17 integer digits stay exact.
        assertEquals("12345678901234567.89", Money.parse("12 345 678 901 234 567,89").toPlainString());
    }
}
