/*
 * Holds one value of a small fixed set of kinds (null, integer, float, date-time, decimal, text or
 * bytes) as a boxed Java object tagged with a type code, and converts it between kinds in place
 * through changeType. The typed getters, compareTo and hashCode copy the variant and call
 * changeType on the copy, so that method decides how conversion and comparison behave.
 * convertObject builds variants from JDBC and other Java objects, and GetIDVariantType maps SQL
 * type codes to these kinds. The date masks, their formatters, a calendar and a number format are
 * static state shared by all variants, set up at class load and rebuilt by InitDefaultMasks.
 */
package com.melretor;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;

import oracle.sql.TIMESTAMP;

import sun.jdbc.rowset.SerialBlob;

public final class IDVariant implements Comparable, Serializable {

    public static final int NULL = 0;
    public static final int INTEGER = 1;
    public static final int FLOAT = 2;
    public static final int DATETIME = 3;
    public static final int DECIMAL = 4;
    public static final int STRING = 5;
    public static final int BLOB = 6;
    /**
     * Names for the type codes above. Bool and Byte are codes of their own
     * that no variant carries.
     */
    public static final int IDVariantNone = NULL;
    public static final int IDVariantLong = INTEGER;
    public static final int IDVariantDate = DATETIME;
    public static final int IDVariantString = STRING;
    public static final int IDVariantArrayByte = BLOB;
    public static final int IDVariantBool = 7;
    public static final int IDVariantByte = 8;
    /**
     * Milliseconds per day and the day serial of the Unix epoch, used by changeType.
     */
    public static final long MILLIS_DAY = 86400000L;
    public static final long VB_DAY_OFFS = 25569L;
    /**
     * Read only by compareTo, and only when its flVisualCodeCall argument is true; then a NULL
     * side is first turned into the zero value of the other side's type instead of sorting first.
     */
    public static boolean ConvertNullToValue = false;
    /**
     * Changing these masks directly does not touch the three formatters below, which are built
     * from them only in the static block and in InitDefaultMasks.
     */
    public static String DefaultDateMask = "dd/MM/yyyy";
    public static String DefaultTimeMask = "HH:mm";
    /**
     * Shared by every variant for date-to-text conversion; which of the three is used depends on
     * the date's fields, as chosen in changeType.
     */
    private static SimpleDateFormat DATE_FORMAT_TIME_ONLY;
    private static SimpleDateFormat DATE_FORMAT_DATE_ONLY;
    private static SimpleDateFormat DATE_FORMAT_DATE_TIME;
    /**
     * Shared instances returned as the converted value when the old type has no numeric meaning,
     * such as NULL or BLOB.
     */
    private static final Long LONG_ZERO;
    private static final Double DOUBLE_ZERO;
    private static final BigDecimal BIGDECIMAL_ZERO;
    /**
     * Created once at class load; only its ZONE_OFFSET field is read, and that gives the default
     * zone's standard offset without daylight saving.
     */
    private static final Calendar GREGORIAN_CALENDAR;
    /**
     * Formats with up to 15 fraction digits and '.' as decimal separator whatever the default
     * locale, so converted numbers are text that AdjustFloatDots can read back.
     */
    private static final DecimalFormat DECIMAL_FORMAT;
    /**
     * TRUE holds -1 and FALSE holds 0 as INTEGER values, matching the boolean constructor; ToJSON
     * recognises them by identity, not by value.
     */
    public static final IDVariant TRUE;
    public static final IDVariant FALSE;
    /**
     * The code casts Value by Type: INTEGER holds a Long, FLOAT a Double, DATETIME a Date, DECIMAL
     * a BigDecimal, STRING a String, BLOB a byte array and NULL holds null. Any direct write to
     * these public fields must keep that pairing, or later casts throw.
     */
    public Object Value;
    public int Type;

    static {
        // The default time mask uses 24-hour "HH", as InitDefaultMasks makes of the "hh:mm" that
        // Params holds; InitDefaultMasks rebuilds all three formats.
        IDVariant.DATE_FORMAT_TIME_ONLY = new SimpleDateFormat(IDVariant.DefaultTimeMask);
        IDVariant.DATE_FORMAT_DATE_ONLY = new SimpleDateFormat(IDVariant.DefaultDateMask);
        IDVariant.DATE_FORMAT_DATE_TIME = new SimpleDateFormat(IDVariant.DefaultDateMask + " " + IDVariant.DefaultTimeMask);
        LONG_ZERO = 0L;
        DOUBLE_ZERO = 0.0;
        BIGDECIMAL_ZERO = new BigDecimal(0);
        GREGORIAN_CALENDAR = new GregorianCalendar();
        DECIMAL_FORMAT = new DecimalFormat("#.###############");
        final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        dfs.setMonetaryDecimalSeparator('.');
        dfs.setGroupingSeparator(',');
        IDVariant.DECIMAL_FORMAT.setDecimalFormatSymbols(dfs);
        TRUE = new IDVariant(-1L);
        FALSE = new IDVariant(0L);
    }

    public IDVariant() {
        this.Value = null;
        this.Type = NULL;
    }

    /**
     * True is stored as -1 and false as 0; booleanValue treats any nonzero integer as true.
     */
    public IDVariant(final boolean b) {
        this.Value = null;
        this.Type = NULL;
        this.Type = INTEGER;
        this.Value = (b ? -1L : 0L);
    }

