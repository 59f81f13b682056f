/*
 * Unit tests for DebugUtils that drive its static switches, timer, caller lookup, toString
 * builders and value formatting, and check both return values and printed output. DebugUtils keeps
 * its state in static fields, so every test begins from resetState, which clears that state. Tests
 * that inspect logging or timer lines route them through capture, which collects System.out and
 * System.err into a single buffer.
 */
package com.calbetra.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.calbetra.debug.DebugUtils.DebugOption;

class DebugUtilsTest {

    /**
     * Runs before each test because DebugUtils state is static and would otherwise leak between
     * tests. Reflection clears the private timerLabel, because a timer still running from an
     * earlier test would be finished by the next startTimer and add an extra FINISH line.
     */
    @BeforeEach
    void resetState() throws ReflectiveOperationException {
        DebugUtils.setEnabled(false);
        DebugUtils.setFlags(DebugOption.NONE);
        Field timerLabel = DebugUtils.class.getDeclaredField("timerLabel");
        timerLabel.setAccessible(true);
        timerLabel.set(null, null);
    }

    /** Runs the action and returns what it printed to System.out and System.err (where slf4j-simple logs). */
    private static String capture(Runnable action) {
        // The original streams are saved first so they can be restored. Both streams write into
        // the same auto-flushing buffer, so log and timer lines come out in the order they were
        // printed. The finally block puts the real streams back even when an assertion inside the
        // action fails.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(bytes, true);
        System.setOut(stream);
        System.setErr(stream);
        try {
            action.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString();
    }

    /**
     * Shows that flags are stored while disabled but only count once enabled. MEMORY, CACHE and
     * TIMER together give 7, and the null array adds nothing. setOptions replaces the stored flags
     * rather than adding to them.
     */
    @Test
    void optionsAreSetAddedAndCountOnlyWhileEnabled() {
        DebugUtils.setOptions(DebugOption.MEMORY, DebugOption.CACHE);
        DebugUtils.addOptions(DebugOption.TIMER);
        DebugUtils.addOptions((DebugOption[]) null);
        assertEquals(7, DebugUtils.getFlags());
        assertFalse(DebugUtils.isOptionSet(DebugOption.TIMER));

        DebugUtils.setEnabled(true);
        assertTrue(DebugUtils.getEnabled());
        assertTrue(DebugUtils.isOptionSet(DebugOption.TIMER));
        assertFalse(DebugUtils.isFlagSet(DebugOption.LOOKUP.getMask()));

        DebugUtils.setOptions(DebugOption.LOOKUP);
        assertEquals(DebugOption.LOOKUP.getMask(), DebugUtils.getFlags());
        DebugUtils.setFlags(DebugOption.ALL);
        assertTrue(DebugUtils.isOptionSet(DebugOption.COMPONENT_NAMES));
    }

    /**
     * Matching ignores case, so "Memory" sets MEMORY. Unknown names and null are logged and
     * skipped, which leaves only MEMORY and SHADOW set.
     */
    @Test
    void optionsByNameIgnoreCaseAndLogUnknownNames() {
        String log = capture(() -> DebugUtils.addOptionsByName("Memory", "no_such", null, "shadow"));
        assertEquals(DebugOption.MEMORY.getMask() | DebugOption.SHADOW.getMask(), DebugUtils.getFlags());
        assertTrue(log.contains(DebugOption.class.getName() + ".fromName(name=no_such): no "), log);
        assertTrue(log.contains("Unrecognized debug option no_such"), log);
        assertTrue(log.contains("Unrecognized debug option null"), log);
        // The name lookup also matches the NOT_FOUND_ID constant's own name in lower case.
        assertEquals(DebugOption.NOT_FOUND_ID, DebugOption.fromName("not_found_id"));
    }

    /**
     * Timer lines are printed even though resetState disabled debugging. Starting "save" while
     * "load" runs finishes "load" first, which gives four lines. The trailing line break leaves no
     * empty fifth element, because split drops trailing empty strings.
     */
    @Test
    void timerPrintsStartAndElapsedAndRestartFinishesRunningTimer() {
        String[] lines = capture(() -> {
            DebugUtils.startTimer("load");
            DebugUtils.startTimer("save");
            DebugUtils.stopTimer();
        }).split("\\R");
        assertEquals(4, lines.length);
        assertEquals("TIMER START: load", lines[0]);
        assertTrue(lines[1].matches("TIMER FINISH: load\\(time elapsed: \\d+ msec\\)"), lines[1]);
        assertEquals("TIMER START: save", lines[2]);
        assertTrue(lines[3].matches("TIMER FINISH: save\\(time elapsed: \\d+ msec\\)"), lines[3]);
    }

    /**
     * Formatting the parsed timestamp again must give the same text, which pins the SHORT date,
     * MEDIUM time layout. The 5000 ms bound only checks that the timestamp is the current time.
     */
    @Test
    void timestampIsNowInShortDateMediumTime() throws ParseException {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        String timestamp = DebugUtils.timestamp();
        Date parsed = format.parse(timestamp);
        assertEquals(format.format(parsed), timestamp);
        assertTrue(Math.abs(System.currentTimeMillis() - parsed.getTime()) < 5000, timestamp);
    }

    /**
     * Depth 1 skips this helper's own frame, so the result is the test method that called it.
     */
    private static String nameOfMyCaller() {
        return DebugUtils.getCallerMethodName(1);
    }

    /**
     * With no argument the direct caller is named. With depth 1 via nameOfMyCaller it is the same
     * test method, one frame further up.
     */
    @Test
    void callerMethodNameNamesTheCallerOrOneFurtherUp() {
        assertEquals("callerMethodNameNamesTheCallerOrOneFurtherUp", DebugUtils.getCallerMethodName());
        assertEquals("callerMethodNameNamesTheCallerOrOneFurtherUp", nameOfMyCaller());
    }

    /**
     * The class part comes from the target's class (a String here), while the method is the
     * caller's. Pairs print as name=value, with null as "null". A null target falls back to the
     * calling class and gives empty parentheses.
     */
    @Test
    void callerSignatureNamesClassMethodAndPairs() {
        assertEquals("java.lang.String.callerSignatureNamesClassMethodAndPairs(id=7, tag=null)",
                DebugUtils.getCallerSignature("target", "id", 7, "tag", null));
        assertEquals(DebugUtilsTest.class.getName() + ".callerSignatureNamesClassMethodAndPairs()",
                DebugUtils.getCallerSignature(null));
    }

    /**
     * Pairs or state go inside brackets after the class name. With no pairs, or an empty or null
     * state, only the class name is left. composeState puts the state before the pairs and drops a
     * null state.
     */
    @Test
    void toStringBuildersJoinClassStateAndPairs() {
        Object target = new Object();
        assertEquals("java.lang.Object[a=1, b=x]", DebugUtils.toStringWithFields(target, "a", 1, "b", "x"));
        assertEquals("java.lang.Object", DebugUtils.toStringWithFields(target));
        assertEquals("java.lang.Object[open]", DebugUtils.toStringFromState(target, "open"));
        assertEquals("java.lang.Object", DebugUtils.toStringFromState(target, ""));
        assertEquals("java.lang.Object", DebugUtils.toStringFromState(target, null));
        assertEquals("open, a=1", DebugUtils.composeState("open", "a", 1));
        assertEquals("a=1", DebugUtils.composeState(null, "a", 1));
        assertEquals("open", DebugUtils.composeState("open"));
    }

    /**
     * An impossible stack depth and a null target each give null instead of throwing. Each failure
     * logs its own message.
     */
    @Test
    void failuresAreLoggedAndGiveNull() {
        String log = capture(() -> {
            assertNull(DebugUtils.getCallerMethodName(10000));
            assertNull(DebugUtils.toStringWithFields(null, "a", 1));
            assertNull(DebugUtils.toStringFromState(null, "open"));
        });
        assertTrue(log.contains("Error when obtaining caller's method and class name"), log);
        assertTrue(log.contains("Error when building #toString"), log);
        assertTrue(log.contains("Error in #toStringFromState"), log);
    }

    /**
     * A Calendar is shown as day.month.year, so 11 December 2026 gives 11.12.2026. A list shows
     * its class name before its contents. abbreviate adds "..." only when the text is longer than
     * the limit. toStringWithFields cuts a 101-character value to 100 characters plus "...".
     */
    @Test
    void valuesAreDescribedAndAbbreviated() {
        assertEquals("null", DebugUtils.describe(null));
        assertEquals("11.12.2026", DebugUtils.describe(new GregorianCalendar(2026, Calendar.DECEMBER, 11)));
        assertEquals("java.util.ArrayList[a, b]", DebugUtils.describe(new ArrayList<>(List.of("a", "b"))));
        assertEquals("42", DebugUtils.describe(42));
        assertEquals("abc...", DebugUtils.abbreviate("abcdef", 3));
        assertEquals("abc", DebugUtils.abbreviate("abc", 3));
        assertEquals("java.lang.Object[v=" + "x".repeat(100) + "...]",
                DebugUtils.toStringWithFields(new Object(), "v", "x".repeat(101)));
    }
}
