package com.calbetra.debug;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugUtils {

    private static final Logger logger = LoggerFactory.getLogger(DebugUtils.class);
    /**
     * One-based position of this class's initializer frame in the stack seen by the static block;
     * buildCallerName adds levels to it to index its own stack trace.
     */
    private static final int baseDepth;
    private static boolean enabled = false;
    private static boolean introspection = true;
    private static boolean verbose = false;
    private static boolean printOutput = false;
    private static int flags = DebugOption.NONE;

    private static Date timerStart;
    private static String timerLabel = null;

    private static DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

    static {
        // stack depth at which this class first appears, used as the base for caller lookups
        int depth = 0;
        // Counts frames up to and including the first one of this class. For example, if that
        // frame sits at index 1, baseDepth is 2, and levels 1 in buildCallerName reads index 3:
        // the method that called the public caller lookup.
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            depth++;
            if (e.getClassName().equals(DebugUtils.class.getName())) {
                break;
            }
        }
        baseDepth = depth;

    }

    /**
     * Static members only; not instantiated.
     */
    private DebugUtils() {
    }
    
    
    /**
     * Return the current timestamp formatted according to {@link #timeFormat}.
     * 
     * @return current date and time
     */
    public static String timestamp() {
        return timeFormat.format(new Date());
    }

    public static boolean getEnabled() {
        return enabled;
    }
    
    /**
     * Starts a named timer, finishing any timer that is still running.
     * @param label
     */
    public static void startTimer(String label) {
        // Only one timer runs at a time; starting another prints the elapsed time of the previous
        // one.
        if (timerLabel != null) {
            stopTimer();
        }
        System.out.println("TIMER START: " + label);
        timerLabel = label;
        timerStart = new Date();
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void setVerbose(boolean value) {
        verbose = value;
    }

    public static boolean getVerbose() {
        return verbose;
    }

    public static void setPrintOutput(boolean value) {
        printOutput = value;
    }

    public static boolean getPrintOutput() {
        return printOutput;
    }

    public static void setFlags(int value) {
        flags = value;
    }

    /**
     * Replaces the active options with the given ones.
     * @param options the list of options to set
     */
    public static void setOptions(DebugOption ... options) {
        // Cleared first, so a null or empty argument leaves no options set.
        flags = DebugOption.NONE;
        addOptions(options);
    }

    public static void addOptions(DebugOption ... options) {
        if (options != null) {
            for (DebugOption option : options) {
                flags |= option.getMask();
            }
        }
    }

    public static void addOptionsByName(String ... names) {
        if (names != null) {
            for (String name : names) {
                DebugOption option = DebugOption.fromName(name);
                if (option != null) {
                    flags |= option.getMask();
                } else {
                    // fromName has already logged an unknown name, so it is reported twice.
                    logger.error("Unrecognized debug option {}", name);
                }
            }
        }
    }

    public static int getFlags() {
        return flags;
    }

    public static boolean isFlagSet(int flag) {
        // Always false while debugging is disabled, whatever the flags. A multi-bit argument
        // matches if any of its bits is set; with flags 6 (TIMER|CACHE), isFlagSet(4) is true.
        return enabled && (flags & flag) != DebugOption.NONE;
    }

    public static boolean isOptionSet(DebugOption option) {
        return isFlagSet(option.getMask());
    }

    /**
     * Finishes the running timer and prints the elapsed time.
     */
    public static void stopTimer() {
        Date now = new Date();
        System.out.println("TIMER FINISH: " + timerLabel + "(time elapsed: " + (now.getTime() - timerStart.getTime()) + " msec)");
        timerLabel = null;
    }

    public static boolean getIntrospection() {
        return introspection;
    }
    
    public static void setIntrospection(boolean value) {
        introspection = value;
    }
    
    /**
     * Returns the name of the method that calls this method.
     * Implementation uses introspection of the stack trace.
     * @return the method name
     */
    public static String getCallerMethodName() {
        return buildCallerName(1, false, null);
    }
    
    /**
     * Returns the name of the method calling the specified number of levels above 
     * this one in the call stack trace.
     * Implementation uses introspection of the stack trace.
     * @param levels the number of levels up the stack trace
     * @return the method name
     */
    public static String getCallerMethodName(int levels) {
        return buildCallerName(levels + 1, false, null);
    }

    protected static String buildCallerName(int levels, boolean includeClass, Object target) {
        try {
            StringBuffer buf = new StringBuffer();
            // A levels value past the end of the stack throws here; the catch logs it and the
            // method returns null.
            StackTraceElement caller = Thread.currentThread().getStackTrace()[baseDepth + levels];
            if (includeClass) {
                buf.append((target != null) ? target.getClass().getName() : caller.getClassName()).append('.');
            }
            buf.append(caller.getMethodName());
            return buf.toString();
        } catch (Exception e) {
            logger.error("Error when obtaining caller's method and class name", e);
        }
        return null;
    }
    
    /**
     * Returns the signature of the caller's method call.
     * @param target object whose class name is used, or null to use the caller's class
     * @param namesAndValues list of alternating element names (as Strings) and element values as Objects,
     * each pair in turn will be formatted as name=value
     * @return the caller signature
     */
    public static String getCallerSignature(Object target, Object ... namesAndValues) {
        try {
            // Uses the same depth as getCallerMethodName because both call buildCallerName
            // directly. If the name comes back null, the StringBuffer constructor throws and the
            // signature becomes null.
            StringBuffer buf = new StringBuffer(buildCallerName(1, true, target));
            appendState(buf, "(", ")", true, namesAndValues);
            return buf.toString();
        } catch (Exception e) {
            logger.error("Error introspecting caller's signature", e);
        }
        return null;
    }
    
    public static String toStringFromState(Object target, String state) {
        try {
            // A null target throws here and the method returns null. An empty state leaves just
            // the class name.
            StringBuffer build = new StringBuffer(target.getClass().getName());
            if (state != null && state.length() > 0) {
                build.append('[').append(state).append(']');
            }
            return build.toString();
        } catch (Exception e) {
            logger.error("Error in #toStringFromState", e);
        }
        return null;
    }

    /** Convenience method to call in a target object's #toString method to build a consistent format.
     * Returns target class name with labels and state values appended.
     * @param target object in which this method is called
     * @param labelsAndValues variable length list of label and value pairs
     * to be appended to the current Class name
     * @return a String comprising the class name followed by label names and values
     */
    public static String toStringWithFields(Object target, Object ... labelsAndValues) {
        try {
            StringBuffer build = new StringBuffer(target.getClass().getName());
            appendState(build, "[", "]", false, labelsAndValues);
            return build.toString();
        } catch (Exception e) {
            logger.error("Error when building #toString", e);
        }
        return null;
    }
    
    public static String composeState(String state,Object ... labelsAndValues) {
        try {
            StringBuffer buf = new StringBuffer();
            // Empty delimiters, so the pairs append to state after ", ": state "x=1" plus ("y", 2)
            // gives "x=1, y=2".
            appendState(buf, "", "", false, labelsAndValues);
            return joinNonEmpty(", ", state, buf.toString());
        } catch (Exception e) {
            logger.error("Error when composing state", e);
        }
        return null;
    }

    protected static void appendState(StringBuffer buf, String prefix, String suffix, boolean includeEmpties, Object... labelsAndValues) {
        // With includeEmpties, the prefix and suffix are written even with no pairs, giving "()".
        // Otherwise an empty list adds nothing.
        boolean enclose = includeEmpties || (labelsAndValues != null && labelsAndValues.length > 0);
        if (enclose) {
            buf.append(prefix);
        }
        if (labelsAndValues != null) {
            // Even indexes are labels, odd ones values: ("a", 1, "b", 2) gives "a=1, b=2". An odd
            // count ends with a bare "label=". Only values are cut to 100 characters.
            for (int i = 0; i < labelsAndValues.length; i++) {
                if (i % 2 == 0) {
                    if (i > 0) {
                        buf.append(", ");
                    }
                    buf.append(labelsAndValues[i]).append("=");
                } else {
                    buf.append(abbreviate(labelsAndValues[i], 100));
                }
            }
        }
        if (enclose) {
            buf.append(suffix);
        }
    }

    /**
     * Renders the object via {@link #describe(Object)} and truncates the
     * result to maxLength characters, appending "..." when truncated.
     * @param object the object to render as a String
     * @param maxLength maximum number of characters kept from the rendering
     * @return the possibly truncated string
     */
    public static String abbreviate(Object object, int maxLength) {
        String result = describe(object);
        if (result != null && result.length() > maxLength) {
            // The suffix makes a truncated result maxLength + 3 characters long.
            return result.substring(0, maxLength) + "...";
        }
        return result;
    }

    /**
     * Returns a string representation of the given object: "null" for null,
     * a dd.MM.yyyy date for calendars, the class name followed by the elements
     * for collections, and String.valueOf otherwise.
     * @param object object
     * @return a string representation
     */
    public static String describe(Object object) {
        if (object == null) {
            return "null";
        } else if (object instanceof Calendar) {
            return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(((Calendar) object).getTime());
        } else if (object instanceof Collection) {
            // Uses the runtime class name, for example "java.util.ArrayList[1, 2]".
            return object.getClass().getName() + Arrays.toString(((Collection) object).toArray());
        } else {
            return String.valueOf(object);
        }
    }


    /**
     * Joins the two strings with the separator, skipping whichever is null or empty.
     */
    protected static String joinNonEmpty(String sep, String str1, String str2) {
        String result = str1;
        if (result == null || result.length() == 0) {
            result = str2;
        } else if (str2 != null && str2.length() > 0) {
            result = str1 + sep + str2;
        }
        return result;
    }

    /**
     * Masks are distinct powers of two so they can be OR-ed into one int flag set.
     */
    public enum DebugOption {
        MEMORY ("MEMORY", 1),
        TIMER ("TIMER", 2),
        CACHE ("CACHE", 4),
        EXPRESSIONS ("EXPRESSIONS", 8),
        PRINTING ("PRINTING", 16),
        LOOKUP ("LOOKUP", 32),
        SHADOW ("SHADOW", 64),
        NOT_FOUND_ID ("NOT_FOUND_ID", 128),
        RELATION ("RELATION", 256),
        PRINT_SELECTED_FINAL ("PRINT_SELECTED_FINAL", 512),
        DIALOG_IDS ("DIALOG_IDS", 1024),
        DEBUG_MENU ("DEBUG_MENU", 2048),
        DEBUG_MENU_FULL ("DEBUG_MENU_FULL", 4096),
        VALIDATE_CONFIGS ("VALIDATE_CONFIGS", 8192),
        COMPONENT_NAMES ("COMPONENT_NAMES", 16384);

        /**
         * All 32 bits set, so every option tests as present.
         */
        public static final int ALL = 0xFFFFFFFF;
        public static final int NONE = 0;
  
        private String label;
        private int mask;

        DebugOption(String label, int mask) {
            this.label = label;
            this.mask = mask;
        }

        public String getLabel() {
            return label;
        }

        public int getMask() {
            return mask;
        }

        /**
         * Returns the DebugOption matching the given name, compared ignoring case
         * with the form returned from the getLabel method; logs an error and
         * returns null when there is no match.
         * @param name
         * @return the matching DebugOption
         */
        public static DebugOption fromName(String name) {
            if (name != null) {
                for (DebugOption option : values()) {
                    if (name.equalsIgnoreCase(option.getLabel())) {
                        return option;
                    }
                }
            }
            // Called from here, the signature names fromName itself, since that is the frame one
            // level above getCallerSignature.
            logger.error(String.format("%s: no %s found for name %s", 
                    DebugUtils.getCallerSignature(null, "name", name), DebugOption.class.getName(), name));
            return null;
        }
    }

}