    public IDVariant(final long intValue) {
        this.Value = null;
        this.Type = NULL;
        this.Type = INTEGER;
        this.Value = intValue;
    }

    public IDVariant(final double fltValue) {
        this.Value = null;
        this.Type = NULL;
        this.Type = FLOAT;
        this.Value = fltValue;
    }

    public IDVariant(final String strValue) {
        this.Value = null;
        this.Type = NULL;
        if (strValue != null) {
            this.Type = STRING;
            this.Value = strValue;
        }
    }

    /**
     * The Date is copied, so later changes to the caller's object do not reach this variant.
     */
    public IDVariant(final Date datValue) {
        this.Value = null;
        this.Type = NULL;
        if (datValue != null) {
            this.Type = DATETIME;
            this.Value = new Date(datValue.getTime());
        }
    }

    /**
     * Adding to zero yields a fresh BigDecimal holding the same value.
     */
    public IDVariant(final BigDecimal decValue) {
        this.Value = null;
        this.Type = NULL;
        if (decValue != null) {
            this.Type = DECIMAL;
            this.Value = IDVariant.BIGDECIMAL_ZERO.add(decValue);
        }
    }

    /**
     * The text goes through changeType, so ("12,5", FLOAT) gives 12.5 after AdjustFloatDots, and
     * text that does not parse leaves the variant NULL.
     */
    public IDVariant(final String iValue, final int iType) {
        this.Value = null;
        this.Type = NULL;
        this.Type = STRING;
        this.Value = iValue;
        this.changeType(iType);
    }

    public IDVariant(final double iValue, final int iType) {
        this.Value = null;
        this.Type = NULL;
        this.Type = FLOAT;
        this.Value = iValue;
        this.changeType(iType);
    }

    /**
     * The array is stored as given, so changes to it by the caller show in this variant.
     */
    public IDVariant(final byte[] b) {
        this.Value = null;
        this.Type = NULL;
        this.Type = BLOB;
        this.Value = b;
    }

    /**
     * A zero value starts as NULL, which changeType turns into the zero value of type. So (0,
     * STRING) gives "" while (5, STRING) gives "5".
     */
    public IDVariant(final int value, final int type) {
        this.Value = null;
        this.Type = NULL;
        if (value != 0) {
            this.Type = INTEGER;
            this.Value = (long) value;
        }
        this.changeType(type);
    }

    /**
     * Type and the Value reference are shared with the source; changeType on the copy replaces
     * Value instead of changing it, so converting the copy leaves the source unchanged.
     */
    public IDVariant(final IDVariant iValue) {
        this.Value = null;
        this.Type = NULL;
        this.Type = iValue.Type;
        this.Value = iValue.Value;
    }

    /**
     * A NULL source stays NULL whatever DesiredType is, whereas the (int, int) constructor turns a
     * zero into the zero value of its type.
     */
    public IDVariant(final IDVariant iValue, final int DesiredType) {
        this.Value = null;
        this.Type = NULL;
        this.Type = iValue.Type;
        this.Value = iValue.Value;
        if (this.Type != NULL) {
            this.changeType(DesiredType);
        }
    }

    /**
     * Cuts trailing zeros after a dot and the dot itself if nothing remains after it: "12.500"
     * stops at '5' and gives "12.5"; "12.000" reaches '.', steps past it and gives "12"; text
     * without a dot such as "100" is returned unchanged.
     */
    public String removeTrailingZeros(String vv) {
        if (vv.indexOf(46) > -1) {
            int z;
            for (z = vv.length() - 1; z >= 0; --z) {
                if (vv.charAt(z) == '.') {
                    --z;
                    break;
                }
                if (vv.charAt(z) != '0') {
                    break;
                }
            }
            if (z < vv.length() - 1 && z >= 0) {
                vv = vv.substring(0, z + 1);
            }
            return vv;
        }
        return vv;
    }

