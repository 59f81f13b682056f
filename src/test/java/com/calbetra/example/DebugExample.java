/*
 * Runs the DebugUtils features once from a main method, printing each result so the output can be
 * read by eye. Debugging is switched on first, with TIMER and CACHE set and LOOKUP added by name.
 * The unknown name is logged and skipped, so MEMORY stays unset. The class also serves as its own
 * sample target for the caller and toString helpers and for the Loggable logger.
 */
package com.calbetra.example;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import com.calbetra.debug.DebugUtils;
import com.calbetra.debug.DebugUtils.DebugOption;
import com.calbetra.logging.Loggable;

/**
 * Runs each job of the library once and prints what it gives.
 */
public class DebugExample implements Loggable {

    private final String name = "order-17";
    private final int items = 3;

    @Override
    public String toString() {
        // Prints as com.calbetra.example.DebugExample[name=order-17, items=3].
        return DebugUtils.toStringWithFields(this, "name", name, "items", items);
    }

    private String signature() {
        // The method named is signature itself, its direct caller, with this object's class and
        // name=order-17.
        return DebugUtils.getCallerSignature(this, "name", name);
    }

    private String whoCalledMe() {
        // Depth 1 skips this method, so when called from main it returns "main".
        return DebugUtils.getCallerMethodName(1);
    }

    public static void main(String[] args) throws InterruptedException {
        DebugUtils.setEnabled(true);
        DebugUtils.setOptions(DebugOption.TIMER, DebugOption.CACHE);
        DebugUtils.addOptionsByName("lookup", "no_such_option");
        System.out.println("flags: " + DebugUtils.getFlags()
                + ", LOOKUP set: " + DebugUtils.isOptionSet(DebugOption.LOOKUP)
                + ", MEMORY set: " + DebugUtils.isOptionSet(DebugOption.MEMORY));

        DebugUtils.startTimer("load");
        // The pause gives the "load" timer a measurable elapsed time before starting "save"
        // finishes it.
        Thread.sleep(20);
        DebugUtils.startTimer("save");
        DebugUtils.stopTimer();

        System.out.println("timestamp: " + DebugUtils.timestamp());
        System.out.println("caller method: " + DebugUtils.getCallerMethodName());

        DebugExample example = new DebugExample();
        System.out.println("called from: " + example.whoCalledMe());
        System.out.println("signature: " + example.signature());
        System.out.println("toStringWithFields: " + example);
        System.out.println("toStringFromState: " + DebugUtils.toStringFromState(example, "open"));
        System.out.println("composeState: " + DebugUtils.composeState("open", "items", 3));

        Calendar date = new GregorianCalendar(2026, Calendar.DECEMBER, 11);
        // The long note shows cutting: at 12 characters it becomes "a rather lon...".
        Object[] values = {date, Arrays.asList("pen", "ink"), null, "a rather long note about the order"};
        for (Object value : values) {
            System.out.println("describe: " + DebugUtils.describe(value)
                    + ", abbreviate to 12: " + DebugUtils.abbreviate(value, 12));
        }

        // The {} placeholder is filled with the name field.
        example.getLogger().info("{} logged through Loggable", example.name);
    }
}
