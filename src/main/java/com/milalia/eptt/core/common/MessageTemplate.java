/*
 * Models a message template as an id, a name, the template text and an array of typed variables.
 * Each variable can check its value against its limits, render the value as text and copy itself.
 * Every concrete variable sets its type code in its constructor, so a variable's code always
 * matches its class. Copying the template hands off to each variable's own clone, element by
 * element, so the copy holds the same variable definitions in the same order without sharing any
 * variable object with the original.
 */
package com.milalia.eptt.core.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageTemplate {
    public int id;
    public String name;                    // template name
    public String template;
    /**
     * Elements must be non-null when the template is cloned, because clone calls clone on each
     * element directly.
     */
    public Variable[] variables;

    /**
     * Base for typed variables; each subclass supplies validation, text rendering and copying, and
     * tags itself with one of the TYPE_ codes below.
     */
    public static abstract class Variable {
        public static final int TYPE_STRING      = 0;
        public static final int TYPE_INT         = 1;
        public static final int TYPE_DECIMAL     = 2;
        public static final int TYPE_ENUM        = 3;
        public static final int TYPE_DATE        = 4;
        public static final int TYPE_TIME        = 5;

        /**
         * Written only by the subclass constructors and by clone; being protected, outside this
         * package only subclasses can assign it.
         */
        protected int type;                //variable type
        public String name;                //variable name in template
        public String hint;                    //variable hint to prompt user

        public abstract boolean validate();          //validate that value is valid and in range
        @Override
        public abstract String toString();           //get value as string
        public abstract Variable clone();            //clone to new instance
    }

    public static final class StringVariable extends Variable {
        public String value;                //value to validate
        public int min;                     //minimum size
        public int max;                     //maximum size

        public StringVariable() {
            this.type = TYPE_STRING;
        }

        /**
         * Checks the length of value against min and max, both inclusive; value must be non-null.
         * With min 1 and max 5, "hello" (5 chars) passes and "" fails.
         */
        public final boolean validate() {
            int l = value.length();
            if (l >= min && l <= max)
                return true;
            return false;
        }

        @Override
        public final String toString() {
            return value;
        }

        /**
         * Copies name, hint and the length bounds into a new instance; the copy's value starts as
         * null, so it must be given a value before validate is called on it.
         */
        public final Variable clone() {
            StringVariable nvar = new StringVariable();
            nvar.type = type;
            nvar.name = name == null ? null : new String(name);
            nvar.hint = hint == null ? null : new String(hint);
            nvar.min = min;
            nvar.max = max;
            return nvar;
        }
    }

    public static final class IntegerVariable extends Variable {
        public int value;                //value to validate
        public int min;                  //minimum value
        public int max;                  //maximum value

        public IntegerVariable() {
            this.type = Variable.TYPE_INT;
        }

        /**
         * Inclusive range check: with min 0 and max 10, both 0 and 10 pass and 11 fails.
         */
        public final boolean validate() {
            if (value >= min && value <= max)
                return true;
            return false;
        }

        @Override
        public final String toString() {
            return Integer.toString(value);
        }

        /**
         * Copies name, hint and bounds; the copy's value starts at 0.
         */
        public final Variable clone() {
            IntegerVariable nvar = new IntegerVariable();
            nvar.type = type;
            nvar.name = name == null ? null : new String(name);
            nvar.hint = hint == null ? null : new String(hint);
            nvar.min = min;
            nvar.max = max;
            return nvar;
        }
    }

    public static final class DecimalVariable extends Variable {
        public float value;               //value to validate
        public float min;                 //minimum value
        public float max;                 //maximum value
        public int decimals;              //how many decimals

        public DecimalVariable() {
            this.type = Variable.TYPE_DECIMAL;
        }

        /**
         * Inclusive float range check with no rounding to decimals beforehand, so with max 1.0 a
         * value of 1.004 fails even though it renders as "1.00" with two decimals.
         */
        public final boolean validate() {
            if (value >= min && value <= max)
                return true;
            return false;
        }

        @Override
        public final String toString() {
            // Builds the pattern from decimals, so decimals 2 gives "%.2f" and value 3.14159
            // renders as "3.14"; the default locale decides the decimal separator.
            return String.format("%." + decimals + "f", value);
        }

        /**
         * Copies bounds and decimals along with name and hint; the copy's value starts at 0.
         */
        public final Variable clone() {
            DecimalVariable nvar = new DecimalVariable();
            nvar.type = type;
            nvar.name = name == null ? null : new String(name);
            nvar.hint = hint == null ? null : new String(hint);
            nvar.min = min;
            nvar.max = max;
            nvar.decimals = decimals;
            return nvar;
        }
    }

    public static final class EnumerationVariable extends Variable {
        public String value;            //value to validate
        public String[] values;         //possible values

        public EnumerationVariable() {
            this.type = Variable.TYPE_ENUM;
        }

        /**
         * Linear scan for an entry equal to value; null entries are skipped, a null value never
         * matches, and an empty values array rejects every value. The values array itself must be
         * non-null.
         */
        public final boolean validate() {
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null && values[i].equals(value)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public final String toString() {
            return value;
        }

        /**
         * Builds a fresh array and copies each allowed value, keeping null entries as null, so
         * changing the copy's array leaves the original's untouched; the copy's value starts as
         * null.
         */
        public final Variable clone() {
            EnumerationVariable nvar = new EnumerationVariable();
            nvar.type = type;
            nvar.name = name == null ? null : new String(name);
            nvar.hint = hint == null ? null : new String(hint);
            if (values == null)
                nvar.values = null;
            else {
                int nLen = values.length;
                nvar.values = new String[nLen];
                for (int i = 0; i < nLen; i++)
                    nvar.values[i] = values[i] == null ? null : new String(values[i]);
            }
            return nvar;
        }
    }

    public static final class DateVariable extends Variable {
        public Date date;
        public String format;

        public DateVariable() {
            this.type = Variable.TYPE_DATE;
        }

        public final boolean validate() {
            //not yet implemented
            return true;
        }

        /**
         * Creates a new SimpleDateFormat from format on each call; any exception, such as a null
         * or malformed pattern or a null date, is returned as the text "ERROR" rather than thrown.
         */
        @Override
        public final String toString() {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                return dateFormat.format(date);
            } catch (Exception e) {
                return "ERROR";
            }

        }

        /**
         * The date is copied with Date.clone, so the copy never shares the mutable Date object
         * with the original.
         */
        public final Variable clone() {
            DateVariable nvar = new DateVariable();
            nvar.type = type;
            nvar.name = name == null ? null : new String(name);
            nvar.hint = hint == null ? null : new String(hint);
            nvar.format = format == null ? null : new String(format);
            nvar.date = date == null ? null : (Date) date.clone();
            return nvar;
        }
    }

    /**
     * Same storage, rendering and copying as DateVariable; only the type code differs, so the
     * format pattern alone decides whether a date or a time of day is shown.
     */
    public static final class TimeVariable extends Variable {
        public Date date;
        public String format;

        public TimeVariable() {
            this.type = Variable.TYPE_TIME;
        }

        public final boolean validate() {
            //not yet implemented
            return true;
        }

        @Override
        public final String toString() {
            // Falls back to "ERROR" on any formatting failure, as DateVariable does.
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                return dateFormat.format(date);
            } catch (Exception e) {
                return "ERROR";
            }
        }

        public final Variable clone() {
            TimeVariable nvar = new TimeVariable();
            nvar.type = type;
            nvar.name = name == null ? null : new String(name);
            nvar.hint = hint == null ? null : new String(hint);
            nvar.format = format == null ? null : new String(format);
            nvar.date = date == null ? null : (Date) date.clone();
            return nvar;
        }
    }

    /**
     * Deep copy: strings are copied, the variables array is rebuilt from each element's own clone,
     * and a null variables array stays null; a null element inside the array throws
     * NullPointerException.
     */
    public MessageTemplate clone() {
        MessageTemplate nmt = new MessageTemplate();
        nmt.id = id;
        nmt.name = name == null ? null : new String(name);
        nmt.template = template == null ? null : new String(template);
        if (variables == null)
            nmt.variables = null;
        else {
            int nLen = variables.length;
            nmt.variables = new Variable[nLen];
            for (int i = 0; i < nLen; i++)
                nmt.variables[i] = variables[i].clone();
        }
        return nmt;
    }
}