    /**
     * Converts Value in place to NewType; the result is read from Type, which ends as NULL when
     * the text does not parse or when the conversion throws. It returns true on every path, so the
     * return value never signals failure.
     */
    public boolean changeType(final int NewType) {
        final int OldType = this.Type;
        if (this.Type == NewType) {
            return true;
        }
        // Type is set before converting, so each branch only has to reset it to NULL on failure,
        // and the catch block reports the target type.
        this.Type = NewType;
        try {
            switch (NewType) {
                case INTEGER: {
                    switch (OldType) {
                        case FLOAT: {
                            this.Value = ((Double) this.Value).longValue();
                            break;
                        }
                        case DATETIME: {
                            // Converts to a day serial where serial 0 lies 25569 days before the
                            // Unix epoch. The standard zone offset, without daylight saving, is
                            // added first so that the count follows local midnight. Division
                            // rounding down then drops the time of day, before 1970 too. At a zero
                            // offset, 1970-01-01 00:00 gives 0 / 86400000 + 25569 = 25569.
                            this.Value = Math.floorDiv(((Date) this.Value).getTime() + IDVariant.GREGORIAN_CALENDAR.get(Calendar.ZONE_OFFSET), MILLIS_DAY) + VB_DAY_OFFS;
                            break;
                        }
                        case DECIMAL: {
                            this.Value = ((BigDecimal) this.Value).longValue();
                            break;
                        }
                        case STRING: {
                            try {
                                // Text is parsed as a double and then truncated toward zero:
                                // "12,7" becomes 12.7 and then 12, and "-3.9" becomes -3.
                                this.Value = Double.valueOf(this.AdjustFloatDots((String) this.Value)).longValue();
                                break;
                            }
                            catch (NumberFormatException e) {
                                this.Value = null;
                                this.Type = NULL;
                                break;
                            }
                        }
                        default: {
                            // Reached for NULL, BLOB and any other old type, all of which become
                            // 0.
                            this.Value = IDVariant.LONG_ZERO;
                            break;
                        }
                    }
                    break;
                }
                case FLOAT: {
                    switch (OldType) {
                        case INTEGER: {
                            this.Value = ((Long) this.Value).doubleValue();
                            break;
                        }
                        case DATETIME: {
                            // Unlike the INTEGER case, the fraction is kept as time of day: noon
                            // on 1 January 1970 at zero offset gives 0.5 + 25569 = 25569.5.
                            this.Value = (((Date) this.Value).getTime() + IDVariant.GREGORIAN_CALENDAR.get(Calendar.ZONE_OFFSET)) / 86400000.0 + 25569.0;
                            break;
                        }
                        case DECIMAL: {
                            this.Value = ((BigDecimal) this.Value).doubleValue();
                            break;
                        }
                        case STRING: {
                            try {
                                this.Value = Double.valueOf(this.AdjustFloatDots((String) this.Value));
                                break;
                            }
                            catch (NumberFormatException e) {
                                this.Value = null;
                                this.Type = NULL;
                                break;
                            }
                        }
                        default: {
                            this.Value = IDVariant.DOUBLE_ZERO;
                            break;
                        }
                    }
                    break;
                }
                case DATETIME: {
                    switch (OldType) {
                        case INTEGER: {
                            // 2209161600000 is 25569 × 86400000, so serial 25569 at zero offset
                            // gives time 0, the Unix epoch. The zone offset is subtracted so the
                            // result falls on local midnight rather than UTC midnight.
                            this.Value = new Date((long) this.Value * MILLIS_DAY - 2209161600000L - IDVariant.GREGORIAN_CALENDAR.get(Calendar.ZONE_OFFSET));
                            break;
                        }
                        case FLOAT: {
                            // The fraction becomes the time of day: 25569.25 at zero offset gives
                            // 6 hours after the epoch, 06:00. The cast to long truncates toward
                            // zero.
                            this.Value = new Date((long) ((double) this.Value * 86400000.0 - 2.2091616E12 - IDVariant.GREGORIAN_CALENDAR.get(Calendar.ZONE_OFFSET)));
                            break;
                        }
                        case DECIMAL: {
                            this.Value = new Date((long) (((BigDecimal) this.Value).doubleValue() * 86400000.0 - 2.2091616E12 - IDVariant.GREGORIAN_CALENDAR.get(Calendar.ZONE_OFFSET)));
                            break;
                        }
                        case STRING: {
                            // Text is parsed by IDL.ToDateTime; anything it does not return as
                            // DATETIME leaves this variant NULL.
                            final IDVariant z2 = IDL.ToDateTime(new IDVariant((String) this.Value));
                            if (z2.Type == DATETIME) {
                                this.Value = z2.Value;
                                this.Type = DATETIME;
                                break;
                            }
                            this.Value = null;
                            this.Type = NULL;
                            break;
                        }
                        default: {
                            // NULL, BLOB and other types become the day of serial 0, which the
                            // STRING conversion later prints as time only.
                            this.Value = new Date(-2209161600000L - IDVariant.GREGORIAN_CALENDAR.get(Calendar.ZONE_OFFSET));
                            break;
                        }
                    }
                    // The arithmetic above uses only the standard offset, so a date that falls in
                    // daylight saving is moved back by the DST offset to keep its local clock time
                    // at the computed value. Parsed text already has its local time and skips this
                    // step.
                    if (OldType != STRING) {
                        final Calendar gout = new GregorianCalendar();
                        gout.setTime((Date) this.Value);
                        if (gout.get(Calendar.DST_OFFSET) != 0) {
                            ((Date) this.Value).setTime(((Date) this.Value).getTime() - gout.get(Calendar.DST_OFFSET));
                        }
                        break;
                    }
                    break;
                }
                case DECIMAL: {
                    switch (OldType) {
                        case INTEGER: {
                            this.Value = new BigDecimal((long) this.Value);
                            break;
                        }
                        case FLOAT: {
                            // Going through Double.toString keeps the short decimal form, so 0.1
                            // becomes exactly 0.1 rather than the long binary expansion that the
                            // BigDecimal(double) constructor would give.
                            this.Value = new BigDecimal(((Double) this.Value).toString());
                            break;
                        }
                        case DATETIME: {
                            // Same day serial with fraction as the FLOAT case, wrapped with the
                            // BigDecimal(double) constructor.
                            this.Value = new BigDecimal((((Date) this.Value).getTime() + IDVariant.GREGORIAN_CALENDAR.get(Calendar.ZONE_OFFSET)) / 86400000.0 + 25569.0);
                            break;
                        }
                        case STRING: {
                            try {
                                this.Value = new BigDecimal(this.AdjustFloatDots((String) this.Value));
                                break;
                            }
                            catch (NumberFormatException e) {
                                this.Value = null;
                                this.Type = NULL;
                                break;
                            }
                        }
                        default: {
                            this.Value = IDVariant.BIGDECIMAL_ZERO;
                            break;
                        }
                    }
                    break;
                }
                case STRING: {
                    switch (OldType) {
                        case INTEGER: {
                            this.Value = this.Value.toString();
                            break;
                        }
                        case FLOAT: {
                            // Formatted with the shared DECIMAL_FORMAT, then trimmed: 2.5 gives
                            // "2.5" and 3.0 gives "3".
                            this.Value = this.removeTrailingZeros(IDVariant.DECIMAL_FORMAT.format((Double) this.Value));
                            break;
                        }
                        case DATETIME: {
                            final Date dt = (Date) this.Value;
                            SimpleDateFormat dtf;
                            // getYear counts from 1900 and getMonth from 0, so this tests for 30
                            // December 1899, the day of serial 0; such dates come from pure times
                            // and print with the time mask only. Dates at exactly midnight print
                            // with the date mask only, and all others with both.
                            if (dt.getYear() == -1 && dt.getMonth() == 11 && dt.getDate() == 30) {
                                dtf = IDVariant.DATE_FORMAT_TIME_ONLY;
                            }
                            else if (dt.getHours() == 0 && dt.getMinutes() == 0 && dt.getSeconds() == 0) {
                                dtf = IDVariant.DATE_FORMAT_DATE_ONLY;
                            }
                            else {
                                dtf = IDVariant.DATE_FORMAT_DATE_TIME;
                            }
                            this.Value = dtf.format((Date) this.Value);
                            break;
                        }
                        case DECIMAL: {
                            this.Value = this.removeTrailingZeros(IDVariant.DECIMAL_FORMAT.format((BigDecimal) this.Value));
                            break;
                        }
                        case BLOB: {
                            // Bytes become Base64 text, and the STRING to BLOB case decodes it
                            // back.
                            this.Value = new String(Base64.encode((byte[]) this.Value));
                            break;
                        }
                        default: {
                            // NULL and other types give an empty string, so stringValue of a NULL
                            // variant is "".
                            this.Value = new String();
                            break;
                        }
                    }
                    break;
                }
                case BLOB: {
                    switch (OldType) {
                        case STRING: {
                            // Decodes Base64 text into bytes; from NULL there is no case, so Value
                            // stays null while Type becomes BLOB.
                            this.Value = Base64.decode(((String) this.Value).getBytes());
                            break;
                        }
                        case INTEGER:
                        case FLOAT:
                        case DATETIME:
                        case DECIMAL: {
                            // Numbers and dates have no bytes to become, so the conversion fails.
                            this.Value = null;
                            this.Type = NULL;
                            break;
                        }
                    }
                    break;
                }
                // For type codes outside the six kinds, including NULL, Value is cleared while
                // Type keeps the requested code.
                default: {
                    this.Value = null;
                    break;
                }
            }
        }
        catch (Exception e2) {
            System.err.println("[IDVariant::changeType] Cannot convert type " + OldType + "," + this.Value + " to type " + this.Type + ". Error is: " + e2);
            this.Value = null;
            this.Type = NULL;
        }
        return true;
    }

