/*
 * Checks two licensing rules without starting the program. The first is CapacityCounter
 * arithmetic: counts may go negative, saturate at Integer.MAX_VALUE, and UNLIMITED absorbs every
 * operation. The second is IbaReportClientDataValidator, which rejects reports that lack required
 * fields but only warns about dates it cannot read.
 */
package com.elverel.licensing;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.elverel.domain.licensing.CapacityCounter;
import com.elverel.domain.licensing.IbaReportClientDataValidator;

/** The licensing rules that need no program: capacity counting and report validation. */
class LicensingRulesTest
{
    @Test
    void capacityCountsSaturateAndUnlimitedAbsorbsEverything()
    {
        CapacityCounter ten = CapacityCounter.valueOf(10);
        // Counts may drop below zero: 10 minus 12 gives -2, which is negative and has an abs of 2.
        assertEquals(-2, ten.minus(12).intValue());
        assertTrue(ten.minus(12).isNegative());
        assertEquals(2, ten.minus(12).abs().intValue());
        // Integer.MAX_VALUE plus 1 stays at Integer.MAX_VALUE instead of wrapping round to
        // Integer.MIN_VALUE.
        assertEquals(Integer.MAX_VALUE, CapacityCounter.valueOf(Integer.MAX_VALUE).plus(1).intValue());
        assertEquals(15, CapacityCounter.sum(List.of(ten, CapacityCounter.valueOf(5))).intValue());
        assertSame(ten, CapacityCounter.min(ten, CapacityCounter.valueOf(11)));

        // The cast selects the Integer overload, and null yields the shared UNLIMITED instance.
        CapacityCounter unlimited = CapacityCounter.valueOf((Integer) null);
        assertSame(CapacityCounter.UNLIMITED, unlimited);
        // Subtracting a million and then adding ten still returns the very same UNLIMITED
        // instance.
        assertSame(unlimited, unlimited.minus(1_000_000).plus(ten));
        assertTrue(unlimited.isPositive() && unlimited.greaterThan(Integer.MAX_VALUE - 1));
        assertFalse(unlimited.isNegative() || unlimited.lessThan(0));
        // min ignores UNLIMITED in favour of the finite count, while any UNLIMITED term makes the
        // sum UNLIMITED.
        assertSame(ten, CapacityCounter.min(unlimited, ten));
        assertSame(unlimited, CapacityCounter.sum(List.of(ten, unlimited)));
        // Only the sign of UNLIMITED's intValue is fixed here.
        assertTrue(unlimited.intValue() >= 0);
        assertEquals("UNLIMITED", unlimited.toString());
        assertFalse(CapacityCounter.ZERO.isPositive() || CapacityCounter.ZERO.greaterThan(0));
    }

    @Test
    void reportsWithoutTheirKeyFieldsAreInvalidWhileBadDatesOnlyWarn()
    {
        Map<String, String> noKeys = new HashMap<>(Map.of("hostName", "h", "unknownField", "x"));
        // The validator drops unknown fields from the map it receives, as the check on noKeys
        // shows. It reports two errors, and the valid reports below add deviceFingerprint and
        // productType.
        IbaReportClientDataValidator missing = new IbaReportClientDataValidator(noKeys);
        assertFalse(missing.isValid());
        assertEquals(2, missing.getErrorMessages().size());
        assertFalse(noKeys.containsKey("unknownField"));

        IbaReportClientDataValidator badDate = new IbaReportClientDataValidator(new HashMap<>(Map.of(
            "deviceFingerprint", "fp", "productType", "desktop", "registrationDate", "not a date",
            "atrExpirationDate", "01-Jan-2030 10:00:00")));
        // An unreadable registrationDate only adds a warning and leaves the report valid.
        assertTrue(badDate.isValid());
        assertTrue(badDate.isWarningsFound());

        IbaReportClientDataValidator amPm = new IbaReportClientDataValidator(new HashMap<>(Map.of(
            "deviceFingerprint", "fp", "productType", "desktop", "registrationDate", "01/02/2024 10:11:12.123 p.m.",
            "atrExpirationDate", "01-Jan-2030 10:00:00")));
        // The "p.m." spelling is normalized, and the validator records that as a warning while the
        // report stays valid.
        assertTrue(amPm.isValid());
        assertTrue(amPm.getWarningMessages().stream().anyMatch(w -> w.startsWith("AM/PM normalization occurred")));
    }
}