    @Override
    public boolean equals(final Object o) {
        // Passes false, so ConvertNullToValue never affects equals or the Comparable ordering.
        return this.equals(o, false);
    }

    public boolean equals(final Object o, final boolean flVisualCodeCall) {
        return this.compareTo(o, flVisualCodeCall) == 0;
    }

    /**
     * Hashes the text form, so values that equals compares alike as numbers or as text hash alike:
     * INTEGER 1, FLOAT 1.0 and STRING "1" all hash as "1".
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.stringValue());
    }

    @Override
    public int compareTo(final Object o) {
        return this.compareTo(o, false);
    }

    /**
     * Returns the order of this variant against o, which must be an IDVariant or the cast throws.
     * When both are non-null, each side is converted on a copy to the larger of the two type
     * codes. The order of codes is INTEGER, FLOAT, DATETIME, DECIMAL, STRING, then BLOB.
     */
    public int compareTo(final Object o, final boolean flVisualCodeCall) {
        IDVariant v1 = (IDVariant) o;
        IDVariant v2 = this;
        if (v1.Type == NULL || v2.Type == NULL) {
            if (v1.Type == v2.Type) {
                return 0;
            }
            if (IDVariant.ConvertNullToValue && flVisualCodeCall) {
                if (v1.Type == NULL) {
                    v1 = new IDVariant(v1);
                    v1.changeType(v2.Type);
                }
                else {
                    v2 = new IDVariant(v2);
                    v2.changeType(v1.Type);
                }
                // The converted pair is compared again through the one-argument overload, which
                // takes the non-null branch.
                return v2.compareTo(v1);
            }
            // Without conversion a NULL sorts before any value: -1 when this is NULL, 1 when o is
            // NULL.
            return (v1.Type != NULL) ? -1 : 1;
        }
        else {
            // Widening can change the outcome: INTEGER 5 against STRING "10" compares as text "5"
            // against "10" and returns a positive result, although 5 is less than 10.
            final int oType = (v1.Type > v2.Type) ? v1.Type : v2.Type;
            if (v1.Type != oType) {
                v1 = new IDVariant(v1);
                v1.changeType(oType);
            }
            if (v2.Type != oType) {
                v2 = new IDVariant(v2);
                v2.changeType(oType);
            }
            switch (oType) {
                case INTEGER: {
                    return ((Long) v2.Value).compareTo((Long) v1.Value);
                }
                case FLOAT: {
                    return ((Double) v2.Value).compareTo((Double) v1.Value);
                }
                case DECIMAL: {
                    return ((BigDecimal) v2.Value).compareTo((BigDecimal) v1.Value);
                }
                case STRING: {
                    return ((String) v2.Value).compareTo((String) v1.Value);
                }
                case DATETIME: {
                    return ((Date) v2.Value).compareTo((Date) v1.Value);
                }
                case BLOB: {
                    // Byte arrays only test equal or not; unequal arrays always give 1.
                    return Arrays.equals((byte[]) v2.Value, (byte[]) v1.Value) ? 0 : 1;
                }
                default: {
                    return 0;
                }
            }
        }
    }

    /**
     * Ignores case only when both sides are non-null strings; all other pairs use the normal
     * ordering.
     */
    public int CompareToIgnoreCase(final IDVariant v) {
        if (this.Type == STRING && v.Type == STRING && this.Value != null && v.Value != null) {
            return ((String) this.Value).compareToIgnoreCase((String) v.Value);
        }
        return this.compareTo(v);
    }

    /**
     * A failed conversion leaves the copy NULL, and the recursive call then turns NULL into 0, so
     * text like "abc" gives 0 instead of an error. Values beyond the int range are narrowed from
     * the long.
     */
    public int intValue() {
        if (this.Type == INTEGER) {
            return ((Long) this.Value).intValue();
        }
        final IDVariant v = new IDVariant(this);
        v.changeType(INTEGER);
        return v.intValue();
    }

    /**
     * Same recursion as intValue without the narrowing to int.
     */
    public long longValue() {
        if (this.Type == INTEGER) {
            return (long) this.Value;
        }
        final IDVariant v = new IDVariant(this);
        v.changeType(INTEGER);
        return v.longValue();
    }

    /**
     * Same recursion as intValue; a NULL or unparsable value gives 0.0.
     */
    public double dblValue() {
        if (this.Type == FLOAT) {
            return (double) this.Value;
        }
        final IDVariant v = new IDVariant(this);
        v.changeType(FLOAT);
        return v.dblValue();
    }

    public BigDecimal decValue() {
        if (this.Type == DECIMAL) {
            return (BigDecimal) this.Value;
        }
        final IDVariant v = new IDVariant(this);
        v.changeType(DECIMAL);
        return v.decValue();
    }

    /**
     * For a DATETIME the stored Date itself is returned, so changes to it change this variant;
     * other types yield a new Date from changeType.
     */
    public Date dateValue() {
        if (this.Type == DATETIME) {
            return (Date) this.Value;
        }
        final IDVariant v = new IDVariant(this);
        v.changeType(DATETIME);
        return v.dateValue();
    }

    /**
     * Not recursive: NULL gives "", and null is returned only if the conversion threw.
     */
    public String stringValue() {
        if (this.Type == STRING) {
            return (String) this.Value;
        }
        final IDVariant v = new IDVariant(this);
        v.changeType(STRING);
        return (String) v.Value;
    }

    /**
     * Goes through INTEGER, so fractions truncate first: FLOAT 0.5 becomes 0 and is false, while
     * -1.5 becomes -1 and is true.
     */
    public boolean booleanValue() {
        if (this.Type == INTEGER) {
            return ((Long) this.Value).intValue() != 0;
        }
        final IDVariant v = new IDVariant(this);
        v.changeType(INTEGER);
        return v.booleanValue();
    }

    @Override
    public String toString() {
        return this.stringValue();
    }

    public boolean isTrue() {
        return !this.isFalse();
    }

    /**
     * Uses intValue, so any value whose integer form is 0, including NULL and unparsable text,
     * counts as false.
     */
    public boolean isFalse() {
        return this.intValue() == 0;
    }

    /**
     * Maps a Java object, typically a JDBC column value, to a variant. Branch order matters
     * because later type tests are reached only when the earlier ones fail. Unrecognised classes
     * give a STRING marker rather than an exception.
     */
    public static IDVariant convertObject(final Object o) {
        if (o == null) {
            return new IDVariant();
        }
        if (o instanceof IDVariant) {
            // An IDVariant is returned as the same instance, not a copy.
            return (IDVariant)o;
        }
        if (o instanceof String) {
            return new IDVariant((String)o);
        }
        if (o instanceof Integer) {
            return new IDVariant(((Integer)o).longValue());
        }
        if (o instanceof Short) {
            return new IDVariant(((Short)o).longValue());
        }
        if (o instanceof Long) {
            return new IDVariant(((Long)o).longValue());
        }
        if (o instanceof BigInteger) {
            return new IDVariant(((BigInteger)o).longValue());
        }
        if (o instanceof Double) {
            return new IDVariant((double)o);
        }
        if (o instanceof Float) {
            return new IDVariant(((Float)o).doubleValue());
        }
        if (o instanceof BigDecimal) {
            return new IDVariant((BigDecimal)o);
        }
        if (o instanceof java.sql.Date) {
            return new IDVariant(new Date(((java.sql.Date)o).getTime()));
        }
        if (o instanceof Time) {
            // Moves the time back by 25569 days (the same 2209161600000 ms used by changeType), so
            // it lands on the day of serial 0 and stringValue prints it as time only.
            final long z = ((Time) o).getTime() - 2209161600000L;
            return new IDVariant(new Date(z));
        }
        if (o instanceof Date) {
            return new IDVariant((Date)o);
        }
	
	if (o instanceof Timestamp) {
            return new IDVariant((Date)o);
        }

	// java.time classes are reached only through reflection; any failure, including their absence,
	// gives a NULL variant. The LocalDateTime is read in the system default zone.
	if (o.getClass().getName().compareToIgnoreCase("java.time.LocalDateTime") == 0) {
	    try {
		// Convert LocalDateTime to Date using reflection
		// First, get the system default ZoneId
		Method systemDefault = Class.forName("java.time.ZoneId").getMethod("systemDefault", (Class[])null);
		Object defaultZoneId = systemDefault.invoke(null);
		
		// Then attach the default zone to the LocalDateTime
		Method atZone = Class.forName("java.time.LocalDateTime").getMethod("atZone", Class.forName("java.time.ZoneId"));
		Object zonedDateTimeObj = atZone.invoke(o, defaultZoneId);
				
		// Then, get the Instant from the ZonedDateTime
		Method toInstant = Class.forName("java.time.ZonedDateTime").getMethod("toInstant", (Class[])null);
		Object instantObj = toInstant.invoke(zonedDateTimeObj);
				
		// Finally, convert Instant to Date
		Method fromMethod = Date.class.getMethod("from", Class.forName("java.time.Instant"));

		return new IDVariant((Date)fromMethod.invoke(null, instantObj));
	    }
	    catch (Exception E) {
		return new IDVariant();
	    }
	    catch (NoClassDefFoundError err) {
		System.err.println("[IDVariant::convertObject] Instant class not found");
		return new IDVariant();
	    }
	}
	
        if (o instanceof Boolean) {
            return new IDVariant((Boolean)o);
        }
        if (o instanceof Clob) {
            String str = null;
            try {
                // Reads the whole Clob as text; if reading fails, str stays null and the result is
                // a NULL variant.
                str = ((Clob)o).getSubString(1L, (int)((Clob)o).length());
            }
            catch (Exception ex2) {}
            return new IDVariant(str);
        }
        if (o instanceof byte[]) {
            return new IDVariant((byte[])o);
        }
        // A two-element array is converted as its first element; the second is ignored.
        if (o instanceof Object[] && ((Object[])o).length == 2) {
            return convertObject(((Object[])o)[0]);
        }
        // Reads the whole blob into a BLOB variant; a read error gives NULL.
        if (o instanceof SerialBlob) {
            try {
                return new IDVariant(((SerialBlob)o).getBytes(1L, (int)((SerialBlob)o).length()));
            }
            catch (Exception ex3) {
                return new IDVariant();
            }
        }
        // Driver-specific classes are recognised by package name first. A class under such a
        // package that matches no case falls through to the marker string below.
        if (o.getClass().getName().indexOf("oracle.") != -1) {
            try {
                if (o instanceof TIMESTAMP) {
                    return new IDVariant(((TIMESTAMP)o).timestampValue());
                }
            }
            catch (Exception E) {
                return new IDVariant();
            }
            catch (NoClassDefFoundError err) {
                System.err.println("[IDVariant::convertObject] Oracle classes not found");
                return new IDVariant();
            }
        }
        else if (o.getClass().getName().indexOf("microsoft.") != -1) {
            try {
                if (o.getClass().getName().compareToIgnoreCase("microsoft.sql.DateTimeOffset") == 0) {
                    Method m = o.getClass().getMethod("getTimestamp", (Class[])null);
                    Date dt = (Date)m.invoke(o, (Object[])null);
                    Calendar g = new GregorianCalendar();
                    // Removes the zone and daylight-saving offsets of the current moment, read
                    // from a new calendar, not the offsets at the value's own instant.
                    dt.setTime(dt.getTime() - g.get(Calendar.ZONE_OFFSET) - g.get(Calendar.DST_OFFSET));
                    return new IDVariant(dt);
                }
            }
            catch (Exception ex) {
                return new IDVariant();
            }
            catch (NoClassDefFoundError err2) {
                System.err.println("[IDVariant::convertObject] Microsoft Sql Server 2008 classes not found");
                return new IDVariant();
            }
        }
        final String s = o.getClass().getName();
        System.err.println("[IDVariant::convertObject] Cannot convert from class: " + s + ", object is " + o);
        // The result is STRING text of the class name between question marks, so callers see a
        // value instead of an exception.
        return new IDVariant("?" + s + "?");
    }

    /**
     * Shares the source's Value reference, like the copy constructor.
     */
    public void set(final IDVariant Src) {
        this.Type = Src.Type;
        this.Value = Src.Value;
    }

    public void set(final boolean b) {
        this.Type = INTEGER;
        this.Value = (b ? -1L : 0L);
    }

    /**
     * Maps a java.sql.Types code to one of the kinds above; codes not listed give NULL.
     */
    public static int GetIDVariantType(final int SqlType) {
        switch (SqlType) {
            case Types.CHAR: {
                return STRING;
            }
            case Types.VARCHAR: {
                return STRING;
            }
            case Types.LONGVARCHAR: {
                return STRING;
            }
            case Types.LONGNVARCHAR: {
                return STRING;
            }
            case Types.JAVA_OBJECT: {
                return STRING;
            }
            case Types.NCLOB: {
                return BLOB;
            }
            case Types.VARBINARY: {
                return BLOB;
            }
            case Types.BINARY: {
                return BLOB;
            }
            case Types.BLOB: {
                return BLOB;
            }
            case Types.OTHER: {
                return FLOAT;
            }
            case Types.FLOAT: {
                return FLOAT;
            }
            case Types.REAL: {
                return FLOAT;
            }
            case Types.NUMERIC: {
                return DECIMAL;
            }
            case Types.DECIMAL: {
                return DECIMAL;
            }
            case Types.DOUBLE: {
                return FLOAT;
            }
            case Types.DISTINCT: {
                return FLOAT;
            }
            case Types.SMALLINT: {
                return INTEGER;
            }
            case Types.TINYINT: {
                return INTEGER;
            }
            case Types.NULL: {
                return NULL;
            }
            case Types.INTEGER: {
                return INTEGER;
            }
            case Types.BIGINT: {
                return INTEGER;
            }
            case Types.BOOLEAN: {
                return INTEGER;
            }
            case Types.DATE: {
                return DATETIME;
            }
            case Types.DATALINK: {
                return DATETIME;
            }
            case Types.TIME: {
                return DATETIME;
            }
            case Types.STRUCT: {
                return DATETIME;
            }
            case Types.REF: {
                return INTEGER;
            }
            case Types.ARRAY: {
                return INTEGER;
            }
            case Types.TIMESTAMP: {
                return DATETIME;
            }
            case Types.CLOB: {
                return BLOB;
            }
            case Types.NVARCHAR: {
                return STRING;
            }
            case Types.BIT: {
                return INTEGER;
            }
            case Types.NCHAR: {
                return STRING;
            }
            case Types.LONGVARBINARY: {
                return BLOB;
            }
            case Types.SQLXML: {
                return DATETIME;
            }
            case Types.ROWID: {
                return INTEGER;
            }
            default: {
                return NULL;
            }
        }
    }

    /**
     * Narrows for output: INTEGER becomes an Integer and FLOAT a Float, so large or precise values
     * lose range or digits. Dates, decimals and strings are returned as the stored object; NULL
     * and BLOB give null.
     */
    public Object GetSOAPobj() {
        switch (this.Type) {
            case INTEGER: {
                return ((Long)this.Value).intValue();
            }
            case FLOAT: {
                return ((Double)this.Value).floatValue();
            }
            case DATETIME:
            case DECIMAL:
            case STRING: {
                return this.Value;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Turns masks in another notation into SimpleDateFormat patterns: date "dd/mm/yyyy" becomes
     * "dd/MM/yyyy", and time "hh:nn" becomes "hh:mm" and then "HH:mm". n is replaced before h, so
     * minutes stay lowercase. The new masks are also written into IDL.DTPatterns, and the three
     * shared formatters are rebuilt so later conversions use them.
     */
    public static void InitDefaultMasks(String DefDate, String DefTime) {
        DefDate = DefDate.replaceAll("m", "M");
        DefDate = DefDate.replaceAll("dddd", "EEEE");
        DefDate = DefDate.replaceAll("ddd", "EEE");
        DefTime = DefTime.replaceAll("n", "m");
        DefTime = DefTime.replaceAll("h", "H");
        IDVariant.DefaultDateMask = DefDate;
        IDVariant.DefaultTimeMask = DefTime;
        IDL.DTPatterns[2] = IDVariant.DefaultDateMask;
        IDL.DTPatterns[7] = IDVariant.DefaultTimeMask;
        IDVariant.DATE_FORMAT_TIME_ONLY = new SimpleDateFormat(IDVariant.DefaultTimeMask);
        IDVariant.DATE_FORMAT_DATE_ONLY = new SimpleDateFormat(IDVariant.DefaultDateMask);
        IDVariant.DATE_FORMAT_DATE_TIME = new SimpleDateFormat(IDVariant.DefaultDateMask + " " + IDVariant.DefaultTimeMask);
    }

    /**
     * Rewrites number text so the last of '.' or ',' is the decimal point and the other is dropped
     * as grouping. The sb.length() == 0 checks let only the first matching rule build the output.
     */
    private String AdjustFloatDots(final String v) {
        final StringBuffer sb = new StringBuffer(v.length());
        int idx_dot = -1;
        int idx_comma = -1;
        int num_dot = 0;
        int num_comma = 0;
        for (int i = 0; i < v.length(); ++i) {
            if (v.charAt(i) == '.') {
                ++num_dot;
                idx_dot = i;
            }
            if (v.charAt(i) == ',') {
                ++num_comma;
                idx_comma = i;
            }
        }
        // Dot after the last comma: commas are grouping, so "1,234.56" gives "1234.56".
        if (sb.length() == 0 && idx_dot > idx_comma && num_comma > 0) {
            for (int i = 0; i < v.length(); ++i) {
                if (v.charAt(i) != ',') {
                    sb.append(v.charAt(i));
                }
            }
        }
        // Comma after the last dot: dots are grouping and the comma becomes the point, so
        // "1.234,56" gives "1234.56".
        if (sb.length() == 0 && idx_comma > idx_dot && num_dot > 0) {
            for (int i = 0; i < v.length(); ++i) {
                if (v.charAt(i) != '.') {
                    sb.append((v.charAt(i) == ',') ? '.' : v.charAt(i));
                }
            }
        }
        if (sb.length() == 0) {
            // A single separator is taken as the decimal point: "3,5" gives "3.5".
            if (num_dot + num_comma == 1) {
                sb.append(v);
                if (num_comma == 1) {
                    for (int i = 0; i < sb.length(); ++i) {
                        if (sb.charAt(i) == ',') {
                            sb.setCharAt(i, '.');
                        }
                    }
                }
            }
            else {
                // No separator, or several of one kind only, as in "1.234.567": all are dropped,
                // giving "1234567".
                for (int i = 0; i < v.length(); ++i) {
                    if (v.charAt(i) != '.' && v.charAt(i) != ',') {
                        sb.append(v.charAt(i));
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Produces one self-closing idvariant element with the numeric type code and the escaped text
     * value; extra is inserted as given, without escaping.
     */
    public String getDebugInfo(final int detailLevel, final String extra) {
        StringBuffer sb = new StringBuffer();
        String returnValue = encodeTextForXml(toString());
        sb.append("<idvariant type=\"" + Type + "\" value=\"" + returnValue + "\" extra=\"" + extra + "\"/>");
        return sb.toString();
    }

    /*
     * encodeTextForXml
     *
     * encode any special or multi-byte characters to their simple entity reference or
     * their numeric entity reference; entity references already present are first
     * turned back into their characters so they are not encoded twice
     */
    public static String encodeTextForXml(String text) {
	char[] specialCharacters            = {'&',  '<',  '>', '\'', '%',  '"' };
	String[] replacementStrings         = { "&amp;", "&lt;", "&gt;", "&apos;", "&#37;", "&quot;" };
	String textReal = text;

        // These patterns contain no regex metacharacters, so replaceAll matches them literally.
        // Decoding first means "a &amp; b" turns into "a & b" and encodes back to "a &amp; b"
        // rather than "a &amp;amp; b".
        for (int idx = 0; idx < replacementStrings.length; idx++) {
	    textReal = textReal.replaceAll(replacementStrings[idx], "" + specialCharacters[idx]);
	}

        StringBuffer buffer = new StringBuffer(textReal);

        // After a replacement, i skips past the inserted text so it is not scanned again.
        // Characters above 128 become decimal references, so 'é' (233) becomes "&#233;".
        for (int i=0; i<buffer.length(); i++) {
            for (int k = 0; k < specialCharacters.length; k++) {
                if (buffer.charAt(i) == specialCharacters[k]) {
                    buffer.replace(i, i+1, replacementStrings[k]);
                    i += replacementStrings[k].length() - 1;
                    break;
                }
                else if (buffer.charAt(i) > 128) {
                    String replacement = "&#" + (int)buffer.charAt(i) + ";";
                    buffer.replace(i, i+1, replacement);
                    i += replacement.length() - 1;
                    break;
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Appends this value as a JSON literal to sb and returns sb for chaining. NULL and BLOB give
     * null, dates are ISO text from IDL.DateToISOString, and strings are escaped by
     * XMLDoc.SafeJSON.
     */
    public StringBuilder ToJSON(final StringBuilder sb) {
        switch (this.Type) {
            case NULL:
            case BLOB: {
                return sb.append("null");
            }
            case INTEGER: {
                // Only the TRUE and FALSE instances themselves print as booleans; new
                // IDVariant(true) is a different object and prints -1.
                if (this == IDVariant.TRUE) {
                    return sb.append("true");
                }
                if (this == IDVariant.FALSE) {
                    return sb.append("false");
                }
                break;
            }
            case DATETIME: {
                return sb.append("\"").append(IDL.DateToISOString(this).stringValue()).append("\"");
            }
            case STRING: {
                return sb.append("\"").append(XMLDoc.SafeJSON((String)this.Value)).append("\"");
            }
            case FLOAT:
            case DECIMAL: {
                // Built for each call with '.' as decimal point and no grouping, so 1234.50 prints
                // as 1234.5 whatever the locale.
                final DecimalFormat nf = new DecimalFormat("#.###############");
                final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
                dfs.setDecimalSeparator('.');
                dfs.setMonetaryDecimalSeparator('.');
                dfs.setGroupingSeparator('\0');
                nf.setDecimalFormatSymbols(dfs);
                return sb.append(this.removeTrailingZeros(nf.format(this.Value)));
            }
        }
        // Integers that are not the TRUE or FALSE instances reach here and print as plain numbers,
        // such as 42.
        return sb.append(this.Value.toString());
    }
}
