/*
 * Static runtime library that generated application code calls on IDVariant values: arithmetic,
 * math, date, string, conversion and formatting functions, SQL literal building, query-by-example
 * matching, an HTTP client, JSON conversion and file helpers. Most functions dispatch on each
 * argument's Type and convert through longValue, dblValue, decValue, stringValue or dateValue, and
 * unsupported types mostly yield a new null IDVariant instead of an exception. The date helpers
 * share the DTPatterns list and place time-only values on a fixed anchor day, which ToTime, Time
 * and ToDateTime all produce. QbeMatch builds on ParsePartialDate and SoundEx, while Format,
 * StringToNumber and NumberToString take separators from their arguments or from the web entry
 * point. The only static state is lookup tables, though HttpRequest can set JVM-wide proxy system
 * properties.
 */
package com.melretor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.melretor.idre.pdf.PdfFont;
import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.CodeSource;
import java.security.KeyStore;
import java.security.ProtectionDomain;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.script.ScriptException;

/**
 * Every member is static and is reached as IDL.Name(...).
 */
public final class IDL { 
	//----------------------------------------------------------------------------
	// Very basic Math functions
	// Variant type codes: 0 null, 1 integer, 2 float, 3 date/time, 4 currency, 5 string, 6 blob
	//----------------------------------------------------------------------------
	static int NumericType(IDVariant left,IDVariant right) {
		// The arithmetic functions convert both operands to the winning type, so the result type
		// depends only on which code is larger, not on operand order.
		return (left.Type > right.Type ) ? left.Type : right.Type;
	}
	public static IDVariant Mod(IDVariant left,IDVariant right) {
		// Both sides are reduced to long before the remainder, and Java's % keeps the sign of the
		// left operand (-7 mod 3 gives -1); a zero right operand throws ArithmeticException.
		return new IDVariant(left.longValue() % right.longValue());
    }
	/**
	 * Parse patterns tried in order by IsDate and ToDateTime: two year-first dates, the default
	 * date mask and two day-first dates, then time masks including the default time mask.
	 * ToDateTime depends on this order: it skips the first two entries for strings that begin with
	 * a small number, and it resumes the time search just after whichever entry matched the date.
	 */
	static String[] DTPatterns = {"yyyy/MM/dd","yyyy-MM-dd",IDVariant.DefaultDateMask,"dd/MM/yy","dd-MM-yy","HH:mm:ss","HH.mm.ss",IDVariant.DefaultTimeMask,"HH:mm","HH.mm"};
	public static IDVariant Pow(IDVariant left,IDVariant right) {
		// Always computed in double, so integer inputs return a float-typed result: 2 to the power
		// 10 gives 1024.0.
		return new IDVariant(Math.pow(left.dblValue(),right.dblValue()));
    }
	public static IDVariant Mul(IDVariant left,IDVariant right) {
		// Dates, strings, blobs and null fall to the default branch and give a null variant.
		int Type = NumericType(left,right);
		switch (Type) {
		case IDVariant.INTEGER:   return new IDVariant(left.longValue() * right.longValue()); 
		case IDVariant.FLOAT:   return new IDVariant(left.dblValue() * right.dblValue()); 
		case IDVariant.DECIMAL:   return new IDVariant(left.decValue().multiply(right.decValue())); 
		default:  return new IDVariant();
		}
	}
	public static IDVariant Div(IDVariant left,IDVariant right) {
		int Type = NumericType(left,right);
		switch (Type) {
		// Integer division truncates toward zero (7 / 2 gives 3) and throws ArithmeticException on
		// a zero divisor; the float branch instead yields Infinity or NaN.
		case IDVariant.INTEGER:   return new IDVariant(left.longValue() / right.longValue()); 
		case IDVariant.FLOAT:   return new IDVariant(left.dblValue() / right.dblValue()); 
		// Decimal quotients are fixed at 20 fractional digits with half-even rounding, so 1 / 3
		// gives 0.33333333333333333333; a zero divisor throws ArithmeticException.
		case IDVariant.DECIMAL:   return new IDVariant(left.decValue().divide(right.decValue(),20,BigDecimal.ROUND_HALF_EVEN)); 
		default:  return new IDVariant();
		}
	}
	public static IDVariant Add(IDVariant left,IDVariant right) {
		int Type = NumericType(left,right);
		switch (Type) {
		case IDVariant.INTEGER:   return new IDVariant(left.longValue() + right.longValue()); 
		case IDVariant.FLOAT:   return new IDVariant(left.dblValue() + right.dblValue()); 
		case IDVariant.DECIMAL:   return new IDVariant(left.decValue().add(right.decValue())); 
		// Reached when the wider type is a string, so a number added to a string is concatenated
		// as text.
		case IDVariant.STRING:   return new IDVariant(left.stringValue().concat(right.stringValue())); 
		case IDVariant.DATETIME:  {
			Date sdt = left.dateValue();
			// The right operand counts days, fractional parts included: 1.5 becomes 1.5 ×
			// 86,400,000 = 129,600,000 ms.
			long offs = (long) (right.dblValue() * (1000 * 60 * 60 * 24)) ;
			Date ddt = new Date(sdt.getTime() + offs);
			TimeZone tz = TimeZone.getDefault();
			// When the shift crosses a daylight-saving boundary the offset is corrected by one
			// hour so the wall-clock time is kept: adding 1 day to midnight across the autumn
			// change lands on midnight instead of 23:00.
			if (tz.inDaylightTime(sdt) && !tz.inDaylightTime(ddt)) offs += (1000 * 60 * 60) ;
			if (!tz.inDaylightTime(sdt) && tz.inDaylightTime(ddt)) offs -= (1000 * 60 * 60) ;
			return new IDVariant(new Date(sdt.getTime() + offs));
			}
		default:  return new IDVariant();
		}
	}
	public static IDVariant Sub(IDVariant left,IDVariant right) {
		int Type = NumericType(left,right);
		switch (Type) {
		case IDVariant.INTEGER:   return new IDVariant(left.longValue() - right.longValue()); 
		case IDVariant.FLOAT:   return new IDVariant(left.dblValue() - right.dblValue()); 
		case IDVariant.DATETIME:  
			// Two dates give their distance in fractional days, so moments 36 hours apart yield
			// 1.5. Otherwise the right side is a day count, subtracted with Add's daylight-saving
			// correction applied in the opposite direction.
			if (left.Type == IDVariant.DATETIME && right.Type == IDVariant.DATETIME)
				return new IDVariant((left.dateValue().getTime() - right.dateValue().getTime())/(1000.0 * 60 * 60 * 24));
			else {
				Date sdt = left.dateValue();
				long offs = (long) (right.dblValue() * (1000 * 60 * 60 * 24)) ;
				Date ddt = new Date(sdt.getTime() - offs);
				TimeZone tz = TimeZone.getDefault();
				if (tz.inDaylightTime(sdt) && !tz.inDaylightTime(ddt)) offs -= (1000 * 60 * 60) ;
				if (!tz.inDaylightTime(sdt) && tz.inDaylightTime(ddt)) offs += (1000 * 60 * 60) ;
				return new IDVariant(new Date(sdt.getTime() - offs));
			}
		case IDVariant.DECIMAL:   return new IDVariant(left.decValue().subtract(right.decValue())); 
		default:  return new IDVariant();
		}
	}
	public static IDVariant Neg(IDVariant value) {
		// Non-numeric values, dates and strings included, negate to null.
		switch (value.Type) {
		case IDVariant.INTEGER:   return new IDVariant(-value.longValue()); 
		case IDVariant.FLOAT:   return new IDVariant(-value.dblValue()); 
		case IDVariant.DECIMAL:   return new IDVariant(value.decValue().negate()); 
		default:  return new IDVariant();
		}
	}
	public static boolean IsNumber(IDVariant value) {
		switch (value.Type) {
		case IDVariant.STRING: {
				IDVariant v1 = new IDVariant(value);
				IDVariant v2 = new IDVariant(value);
				v1.changeType(IDVariant.INTEGER);
				v2.changeType(IDVariant.FLOAT);
				// A string counts as numeric when either conversion succeeds, that is, when the
				// two copies did not both become null; the argument itself is left unchanged.
				// Every other type, null and dates included, reports true.
				return (!(v1.Type == IDVariant.NULL && v2.Type == IDVariant.NULL));
			}
		default: return true;
		}
	}

	//----------------------------------------------------------------------------
	// Mathematical and trigonometric functions
	//----------------------------------------------------------------------------
	public static IDVariant Rnd() { 
		// Uniform double in the range [0, 1) from Math.random.
		return new IDVariant(Math.random());
    }
    public static IDVariant Abs(IDVariant value) { 
		// Non-numeric types give null.
		switch (value.Type) {
		case IDVariant.INTEGER: return new IDVariant(Math.abs(value.longValue()));
		case IDVariant.FLOAT: return new IDVariant(Math.abs(value.dblValue()));
		case IDVariant.DECIMAL: return new IDVariant(value.decValue().abs());
		default: return new IDVariant();
		}
	}
	
    public static IDVariant Int(IDVariant value) { 
		switch (value.Type) {
		case IDVariant.INTEGER: return value;
		// The cast truncates toward zero, so -2.7 gives -2 rather than -3; the decimal branch
		// truncates the same way through toBigInteger but stays a decimal.
		case IDVariant.FLOAT: return new IDVariant((long)value.dblValue());
		case IDVariant.DECIMAL: return new IDVariant(new BigDecimal(value.decValue().toBigInteger()));
		default: return new IDVariant();
		}
	}
	
    public static IDVariant Ceil(IDVariant value) { 
		switch (value.Type) {
		case IDVariant.INTEGER: return value;
		case IDVariant.FLOAT:    
		// Decimals go through dblValue and Math.ceil, so the result is float-typed; ceil of -2.5
		// is -2.0.
		case IDVariant.DECIMAL: return new IDVariant(Math.ceil(value.dblValue()));
		default: return new IDVariant();
		}
	}
	public static IDVariant Floor(IDVariant value) { 
		switch (value.Type) {
		case IDVariant.INTEGER: return value;
		case IDVariant.FLOAT: 
		// Decimals return float-typed results here too; floor of -2.5 is -3.0.
		case IDVariant.DECIMAL: return new IDVariant(Math.floor(value.dblValue()));
		default: return new IDVariant();
		}
	}

	public static IDVariant Round(IDVariant value,IDVariant places) { 
		int tp = value.Type;
		int p  = places.intValue();
		// Decimals with non-negative places round exactly with half-up: 2.345 at 2 places gives
		// 2.35.
		if (tp == IDVariant.DECIMAL && p >= 0) return new IDVariant(value.decValue().setScale(p, BigDecimal.ROUND_HALF_UP));
		double v = value.dblValue();
		// Other cases scale by 10^places, round and scale back, so negative places round to tens,
		// hundreds and so on: 1234 at -2 places becomes 12.34, then 12, then 1200. Math.round
		// breaks ties toward positive infinity, so -2.5 at 0 places gives -2.
		double d = Math.pow(10,p);
		v *= d;
		v = Math.round(v);
		v /= d;
		switch (tp) {
		case IDVariant.DECIMAL: {
				BigDecimal b = new BigDecimal(v);
				// Decimals with negative places land here, after the double rounding, and get
				// scale 0.
				return new IDVariant(b.setScale((p > 0) ? p : 0, BigDecimal.ROUND_HALF_UP));
			}
		// Non-decimal inputs, integers included, come back as float-typed variants.
		default: return new IDVariant(v);
		}
	}
	public static IDVariant Trunc(IDVariant value,IDVariant places) { 
		int tp = value.Type;
		int p  = places.intValue();
		// ROUND_DOWN truncates toward zero: 2.349 at 2 places gives 2.34 and -2.349 gives -2.34.
		if (tp == IDVariant.DECIMAL && p >= 0) return new IDVariant(value.decValue().setScale(p, BigDecimal.ROUND_DOWN));
		double v = value.dblValue();
		double d = Math.pow(10,p);
		v *= d;
		// The long cast drops the fraction toward zero after scaling: -2.78 at 1 place is -27.8,
		// then -27, then -2.7.
		v = (long)v;
		v /= d;
		switch (tp) {
		case IDVariant.DECIMAL: {
				BigDecimal b = new BigDecimal(v);
				return new IDVariant(b.setScale((p > 0) ? p : 0, BigDecimal.ROUND_DOWN));
			}
		default: return new IDVariant(v);
		}
	}
    public static IDVariant Sign(IDVariant value) { 
		switch (value.Type) {
		case IDVariant.INTEGER: {
			// Integers and floats return a long -1, 0 or 1, while decimals return signum's int.
			if (value.longValue() == 0) return new IDVariant(0L);
			if (value.longValue() > 0) return new IDVariant(1L);
			return new IDVariant(-1L);
			}
		case IDVariant.FLOAT: {
			if (value.dblValue() == 0) return new IDVariant(0L);
			if (value.dblValue() > 0) return new IDVariant(1L);
			return new IDVariant(-1L);
 			}
		case IDVariant.DECIMAL: return new IDVariant(value.decValue().signum());
		default: return new IDVariant();
		}
	}
	public static IDVariant Sqrt(IDVariant value) { 
		return new IDVariant(Math.sqrt(value.dblValue()));
	}
	public static IDVariant Exp(IDVariant value) { 
		return new IDVariant(Math.exp(value.dblValue()));
	}
	public static IDVariant Log(IDVariant value) { 
		return new IDVariant(Math.log(value.dblValue()));
	}
	public static IDVariant Log10(IDVariant value) { 
		// The ratio of natural logs gives the base-10 log; as with Math.log, zero yields -Infinity
		// and negatives NaN.
		return new IDVariant(Math.log(value.dblValue())/Math.log(10.0));
	}

	public static IDVariant Sin(IDVariant value) { 
		return new IDVariant(Math.sin(value.dblValue()));
	}
	public static IDVariant Cos(IDVariant value) { 
		return new IDVariant(Math.cos(value.dblValue()));
	}
	public static IDVariant Tan(IDVariant value) { 
		return new IDVariant(Math.tan(value.dblValue()));
	}
	public static IDVariant ArcSin(IDVariant value) { 
		return new IDVariant(Math.asin(value.dblValue()));
	}
	public static IDVariant ArcCos(IDVariant value) { 
		return new IDVariant(Math.acos(value.dblValue()));
	}
	public static IDVariant ArcTan(IDVariant value) { 
		return new IDVariant(Math.atan(value.dblValue()));
	}
	public static IDVariant Cot(IDVariant value) { 
		// At a zero angle tan is 0, so the result is Infinity.
		return new IDVariant(1.0 / Math.tan(value.dblValue()));
 	}
	public static IDVariant Sinh(IDVariant value) { 
		double v = value.dblValue();
		return new IDVariant(0.5 * (Math.exp(v) - Math.exp(-v)));
 	}
	public static IDVariant Cosh(IDVariant value) { 
		double v = value.dblValue();
		return new IDVariant(0.5 * (Math.exp(v) + Math.exp(-v)));
 	}
	public static IDVariant Tanh(IDVariant value) { 
		double v = value.dblValue();
		// (e^2v − 1)/(e^2v + 1) is the exponential form of tanh(v).
		return new IDVariant((Math.exp(2.0*v) - 1.0)/(Math.exp(2.0*v) + 1.0));
 	}
	public static IDVariant PI() { 
		return new IDVariant(Math.PI);
    }
	public static IDVariant ToDegrees(IDVariant value) { 
		return new IDVariant(Math.toDegrees(value.dblValue()));
 	}
	public static IDVariant ToRadians(IDVariant value) { 
		return new IDVariant(Math.toRadians(value.dblValue()));
 	}
	//----------------------------------------------------------------------------
	// Date and time functions
	//----------------------------------------------------------------------------
	public static IDVariant Now() { 
		long t = System.currentTimeMillis();
		// Drops the milliseconds by subtracting the remainder modulo 1000: 1,234,567 ms becomes
		// 1,234,000.
		t = t - (t % 1000);
		return new IDVariant(new Date(t));
    }
    public static IDVariant Today() { 
        Calendar g = new GregorianCalendar();
    	// The deprecated Date(year - 1900, month, day) constructor builds local midnight of the
    	// current day, discarding the clock time.
    	return new IDVariant(new Date(g.get(Calendar.YEAR) - 1900, g.get(Calendar.MONTH), g.get(Calendar.DAY_OF_MONTH)) );
    }
    public static IDVariant Time() { 
		Calendar g = new GregorianCalendar();
		// The year, month and day arguments place the current clock time on the same anchor day
		// that ToTime uses, so Time and ToTime give equal values for the same clock time.
		return new IDVariant(new Date(-1,11,30,g.get(Calendar.HOUR_OF_DAY),g.get(Calendar.MINUTE),g.get(Calendar.SECOND)));
    }
    public static IDVariant ToDate(IDVariant y,IDVariant m,IDVariant d) { 
		int yy = y.intValue();
		int mm = m.intValue();
		int dd = d.intValue();
		// The month arrives 1-based and is shifted for Calendar's 0-based field. The calendar is
		// lenient, so month 13 rolls into January of the next year and day 0 into the previous
		// month's last day; the time is local midnight.
		Calendar g = new GregorianCalendar(yy,mm - 1,dd);
		return new IDVariant(g.getTime());
    }
    public static IDVariant ToTime(IDVariant hour,IDVariant minute,IDVariant second) { 
    	// Seconds of the day in milliseconds: 1:30:00 gives 5,400,000.
    	long t = ((hour.intValue())*60*60 + (minute.intValue())*60 + second.intValue())*1000L;
        // In the next step the modulo wraps past midnight (25:00 becomes 01:00), and subtracting
        // the raw zone offset, which excludes daylight saving, makes the local clock read the
        // requested time on the anchor day.
        Calendar g = new GregorianCalendar();
        // time values are anchored on 1899-12-30 (25569 days before 1970-01-01)
        t = ((t % (1000L * 60L * 60L * 24L)) - g.get(Calendar.ZONE_OFFSET)) - (1000L * 60L * 60L * 24L * 25569L);

    	return new IDVariant(new Date(t));
	}
    public static IDVariant DateTimeEx(IDVariant y,IDVariant m,IDVariant d,IDVariant hour,IDVariant minute,IDVariant second) { 
        // Uses the same month shift and leniency as ToDate, with the clock fields in local time,
        // so hour 24 rolls into the next day.
        Calendar g = new GregorianCalendar(y.intValue(),m.intValue() - 1,d.intValue(),hour.intValue(),minute.intValue(),second.intValue());
    	return new IDVariant(g.getTime());
    } 
    
    public static IDVariant Year(IDVariant d) { 
        Calendar g = new GregorianCalendar();
    	// The extractors from Year to Week read calendar fields of dateValue in the default time
    	// zone.
    	g.setTime(d.dateValue());
    	return new IDVariant(g.get(Calendar.YEAR));
	}
    public static IDVariant Month(IDVariant d) { 
        Calendar g = new GregorianCalendar();
    	g.setTime(d.dateValue());
    	// Adding 1 turns Calendar's 0-based month into 1..12.
    	return new IDVariant(g.get(Calendar.MONTH) + 1);
}
    public static IDVariant Day(IDVariant d) { 
        Calendar g = new GregorianCalendar();
    	g.setTime(d.dateValue());
    	return new IDVariant(g.get(Calendar.DAY_OF_MONTH));
    }
    public static IDVariant Hour(IDVariant d) { 
        Calendar g = new GregorianCalendar();
    	g.setTime(d.dateValue());
    	return new IDVariant(g.get(Calendar.HOUR_OF_DAY));
	}
    public static IDVariant Minute(IDVariant d) { 
        Calendar g = new GregorianCalendar();
    	g.setTime(d.dateValue());
    	return new IDVariant(g.get(Calendar.MINUTE));
	}
    public static IDVariant Second(IDVariant d) { 
        Calendar g = new GregorianCalendar();
    	g.setTime(d.dateValue());
    	return new IDVariant(g.get(Calendar.SECOND));
	}
    public static IDVariant WeekDay(IDVariant d) { 
        Calendar g = new GregorianCalendar();
    	g.setTime(d.dateValue());
    	// Calendar numbering runs from Sunday as 1 to Saturday as 7.
    	return new IDVariant(g.get(Calendar.DAY_OF_WEEK));
    }
    public static IDVariant YearDay(IDVariant d) { 
        Calendar g = new GregorianCalendar();
    	g.setTime(d.dateValue());
    	return new IDVariant(g.get(Calendar.DAY_OF_YEAR));
	}
    public static IDVariant Week(IDVariant d) { 
    	Calendar g = new GregorianCalendar();
    	g.setTime(d.dateValue());
    	// WEEK_OF_YEAR follows the default locale's first-day-of-week and minimal-days rules, so
    	// the same moment can get different week numbers under different locales.
    	return new IDVariant(g.get(Calendar.WEEK_OF_YEAR));
	}
    public static IDVariant GetDate(IDVariant d) { 
		// Rebuilds the value from year, month and day, so the time is dropped and the result is
		// local midnight.
		return ToDate(Year(d),Month(d),Day(d));
	}
    public static IDVariant GetTime(IDVariant d) { 
		// Moves the clock time onto ToTime's anchor day and drops the date.
		return ToTime(Hour(d),Minute(d),Second(d));
	}

	public static boolean IsDate(IDVariant value) {
		switch (value.Type) {
		case IDVariant.STRING: {
				String s = value.stringValue();
				boolean ok = false;
				SimpleDateFormat f = new SimpleDateFormat();
			    // Non-lenient parsing makes impossible values such as month 13 fail instead of
			    // rolling over.
			    f.setLenient(false);
				for (int i = 0; (i < DTPatterns.length) && !ok ; i++) {
					ParsePosition p = new ParsePosition(0);
					f.applyPattern(DTPatterns[i]); 
					// Only the start of the string has to fit a pattern, because the ParsePosition
					// is not checked for full consumption. A fresh position for each try restarts
					// every attempt at index 0.
					ok = (f.parse(s,p) != null);
				}
				return ok;
			}
		// Every non-string type counts as a date, null included.
		default: return true;
		}
	}

	public static IDVariant DateAdd(IDVariant dp,IDVariant n,IDVariant d) {
		String dps = dp.stringValue();
		int nn = n.intValue();
		int p = ConvertDatePart(dps);
		// Quarters map to Calendar.MONTH and are scaled to three months each, so 2 quarters add 6
		// months.
		if (dps.equals("q")) nn *= 3;
        Calendar g = new GregorianCalendar();
    	g.setTime(d.dateValue());	
    	// Calendar.add carries into larger fields and clamps the day, so adding one month to the
    	// 31st lands on the last day of a shorter next month; a negative count moves backward.
    	g.add(p,nn);
    	return new IDVariant(g.getTime());
	}

	/**
	 * Codes are matched exactly and case-sensitively. JDateParts holds the Calendar field for the
	 * code at the same index, so the two arrays have to stay aligned.
	 */
	static private String[] VBDateParts = {"yyyy","q","m","y","d","w","ww","h","n","s"};
	/**
	 * The y and w codes map to day-of-year and day-of-week fields, and Calendar.add on either
	 * moves the date by days, as d does.
	 */
	static private int   [] JDateParts  = {Calendar.YEAR,      Calendar.MONTH, Calendar.MONTH, Calendar.DAY_OF_YEAR,Calendar.DATE,
										   Calendar.DAY_OF_WEEK, Calendar.WEEK_OF_YEAR, Calendar.HOUR,  Calendar.MINUTE,     Calendar.SECOND};

	static int ConvertDatePart(String datePart) {
		for (int i = 0; i < VBDateParts.length; i++) {
			if (datePart.equals(VBDateParts[i])) return JDateParts[i];
		} 
		// An unknown code returns 0, the numeric value of Calendar.ERA.
		return 0;
	}
	//----------------------------------------------------------------------------
	// String functions
	//----------------------------------------------------------------------------
	public static IDVariant FillLR(IDVariant Str,IDVariant Length,IDVariant Filler,boolean IsLeft) {
		String s = Str.stringValue();
		int l = Length.intValue();
		// A string already at or beyond the target length comes back as the same instance,
		// untruncated.
		if (s.length() >= l) return Str;
		char f = ' ';
		// Only the filler's first character is used, and an empty filler pads with spaces.
		// Example: "7" with length 3, filler "0" and IsLeft gives "007".
		if (Filler.stringValue().length() > 0) f = Filler.stringValue().charAt(0);
		StringBuffer ff = new StringBuffer(l - s.length());
		for (int i = 0; i < (l - s.length()); i++) ff.append(f);
		IDVariant v;
		if (IsLeft) v = new IDVariant(ff + s);
		else v = new IDVariant(s + ff);
		return v;
	}
	
	public static IDVariant Find(IDVariant OrgStr,IDVariant SrcStr) {
		return Find(OrgStr,SrcStr,new IDVariant(0L));
	}
	public static IDVariant Find(IDVariant OrgStr,IDVariant SrcStr,IDVariant StartPos) {
		int p = StartPos.intValue();
		// Positions are 1-based, so a start of 0 or 1 both search from the first character.
		if (p > 0) p--;
		int s = OrgStr.stringValue().indexOf(SrcStr.stringValue(),p);
		// indexOf's -1 becomes 0 for not found, otherwise the 0-based hit plus 1: searching "c" in
		// "abcabc" from 4 finds index 5 and returns 6.
		return new IDVariant(s + 1);
	}
	public static IDVariant ReverseFind(IDVariant OrgStr,IDVariant SrcStr) {
		// The start defaults to the string length, so the search begins at the last character.
		return ReverseFind(OrgStr,SrcStr,new IDVariant(OrgStr.stringValue().length()));
	}
	public static IDVariant ReverseFind(IDVariant OrgStr,IDVariant SrcStr,IDVariant StartPos) {
		int p = StartPos.intValue();
		if (p > 0) p--;
		// lastIndexOf scans backward from the converted start, so matches beginning after it are
		// ignored.
		int s = OrgStr.stringValue().lastIndexOf(SrcStr.stringValue(),p);
		return new IDVariant(s + 1);
	}

	public static IDVariant SubStr(IDVariant OrgStr, IDVariant Start) {
		return SubStr(OrgStr, Start, new IDVariant((long) Integer.MAX_VALUE));
	}

	public static IDVariant SubStr(IDVariant OrgStr,IDVariant Start,IDVariant Length) {
		int l = Length.intValue();	
		String ss = OrgStr.stringValue();
		// A null source gives null, whereas a length of zero or less gives an empty string.
		if (OrgStr.Type == IDVariant.NULL) return new IDVariant();
		if (l <= 0) return new IDVariant("");
		int startidx = Start.intValue();
		if (startidx > 0) startidx--;
		// The sum is done in long, so a start plus the default Integer.MAX_VALUE length saturates
		// instead of wrapping negative.
		int endidx = ((long) startidx + l) > Integer.MAX_VALUE ? Integer.MAX_VALUE : startidx + l;
        // A start below 1 is clamped to the first character; a start past the end gives "".
        if (startidx < 0) startidx = 0;
       	// The end is fixed before the start is clamped, so a negative start eats into the length:
       	// SubStr("hello", -2, 4) computes end 2 and returns "he".
       	if (endidx > ss.length()) endidx = ss.length();
       	if (startidx > endidx) startidx = endidx;
    	// SubStr("hello", 2, 3) gives indexes 1 to 4 and returns "ell".
    	return new IDVariant(OrgStr.stringValue().substring(startidx,endidx));
	}
	public static IDVariant Left(IDVariant OrgStr,IDVariant Length) {
		return SubStr(OrgStr,new IDVariant(1L),Length);
	}
	public static IDVariant Right(IDVariant OrgStr,IDVariant Length) {
		int l = Length.intValue();	
		String ss = OrgStr.stringValue();
		if (l <= 0) return new IDVariant("");
		// Start is the 1-based position of the last Length characters: "hello" with 2 gives start
		// 4 and "lo". A length beyond the string gives a start of 0 or less, which SubStr clamps,
		// so the whole string is returned.
		int start = ss.length() - l + 1;
		return SubStr(OrgStr,new IDVariant(start));
	}

	public static IDVariant Length(IDVariant Str) {
		return new IDVariant(Str.stringValue().length());
	}

	public static IDVariant Lower(IDVariant Str) {
		// Case mapping here and in Upper uses the JVM's default locale.
		return new IDVariant(Str.stringValue().toLowerCase());
	}
	public static IDVariant Upper(IDVariant Str) {
		return new IDVariant(Str.stringValue().toUpperCase());
	}


	public static IDVariant Replace(IDVariant StrOrg,IDVariant StrSrc,IDVariant StrRep) {
		StringBuffer s = new StringBuffer(StrOrg.stringValue());
		String t = StrSrc.stringValue();
		String r = StrRep.stringValue();
		int p = 0;
		// An empty search string skips the loop and returns the source unchanged. Replacing "a"
		// with "aa" in "aaa" yields "aaaaaa" and stops, because each search resumes past the
		// inserted text.
		while (t.length() > 0) {
			p = s.indexOf(t,p);
			if (p == -1) break;
			s.replace(p,p + t.length(),r);
			// Resumes after the inserted text, which is not searched again.
			p = p + r.length();
		}
		return new IDVariant(s.toString());
	}

	public static IDVariant Trim(IDVariant StrOrg,boolean FlLeft,boolean FlRight) {
		// Null stays null instead of becoming an empty string. Whitespace is judged by
		// Character.isWhitespace, so tabs and newlines are trimmed as well.
		if (StrOrg.Type == IDVariant.NULL) return new IDVariant();
		StringBuffer s = new StringBuffer(StrOrg.stringValue());
		if (FlRight)  
			while (s.length() > 0 && Character.isWhitespace(s.charAt(s.length() - 1))) s.delete(s.length() - 1, s.length());
		if (FlLeft)  
			while (s.length() > 0 && Character.isWhitespace(s.charAt(0))) s.delete(0, 1);
		return new IDVariant(s.toString());
	}

	public static IDVariant Replicate(IDVariant Char,IDVariant Len) {
		String cs = Char.stringValue();
		int l = Len.intValue();
		char c = ' ';
		if (cs.length() > 0) c = cs.charAt(0);
		StringBuffer s = new StringBuffer();
		// A length of zero or less yields an empty string; only Char's first character is
		// repeated, or a space when Char is empty.
		for (int i = 0; i < l; i++) s.append(c);
		return new IDVariant(s.toString());
	}

	public static IDVariant Substitute(IDVariant StrOrg,IDVariant Start,IDVariant Length,IDVariant Source) {
		StringBuffer s = new StringBuffer(StrOrg.stringValue());
		String t = Source.stringValue();
		int st = Start.intValue();
		int l = Length.intValue();
		// Start is a 0-based index here, unlike SubStr: Substitute("abcdef", 1, 2, "XY") gives
		// "aXYdef". StringBuffer.replace clamps an end past the string, but a negative start, a
		// start beyond the length or a negative length throws StringIndexOutOfBoundsException.
		s.replace(st, st + l,t);
		return new IDVariant(s.toString());
	}
	public static IDVariant ASCII(IDVariant Cod) {
		String s = Cod.stringValue();
		// Only the first character counts, and an empty string gives null.
		if (s.length() > 0) return new IDVariant(s.charAt(0));
		return new IDVariant();
	}

	public static IDVariant CHR(IDVariant Cod) {
		// The code is mapped through PdfFont.WinAnsiEncode and cast to a char, producing a
		// one-character string.
		char c = (char)PdfFont.WinAnsiEncode(Cod.intValue());
		StringBuffer s = new StringBuffer();
		s.append(c);
		return new IDVariant(s.toString());
	}
	
	public static IDVariant ToInteger(IDVariant value) {
		// A value already of the target type is returned as the same instance, not copied;
		// ToFloat, ToCurrency, ToDateTime and ToString do the same.
		if (value.Type == IDVariant.INTEGER) return value;
		return new IDVariant(value.longValue());
	}
	public static IDVariant ToFloat(IDVariant value) {
		if (value.Type == IDVariant.FLOAT) return value;
		return new IDVariant(value.dblValue());
	}
	public static IDVariant ToCurrency(IDVariant value) {
		if (value.Type == IDVariant.DECIMAL) return value;
		return new IDVariant(value.decValue());
	}
	public static IDVariant ToDateTime(IDVariant value) {
		// Without a mask only the DTPatterns list is tried.
		return ToDateTime(value,null);
	}
	public static IDVariant ToDateTime(IDVariant value,IDVariant Mask) {
		if (value.Type == IDVariant.DATETIME) return value;
		if (value.Type == IDVariant.STRING) {
			String s = value.stringValue().trim();
			// Blank or whitespace-only strings convert to null.
			if (s.length() == 0) return new IDVariant();
			boolean ok = false;
			SimpleDateFormat f = new SimpleDateFormat();
			Date ddate = null;
			Date dtime = null;
			ParsePosition p = new ParsePosition(0);
			Calendar g = new GregorianCalendar();
			int pp = 0;
			try {
				DecimalFormat df = new DecimalFormat();
				df.setParseIntegerOnly(true);
				Number n = df.parse(s);
				// Reads the leading integer. When it is at most 100 and the first four characters
				// are not that number zero-padded to four digits, the text cannot open with a
				// four-digit year, so pp = 2 skips both year-first patterns: a string starting
				// "12/" skips them, while one starting with a number above 100 keeps them. Text
				// with no leading number makes parse throw, and pp stays 0.
				if (n.intValue() <= 100 && s.length() > 4 && !s.substring(0, 4).equals(String.format("%04d", n.intValue()))) pp = 2;
			} catch (Exception e) {}
			if (Mask != null) {
				// The user mask is translated before use: m becomes month M, then n becomes minute
				// m, h becomes 24-hour H, and dddd and ddd become full and short weekday names.
				String sMask = Mask.stringValue().replace('m', 'M');
				sMask = sMask.replace('m', 'M');
				sMask = sMask.replace('n', 'm');
				sMask = sMask.replace('h', 'H');
				sMask = sMask.replaceAll("dddd", "EEEE");
				sMask = sMask.replaceAll("ddd", "EEE");
				f.applyPattern(sMask);
				// A successful parse advances the shared ParsePosition. On failure the index stays
				// put, and the DTPatterns loop takes over.
				ddate = f.parse(s,p);
			}
			int i = pp;
			// Starting at pp, the loop stops at the first pattern that yields a date, and its
			// update step leaves i one past that pattern.
			for (; i < DTPatterns.length && ddate == null ; i++) {
				f.applyPattern(DTPatterns[i]); 
				ddate = f.parse(s,p);
			}
			if (ddate != null) {
				// The time search continues from i with the same ParsePosition, so it reads from
				// where the date ended, and it tries only the patterns after the one that matched
				// the date.
				for (; i < DTPatterns.length && dtime == null ; i++) {
					f.applyPattern(DTPatterns[i]); 
					dtime = f.parse(s,p);
				}
			}
            if (ddate == null && dtime == null) return new IDVariant();
            else {
                // Time patterns parse onto the epoch day in local time, so adding ZONE_OFFSET
                // turns dtime into milliseconds since midnight: 10:00 gives 36,000,000, which is
                // added to the date's local midnight.
                long z = 0;
                if (ddate != null) z += ddate.getTime();
                if (dtime != null) z += dtime.getTime() + g.get(Calendar.ZONE_OFFSET);
                // A lone result on the local epoch day whose text lacks "70" came from a time-only
                // pattern, so it is moved back to the anchor day that ToTime uses.
                if (dtime == null && ddate != null && ddate.getDate() == 1 && ddate.getMonth() == 0 && ddate.getYear() == 70 && s.indexOf("70") == -1) {
            		z = z  - (1000L * 60L * 60L * 24L * 25569L);
            	}
                if (ddate != null && dtime != null ) {
                	// il caso di passaggio da/a l'ora legale ha senso solo se presente sia il dtime sia la data 
                	TimeZone tz = TimeZone.getDefault();
                	Date newDate = new Date(ddate.getTime() + dtime.getTime() + g.get(Calendar.ZONE_OFFSET));
                	if (tz.inDaylightTime(ddate) && !tz.inDaylightTime(newDate)) z += (1000 * 60 * 60);
                	// If the combined moment enters daylight saving, an hour is taken off, and it
                	// is given back when the adjusted moment is no longer in daylight time.
                	if (!tz.inDaylightTime(ddate) && tz.inDaylightTime(newDate)) {
                		z -= (1000 * 60 * 60);
                		Date dt2 = new Date(z);
                		if (!tz.inDaylightTime(dt2)) z += (1000 * 60 * 60);
                	}
                }
                return new IDVariant(new Date(z));
            }
		}
		// Numbers, blobs and null go through dateValue.
		return new IDVariant(value.dateValue());
	}

	public static IDVariant ToString(IDVariant value) {
		if (value.Type == IDVariant.STRING) return value;
		return new IDVariant(value.stringValue());
	}

	public static IDVariant DateToISOString(IDVariant dt) {
		SimpleDateFormat f = new SimpleDateFormat();
		// Formats in UTC with milliseconds and a literal Z, independent of the default time zone.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		return new IDVariant(f.format(dt.dateValue()));
	}
	public static IDVariant ISOStringToDate(IDVariant s) throws ParseException  {
		SimpleDateFormat f = new SimpleDateFormat();
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		// The text has to start with exactly this layout, otherwise parse throws ParseException.
		return new IDVariant(f.parse(s.stringValue()));
	}
	public static IDVariant NullValue(IDVariant value,IDVariant fallback) {
		if (value.Type == IDVariant.NULL) return fallback;
		return value;
	}
	public static boolean IsNull(IDVariant value) {
		return (value.Type == IDVariant.NULL);
	}

    public static IDVariant Btv(boolean b) {
    	// Returns the shared IDVariant.TRUE or IDVariant.FALSE objects, not new instances.
    	if (b) return IDVariant.TRUE;
    	else return IDVariant.FALSE;
	}
    
	public static int BlobSize(IDVariant blob) {
		// Non-blob variants and null payloads both report size 0.
		if (blob.Type != IDVariant.BLOB) return 0;
		byte[] blobData = (byte[]) blob.Value;
		if (blobData == null) return 0;
		return blobData.length;
	}

	public static String Quote(IDVariant c) {
		StringBuffer ris = new StringBuffer(c.stringValue());
		// Each single quote is doubled, and the i++ inside insert steps past the inserted quote so
		// it is not visited again: O'Brien becomes 'O''Brien'.
		for (int i = 0; i < ris.length(); i++) if (ris.charAt(i) == '\'') ris.insert(i++,'\'');
		ris.insert(0,'\'');
		ris.append('\'');
		return ris.toString();
	}

    public static String CSql(boolean Value,int fmt,IDConnection dbo) {
        // Wraps the boolean and lets the connection decide on Unicode (IsUnicode 0).
        return CSql(new IDVariant(Value),fmt,dbo,0);  
      }

    public static String CSql(IDVariant Value,int fmt,IDConnection dbo) {
      return CSql(Value,fmt,dbo,0);  
    }

    public static String CSql(IDVariant Value,int fmt,IDConnection dbo,int IsUnicode) {
		// Null renders as the SQL keyword NULL for every format.
		if (IsNull(Value)) return "NULL";
        boolean flUni = false;
		// Unicode prefixing applies to only two database classes. IsUnicode -1 turns it off, 1
		// turns it on even when the connection is not Unicode, and 0 follows dbo.Unicode.
		if (dbo != null && (Glb.ClassDB(dbo.DBType) == 408 || Glb.ClassDB(dbo.DBType) == 3590)) {
			if (dbo.Unicode) flUni = IsUnicode != -1;
 			else flUni = IsUnicode == 1;
		}
		switch (fmt) {
		case FMT_CHAR : {
			String val = Quote(Value);
			// The chunk limit for Unicode literals is 2000 characters instead of 4000.
			int maxLen = flUni ? 2000 : 4000;
			// long literals are split into concatenated TO_CLOB chunks
			if (dbo != null && Glb.ClassDB(dbo.DBType) == 3590 && fmt == FMT_CHAR && val.length() > maxLen) {
				// The outer quotes come off, the inner text is cut into maxLen pieces, and each
				// piece is wrapped as TO_CLOB('...') or TO_CLOB(N'...') with the pieces joined by
				// ||. A 4500-character non-Unicode text becomes two calls holding 4000 and 500
				// characters.
				val = val.substring(1,val.length() - 1);
				StringBuffer ris = new StringBuffer(val.length());
				while (val.length() > 0) {
					if (ris.length() > 0) ris.append(" || ");
					ris.append("TO_CLOB("); 
					if (flUni) ris.append("N");
					ris.append("\'");
					ris.append(val.substring(0,Math.min(maxLen,val.length())));
					ris.append("\')"); 
					val = val.substring(Math.min(maxLen,val.length()));
				}
				return ris.toString();
			} else return (flUni ? "N" : "") + val;
			}
		// Numeric types render through stringValue; anything else is converted to double first, so
		// a numeric string comes out as a float literal.
		case FMT_NUM  : if (Value.Type == IDVariant.DECIMAL || Value.Type == IDVariant.FLOAT || Value.Type == IDVariant.INTEGER) return Value.stringValue();
		                else return new IDVariant(Value.dblValue()).stringValue();
		case FMT_DAT1 :
		case FMT_DAT2 :
		case FMT_DAT3 :
		case FMT_DAT4 :
		case FMT_DAT5 :
		case FMT_DAT6 : {
			SimpleDateFormat f = new SimpleDateFormat();
			switch (fmt) {
			case FMT_DAT1: f.applyPattern("#yyyy-MM-dd HH:mm:ss#");break;
			case FMT_DAT2: f.applyPattern("{'ts' ''yyyy-MM-dd HH:mm:ss''}");break;
			// Single quotes in these patterns are SimpleDateFormat escapes: 'TO_TIMESTAMP' is
			// literal text and '' emits one quote, so FMT_DAT3 yields
			// TO_TIMESTAMP('<value>','YYYY-MM-DD HH24:MI:SS').
			case FMT_DAT3: f.applyPattern("'TO_TIMESTAMP'(''yyyy-MM-dd HH:mm:ss'','''YYYY-MM-DD HH24:MI:SS''')");break;
			case FMT_DAT4: f.applyPattern("'DATETIME'(''yyyy-MM-dd HH:mm:ss'')");break;
			case FMT_DAT5: f.applyPattern("'DATE'(''yyyy-MM-dd'')");break;
			case FMT_DAT6: f.applyPattern("'TIMESTAMP'(''yyyy-MM-dd HH:mm:ss'')");break;
			}             
			// Formatting uses the default time zone.
			return f.format(Value.dateValue());
			}
		// Booleans become an always-true or always-false predicate so they can stand directly in a
		// WHERE clause.
		case FMT_BOOL :if (Value.booleanValue()) return "1 = 1";
                       else return "0 = 1";

		}
		// Unknown format codes produce an empty string.
		return "";
	}

	//----------------------------------------------------------------------------
	// Format functions
	//----------------------------------------------------------------------------
	public static IDVariant Format(IDVariant Value,IDVariant Mask,Object w) {
		// The shorter overloads pass null variants for the missing separators and language, and
		// the full version treats those as not supplied.
		return Format(Value,Mask,w,new IDVariant(),new IDVariant());
	}
	public static IDVariant Format(IDVariant Value,IDVariant Mask,Object w,IDVariant DecSeparator) {
		return Format(Value,Mask,w,DecSeparator,new IDVariant());
	}
	public static IDVariant Format(IDVariant Value,IDVariant Mask,Object w,IDVariant DecSeparator,IDVariant GroupSeparator) {
		return Format(Value,Mask,w,DecSeparator,GroupSeparator,new IDVariant());
	}
	public static IDVariant Format(IDVariant Value,IDVariant Mask,Object w,IDVariant DecSeparator,IDVariant GroupSeparator,IDVariant Language) {
	    	String sMask = Mask.stringValue();
	    	// An empty mask skips formatting and returns the plain string form.
	    	if (sMask.length() > 0) {
	    		if (Value.Type == IDVariant.STRING) {
	    			IDVariant v = new IDVariant(Value);
	    			// String inputs are tried as a decimal first, then as a date; text that is
	    			// neither reaches the fallback at the end unchanged.
	    			if (IsNumber(v)) v.changeType(IDVariant.DECIMAL);
	    			else if (IsDate(v)) v.changeType(IDVariant.DATETIME);
	    			Value = v;
	    		}
	    		switch (Value.Type) {
	    		case IDVariant.INTEGER:
	    	    case IDVariant.FLOAT: 
	    	    case IDVariant.DECIMAL:
	    	        try {
	    	           String decSep = ".";
	    	           String grpSep = ",";
	    	           // Separators come from the explicit argument first, then from the entry
	    	           // point's UseDecimalDot, then from the defaults "." and ","; w has to be an
	    	           // IWebEntryPoint when separators are not passed.
	    	           if (DecSeparator != null && DecSeparator.Type != IDVariant.NULL) decSep = DecSeparator.stringValue();
	   	               else if (w != null) decSep = (((IWebEntryPoint) w).UseDecimalDot() ? "." : ",");
	    	           if (GroupSeparator != null && GroupSeparator.Type != IDVariant.NULL) grpSep = GroupSeparator.stringValue();
	   	               else if (w != null) grpSep = (((IWebEntryPoint) w).UseDecimalDot() ? "," : ".");

	   	               DecimalFormatSymbols ds = new DecimalFormatSymbols();
	    	           ds.setDecimalSeparator(decSep.charAt(0));
	    	           ds.setMonetaryDecimalSeparator(decSep.charAt(0));
	    	           // An empty group separator becomes the NUL character.
	    	           ds.setGroupingSeparator(grpSep.length() > 0 ? grpSep.charAt(0) : 0);
		    	       // % is hidden as __P__ so DecimalFormat treats it as literal text instead
		    	       // of multiplying by 100: mask 0.00% formats 0.5 as 0.50%, not 50.00%.
		    	       DecimalFormat df = new DecimalFormat(sMask.replace("%","__P__"),ds);
	    	           StringBuffer z = new StringBuffer();
	    	           switch (Value.Type) {
	    	     		case IDVariant.INTEGER: df.format(Value.longValue(),z,new FieldPosition(0));break;
	    	     		case IDVariant.FLOAT: df.format(Value.dblValue(), z,new FieldPosition(0));break;
	    	     		case IDVariant.DECIMAL: df.format(Value.decValue(), z,new FieldPosition(0));break;
	    	           }
	    	           String res = z.toString();
	    	           // without a mandatory digit in the mask the leading zero is dropped
	    	           if (Math.abs(Value.dblValue()) < 1 && sMask.indexOf("0") == -1) {
	    	        	   // Skips a leading minus or space, removes the next character only if it
	    	        	   // is '0', then stops.
	    	        	   for (int pos = 0; pos < res.length(); pos++) {
	    	        		   if (res.charAt(pos) == '-' || res.charAt(pos) == ' ') continue;
	    	        		   if (res.charAt(pos) == '0') res = res.substring(0,pos) + res.substring(pos + 1); 
	    	        		   break;
	    	        	   }
	    	           }
	    	           return new IDVariant(res.replace("__P__", "%"));
	    	        } catch (Exception e) {
	    	        }
	    			break;
	    		case IDVariant.DATETIME: 
	    	        try {
	    	           sMask = sMask.replace('m', 'M');
	    	           sMask = sMask.replace('n', 'm');
	    	           sMask = sMask.replace('h', 'H');
	    	           sMask = sMask.replaceAll("dddd", "EEEE");
	    	           sMask = sMask.replaceAll("ddd", "EEE");
	    	           String lan;
	    	           // An explicit language such as it-IT is split on '-' into language, country
	    	           // and variant. Otherwise an entry point whose app language is ITA gets
	    	           // it-IT, and every other case gets en-US.
	    	           if (Language.Type != IDVariant.NULL) lan = Language.stringValue();
	    	           else if (w instanceof WebEntryPoint && ((WebEntryPoint)w).GetAppLanguage().equals("ITA")) lan = "it-IT";
	    	           else lan = "en-US";
	    	           String[] ll = lan.split("-");
	    	           Locale loc = new Locale(ll[0],(ll.length > 1 ? ll[1] : ""),(ll.length > 2 ? ll[2] : ""));
	    	           // Month and day names follow the chosen locale, and the clock uses the
	    	           // default time zone.
	    	           SimpleDateFormat df = new SimpleDateFormat(sMask,loc);
	    	           StringBuffer z = new StringBuffer();
	    	           df.format(Value.dateValue(),z,new FieldPosition(0));
	    	           return new IDVariant(z.toString());
	    	        } catch (Exception e) {
	    	        }
	    			break;
	    		} // switch
	    	}
	    	return new IDVariant(Value.stringValue());
	}
	public static IDVariant StringToNumber(IDVariant StrValue,Object w) {
		return StringToNumber(StrValue,w,new IDVariant(),new IDVariant());
	}
	public static IDVariant StringToNumber(IDVariant StrValue,Object w,IDVariant DecSeparator) {
		return StringToNumber(StrValue,w,DecSeparator,new IDVariant());
	}
	public static IDVariant StringToNumber(IDVariant StrValue,Object w,IDVariant DecSeparator,IDVariant GroupSeparator) {
		// Requires w to be an IWebEntryPoint, which supplies the default separators.
		boolean UseDecDot = ((IWebEntryPoint) w).UseDecimalDot();
	    String decSep = (DecSeparator != null && DecSeparator.Type != IDVariant.NULL) ? DecSeparator.stringValue() : (UseDecDot ? "." : ",");
	    String grpSep = (GroupSeparator != null && GroupSeparator.Type != IDVariant.NULL) ? GroupSeparator.stringValue() : (UseDecDot ? "," : ".");
	    DecimalFormatSymbols ds = new DecimalFormatSymbols();
	    ds.setDecimalSeparator(decSep.charAt(0));
	    ds.setMonetaryDecimalSeparator(decSep.charAt(0));
	    ds.setGroupingSeparator(grpSep.length() > 0 ? grpSep.charAt(0) : 0);
	    DecimalFormat nf = new DecimalFormat();
	    nf.setDecimalFormatSymbols(ds);
	    // Parsing into BigDecimal keeps every digit of the input.
	    nf.setParseBigDecimal(true);
	    try {
	        String z = StrValue.stringValue().trim();
	        ParsePosition pos = new ParsePosition(0);
	        Number Value = nf.parse(z,pos);
	        // Any unparsed tail makes the result null. With decimal ',' and group '.', "1.234,5"
	        // parses to 1234.5, but "12abc" stops at index 2 and yields null.
	        if (pos.getErrorIndex() != -1 || pos.getIndex() < z.length()) return new IDVariant();
	        return IDVariant.convertObject(Value);
	    } catch (Exception e) {
			return new IDVariant();
	    }
	  }

	public static IDVariant NumberToString(IDVariant Value,Object w) { 
		return NumberToString(Value,w,new IDVariant(),new IDVariant());  
	}
	public static IDVariant NumberToString(IDVariant Value,Object w,IDVariant DecSeparator) { 
		return NumberToString(Value,w,DecSeparator,new IDVariant());  
	}
	public static IDVariant NumberToString(IDVariant Value,Object w,IDVariant DecSeparator,IDVariant GroupSeparator) { 
	    boolean UseDecDot = ((IWebEntryPoint) w).UseDecimalDot();
	    String decSep = (DecSeparator != null && DecSeparator.Type != IDVariant.NULL) ? DecSeparator.stringValue() : (UseDecDot ? "." : ",");
	    String grpSep = (GroupSeparator != null && GroupSeparator.Type != IDVariant.NULL) ? GroupSeparator.stringValue() : (UseDecDot ? "," : ".");
	    DecimalFormatSymbols ds = new DecimalFormatSymbols();
	    ds.setDecimalSeparator(decSep.charAt(0));
	    ds.setMonetaryDecimalSeparator(decSep.charAt(0));
	    ds.setGroupingSeparator(grpSep.length() > 0 ? grpSep.charAt(0) : 0);
	    // The no-argument DecimalFormat uses the default locale's pattern with only the symbols
	    // replaced, so the number of fraction digits comes from that pattern.
	    DecimalFormat nf = new DecimalFormat();
	    nf.setDecimalFormatSymbols(ds);
	    StringBuffer res = new StringBuffer();
	    switch (Value.Type) {
	    case IDVariant.INTEGER: nf.format(Value.longValue(), res, new FieldPosition(0));break;
	    case IDVariant.FLOAT: nf.format(Value.dblValue(), res, new FieldPosition(0));break;
	    case IDVariant.DECIMAL: nf.format(Value.decValue(), res, new FieldPosition(0));break;
	    // Non-numeric values pass through as their string form.
	    default: res.append(Value.stringValue()); 
	    }
	    return new IDVariant(res.toString());
	}
	
	public static IDVariant FormatMessage(IDVariant Msg,IDVariant Par1,IDVariant Par2,IDVariant Par3,IDVariant Par4,IDVariant Par5,IDVariant Par6) {
	    // Placeholders |1 to |6 are replaced in this order, so a parameter value that contains a
	    // later placeholder such as |2 is itself replaced by the later parameter.
	    if (Par1 != null) Msg = Replace(Msg,new IDVariant("|1"),Par1);
	    if (Par2 != null) Msg = Replace(Msg,new IDVariant("|2"),Par2);
	    if (Par3 != null) Msg = Replace(Msg,new IDVariant("|3"),Par3);
	    if (Par4 != null) Msg = Replace(Msg,new IDVariant("|4"),Par4);
	    if (Par5 != null) Msg = Replace(Msg,new IDVariant("|5"),Par5);
	    if (Par6 != null) Msg = Replace(Msg,new IDVariant("|6"),Par6);
	    return Msg;
	}
	public static IDVariant FormatMessage(IDVariant Msg,IDVariant Par1,IDVariant Par2,IDVariant Par3,IDVariant Par4,IDVariant Par5) {
		// Missing parameters are passed as null variants, so their placeholders are still
		// replaced.
		return  FormatMessage(Msg,Par1,Par2,Par3,Par4,Par5,new IDVariant());
	}
	public static IDVariant FormatMessage(IDVariant Msg,IDVariant Par1,IDVariant Par2,IDVariant Par3,IDVariant Par4) {
		return  FormatMessage(Msg,Par1,Par2,Par3,Par4,new IDVariant(),new IDVariant());
	}
	public static IDVariant FormatMessage(IDVariant Msg,IDVariant Par1,IDVariant Par2,IDVariant Par3) {
		return  FormatMessage(Msg,Par1,Par2,Par3,new IDVariant(),new IDVariant(),new IDVariant());
	}
	public static IDVariant FormatMessage(IDVariant Msg,IDVariant Par1,IDVariant Par2) {
		return  FormatMessage(Msg,Par1,Par2,new IDVariant(),new IDVariant(),new IDVariant(),new IDVariant());
	}
	public static IDVariant FormatMessage(IDVariant Msg,IDVariant Par1) {
		return  FormatMessage(Msg,Par1,new IDVariant(),new IDVariant(),new IDVariant(),new IDVariant(),new IDVariant());
	}
	public static IDVariant FormatMessage(IDVariant Msg) {
		return  FormatMessage(Msg,new IDVariant(),new IDVariant(),new IDVariant(),new IDVariant(),new IDVariant(),new IDVariant());
	}

	//----------------------------------------------------------------------------
	//  SQL <-> IDL conversion routines
	//----------------------------------------------------------------------------
	
	// Conversion from java.sql.Types to the internal data type codes
    public static final int Type2DT(int sqlType) {
   		int ret = 0;
		// Maps JDBC column types onto the internal codes: whole numbers and BOOLEAN to 1, FLOAT
		// and REAL to 2, NUMERIC and DECIMAL to 3, DOUBLE to 4, text to 5, DATE, TIME and
		// TIMESTAMP to 6, 7 and 8, binary and CLOB to 10, and anything else to 0.
		switch (sqlType) {
                
		case java.sql.Types.TINYINT : 
		case java.sql.Types.BIGINT : 
		case java.sql.Types.INTEGER : 
		case java.sql.Types.SMALLINT : 
		case java.sql.Types.BOOLEAN : 
		    ret = 1;break;
		case java.sql.Types.LONGVARBINARY : 
		case java.sql.Types.VARBINARY : 
		case java.sql.Types.BINARY : 
		case java.sql.Types.BLOB : 
		case java.sql.Types.CLOB :
		    ret = 10;break;
		case java.sql.Types.LONGVARCHAR : 
		    ret = 5;break;
		case java.sql.Types.CHAR : 
		case java.sql.Types.VARCHAR : 
		    ret = 5;break;
		case java.sql.Types.NUMERIC : 
		case java.sql.Types.DECIMAL : 
		    ret = 3;break;
		case java.sql.Types.FLOAT : 
		case java.sql.Types.REAL : 
		    ret = 2;break;
		case java.sql.Types.DOUBLE : 
		    ret = 4;break;
		case java.sql.Types.DATE :
		    ret = 6;break;        
		case java.sql.Types.TIME : 
		    ret = 7;break;
		case java.sql.Types.TIMESTAMP : 
		    ret = 8;break;
		default : ret = 0;
		}
		return ret;
    }

	//SQLstring
	public static final int FMT_CHAR = 0; 
	//SQLnumber
	public static final int FMT_NUM  = 1; 
	//#yyyy-MM-dd HH:mm:ss#
	public static final int FMT_DAT1 = 2;         
	//{ts 'yyyy-MM-dd HH:mm:ss'}
	public static final int FMT_DAT2 = 3;         
	//TO_TIMESTAMP('yyyy-MM-dd HH:mm:ss','YYYY-MM-DD HH24:MI:SS')
	public static final int FMT_DAT3 = 4;        
	//1 = 1 / 0 = 1
	public static final int FMT_BOOL = 5;    
	//DATETIME('yyyy-MM-dd HH:mm:ss')
	public static final int FMT_DAT4 = 6;        
	//DATE('yyyy-MM-dd')
	public static final int FMT_DAT5 = 7;
	//TIMESTAMP('yyyy-MM-dd HH:mm:ss') 
	public static final int FMT_DAT6 = 8;    

	// Conversion from the internal data type codes to java.sql.Types
    public static final int DT2Type(int dt) {
		// Not an exact inverse of Type2DT: codes 2, 3 and 4 all become DOUBLE and 6, 7 and 8 all
		// become DATE, so a DECIMAL column maps to 3, then DOUBLE, then 4. Codes 9, 11 and 12 are
		// accepted here although Type2DT never produces them.
		switch (dt) {
		case 1:
		case 11:
			return java.sql.Types.INTEGER;
		case 2:
		case 3:
		case 4:
			return java.sql.Types.DOUBLE;
		case 5:
		case 9:
		case 12:
			return java.sql.Types.VARCHAR;
		case 6:
		case 7:
		case 8:
			return java.sql.Types.DATE;
		case 10:
			return java.sql.Types.BLOB;
		default: return 0;
		}
    }

	public static boolean QbeMatch(IDVariant val,IDVariant qbe,WebEntryPoint w) { 
		// Uses ';' as the default criteria separator.
		return QbeMatch(val,qbe,w,new IDVariant(";"),false);
	}

	public static boolean QbeMatch(IDVariant val,IDVariant qbe,WebEntryPoint w,IDVariant sep) { 
		return QbeMatch(val,qbe,w,sep,false);
	}

	public static boolean QbeMatch(IDVariant val,IDVariant qbe,WebEntryPoint w,IDVariant sep,boolean isDocId) { 
		String sqbe = qbe.stringValue();
		// An empty query matches every value.
		if (sqbe.length() == 0) return true;
		int p1 = -1,p2 = -1;
		boolean UseLike = true;
		// a leading section sign disables LIKE matching
		if (sqbe.charAt(0) == (char)167) {	
			sqbe = sqbe.substring(1);
			UseLike = false;
		}
		// Entry point parameters decide strictness and LIKE mode; without w, comparisons are
		// non-strict and LIKE matches from the start.
		boolean QBETrueLT = (w != null) ? w.ParamsObj().QBETrueLessThan : false;
		int LikeMode = (w != null) ? w.ParamsObj().PanelsLikeMode : Glb.PAN_LIKESTARTS;
		boolean Matches = false;
		// Each pass takes one criterion between separators, and the results are OR-ed, so one
		// matching criterion makes the whole query match.
		do {
			  boolean CriMatches = false;
			  // A query starting with '=' is not split unless isDocId is set, so "=a;b" asks for
			  // the exact value a;b; p1 then stays -1 and the loop runs once.
			  if (sqbe.charAt(0) != '=' || isDocId) p1 = sqbe.indexOf(sep.stringValue(), p1 + 1);
			  String Cri;
			  if (p1 >= 0) Cri = sqbe.substring(p2 + 1, p1);
			  else Cri = sqbe.substring(p2 + 1);
			  criterion:
			  if (Cri.length() > 0) {
			      CriMatches = true;
			      // isDocId prefixes each criterion with '=' so it compares for exact equality.
			      if (isDocId) Cri = "=" + Cri;
			      if (Cri.length() > 1 && Cri.charAt(0) == '>') {
			    	// '>x' means at least x, or strictly greater when QBETrueLessThan is set. x is
			    	// converted to the value's own type, and null values fail.
			    	if (QBETrueLT) CriMatches = val.Type != IDVariant.NULL && val.compareTo(new IDVariant(Cri.substring(1), val.Type)) > 0;
			    	else CriMatches = val.Type != IDVariant.NULL && val.compareTo(new IDVariant(Cri.substring(1), val.Type)) >= 0;
			        if (val.Type == IDVariant.DATETIME) {
			        	// For dates, a partial form such as a bare year replaces the plain
			        	// comparison. Strict mode compares against the start of the following
			        	// period and non-strict mode against the start of the named one, so >YYYY
			        	// includes that whole year only in non-strict mode.
			        	IDVariant d = IDL.ParsePartialDate(w, Cri.substring(1),(QBETrueLT ? 1 : 0));
			        	if (d.Type != IDVariant.NULL) CriMatches = val.compareTo(d) >= 0;
			        }
			      } else if (Cri.length() > 1 && Cri.charAt(0) == '<') {
			    	if (QBETrueLT) CriMatches = val.Type != IDVariant.NULL && val.compareTo(new IDVariant(Cri.substring(1), val.Type)) < 0;
				    else CriMatches = val.Type != IDVariant.NULL && val.compareTo(new IDVariant(Cri.substring(1), val.Type)) <= 0;
			        if (val.Type == IDVariant.DATETIME) {
			        	// '<' mirrors this: non-strict mode compares against the start of the next
			        	// period, so <YYYY still includes the whole named year, while strict mode
			        	// stops at its start.
			        	IDVariant d = IDL.ParsePartialDate(w, Cri.substring(1),(QBETrueLT ? 0 : 1));
			        	if (d.Type != IDVariant.NULL) CriMatches = val.compareTo(d) < 0;
			        }
			      } else if (Cri.length() == 1 && Cri.charAt(0) == '.') {
			    	// '.' matches any non-empty value, and '!' matches null or empty ones.
			    	CriMatches = val.stringValue().length() != 0;
			      } else if (Cri.length() == 1 && Cri.charAt(0) == '!') {
			    	CriMatches = val.Type == IDVariant.NULL || val.stringValue().length() == 0;
			      } else if (Cri.length() > 1 && Cri.charAt(0) == '#') {
			    	// '#' negates the criterion: for LIKE-able strings the pattern must not match,
			    	// otherwise the value must differ.
			    	Cri = Cri.substring(1);
			    	if (UseLike && val.Type == IDVariant.STRING) {
			    		// Without wildcards the text becomes a prefix match, or a contains match
			    		// in PAN_LIKECONTAINS mode, so "ab" becomes ab* or *ab*.
			    		if (Cri.indexOf("*") == -1 && Cri.indexOf("%") == -1) Cri = (LikeMode == Glb.PAN_LIKECONTAINS ? "*" : "") + Cri + "*";
			    		Cri = Cri.replaceAll("\\*", "%");
			    		String v = val.stringValue().toLowerCase();
			    		StringBuffer c = new StringBuffer(Cri.toLowerCase());
			    		c.insert(0, "^");
			    		int p;
			    		while ((p = c.indexOf("[!")) != -1) c.replace(p,p+2, "[^");
			    		while ((p = c.indexOf("#")) != -1) c.replace(p,p+1,"\\d");
			    		while ((p = c.indexOf("?")) != -1) c.replace(p,p+1,".");
			    		while ((p = c.indexOf("%")) != -1) c.replace(p,p+1,".*");
			    		for (int i = 0; i < c.length() - 2; i++) 
			    			if (c.charAt(i)=='[' && c.charAt(i+2)==']') {c.setCharAt(i,'\\');c.delete(i+2,i+3);}
			    		String s = c.toString();
			    		s = s.replaceAll("\\(", "\\\\(");
			    		s = s.replaceAll("\\)", "\\\\)");
			    		s = s.replaceAll("\\[", "\\\\[");
			    		s = s.replaceAll("\\]", "\\\\]");
			    		s = s + "$";
			        	CriMatches = !Pattern.compile(s,Pattern.MULTILINE).matcher(v).find();
			    	} else {
			        	CriMatches = val.compareTo(new IDVariant(Cri,val.Type)) != 0;
				        if (val.Type == IDVariant.DATETIME) {
				        	IDVariant date0 = IDL.ParsePartialDate(w, Cri);
				        	IDVariant date1 = IDL.ParsePartialDate(w, Cri,1);
				        	// A negated partial date is outside a half-open range: the value has
				        	// to fall before the period's start or at or after the next period's
				        	// start.
				        	if (date0.Type != IDVariant.NULL) CriMatches = val.compareTo(date0) < 0 || val.compareTo(date1) >= 0;
				        }
			    	}
			      } else if (Cri.length() > 1 && Cri.charAt(0) == '=') {
			    	// '=x' compares for equality after converting x to the value's type, and null
			    	// values never match.
			    	CriMatches = val.Type != IDVariant.NULL && val.compareTo(new IDVariant(Cri.substring(1), val.Type)) == 0;
			      } else if (val.Type == IDVariant.STRING && Cri.length() > 1 && Cri.charAt(Cri.length() - 1) == '&') {
			      		String sval = val.stringValue();
			      		String sCri = Cri.substring(0, Cri.length() - 1);
				    	// A trailing & on a string value requests a sound-alike match through
				    	// SoundEx codes.
				    	CriMatches = SoundEx(sval).equals(SoundEx(sCri));
			      } else {
			        // A colon marks a range 'from:to' with either side optional.
			        int p = Cri.indexOf(":");
			        if (p >= 0) {
			        	boolean Handled = false;
			        	if (val.Type == IDVariant.DATETIME) {
			        		Handled = true;
				        	IDVariant date0 = IDL.ParsePartialDate(w, Cri.substring(0,p));
				        	IDVariant date1 = IDL.ParsePartialDate(w, Cri.substring(p + 1),1);
				        	boolean partialDate =  date0.Type != IDVariant.NULL || date1.Type != IDVariant.NULL;
					    	// Date ranges with '/' or '-' separators, or with a partial date on
					    	// either side, need the colon that splits the range told apart from
					    	// colons inside clock times.
					    	if (Cri.indexOf('/') != -1 || Cri.indexOf('-') != -1 || partialDate) {
					    		int pp1 = p + 1;
					    		// From the first colon, p moves to each later colon until the
					    		// first '/' or '-', so in 'D1 hh:mm:D2' the split lands on the
					    		// colon just before the second date.
					    		for (; pp1 < Cri.length(); pp1++) {
						        	if (Cri.charAt(pp1) == ':') p = pp1;
						        	else if (Cri.charAt(pp1) == '/' || Cri.charAt(pp1) == '-') break;
					    		}
					        	if (pp1 <= Cri.length()) {
						        	IDVariant dt1 = new IDVariant(Cri.substring(0, p));
						        	IDVariant dt2 = new IDVariant(Cri.substring(p + 1));
			        				// Sides that are not partial dates are converted as full
			        				// date-times; a side that fails conversion becomes null and
			        				// leaves the range open at that end.
			        				if (date0.Type == IDVariant.NULL) dt1.changeType(IDVariant.DATETIME);
			        				if (date1.Type == IDVariant.NULL) dt2.changeType(IDVariant.DATETIME);
						        	if (dt1.Type != IDVariant.NULL && dt2.Type != IDVariant.NULL) {
						        		// Partial-date bounds use the next period's start
						        		// exclusively for the upper end, so a range ending at a
						        		// bare year includes all of that year.
						        		if (date0.Type == IDVariant.NULL && date1.Type == IDVariant.NULL) CriMatches = val.compareTo(dt1) >= 0 && val.compareTo(dt2) <= 0;
						        		else {
						        			if (date0.Type == IDVariant.NULL) CriMatches = val.compareTo(dt1) >= 0;
						        			else  CriMatches = val.compareTo(date0) >= 0;
						        			if (CriMatches) {
						        				if (date1.Type == IDVariant.NULL) CriMatches = val.compareTo(dt2) <= 0;
						        				else  CriMatches = val.compareTo(date1) < 0;
						        			}
						        		}
						        	} else if (dt1.Type != IDVariant.NULL) {
				        				if (date0.Type == IDVariant.NULL) CriMatches = val.compareTo(dt1) >= 0;
				        				else CriMatches = val.compareTo(date0) >= 0;
						        	} else if (dt2.Type != IDVariant.NULL) {
					        			if (date1.Type == IDVariant.NULL) CriMatches = val.compareTo(dt2) <= 0;
					        			else CriMatches = val.compareTo(date1) < 0;
						        	}
						        	break criterion;
					        	}
					    	} else {
					    		// date and time range: the middle colon separates the two values
				        		ArrayList dp = new ArrayList();
				        		for (int pp1 = 0; pp1 < Cri.length(); pp1++) {
					        		if (Cri.charAt(pp1) == ':') dp.add(pp1);
				        		}
				        		// Time-only ranges need an odd number of colons greater than two,
				        		// and the middle one splits them: 08:00:00:17:30:00 has five, so
				        		// the third separates 08:00:00 from 17:30:00. Other counts fall
				        		// through to the single-value handling below.
				        		if (dp.size() > 2 && dp.size() % 2 == 1) {
					        		p = (Integer)dp.get((dp.size() - 1)/2);
						        	IDVariant dt1 = new IDVariant(Cri.substring(0, p),val.Type);
						        	IDVariant dt2 = new IDVariant(Cri.substring(p + 1),val.Type);
						        	if (dt1.Type != IDVariant.NULL && dt2.Type != IDVariant.NULL) CriMatches = val.compareTo(dt1) >= 0 && val.compareTo(dt2) <= 0;
						        	else if (dt1.Type != IDVariant.NULL) CriMatches = val.compareTo(dt1) >= 0; 
						        	else if (dt2.Type != IDVariant.NULL) CriMatches = val.compareTo(dt2) <= 0; 
						        	break criterion;
				        		}
					    	}
						}
						if (!Handled) {
							// Non-date values use an inclusive range with bounds converted to the
							// value's type, and null values never match.
							if (val.Type == IDVariant.NULL) CriMatches = false;
							else {
					        	IDVariant dt1 = new IDVariant(Cri.substring(0, p),val.Type);
					        	IDVariant dt2 = new IDVariant(Cri.substring(p + 1),val.Type);
					        	if (dt1.Type != IDVariant.NULL && dt2.Type != IDVariant.NULL) CriMatches = val.compareTo(dt1) >= 0 && val.compareTo(dt2) <= 0;
					        	else if (dt1.Type != IDVariant.NULL) CriMatches = val.compareTo(dt1) >= 0; 
					        	else if (dt2.Type != IDVariant.NULL) CriMatches = val.compareTo(dt2) <= 0; 
							}
							break criterion;
						}
					}
					// A space together with ':' or '.' marks a criterion that carries a clock
					// time.
					boolean TimePresent = (Cri.indexOf(" ") >= 0 && (Cri.indexOf(":") >= 0 || Cri.indexOf(".") >= 0));
		        	IDVariant d0 = IDL.ParsePartialDate(w, Cri);
		        	IDVariant d1 = IDL.ParsePartialDate(w, Cri,1);
					// A partial date matches its whole period as [start, next start).
					if (val.Type == IDVariant.DATETIME && d0.Type != IDVariant.NULL) CriMatches = val.compareTo(d0) >= 0 && val.compareTo(d1) < 0; 
			        else if (val.Type == IDVariant.DATETIME && !TimePresent) {
			        	IDVariant dt1 = new IDVariant(Cri,val.Type);
			        	// A date without a time covers its whole day, from midnight through
			        	// 23:59:59.
			        	IDVariant dt2 = new IDVariant(Cri + " 23:59:59",val.Type);
			        	CriMatches = val.compareTo(dt1) >= 0 && val.compareTo(dt2) <= 0;
			        } else if (UseLike && val.Type == IDVariant.STRING) {
			    		// LIKE translation: * becomes %, then [! becomes [^, # a digit, ? any
			    		// character and % any run, and a one-character bracket [x] turns into an
			    		// escaped literal. Both sides are lowercased, so matching ignores case,
			    		// and the ^...$ pattern runs in MULTILINE mode, so a single line of a
			    		// multi-line value can match.
			    		if (Cri.indexOf("*") == -1 && Cri.indexOf("%") == -1) Cri = (LikeMode == Glb.PAN_LIKECONTAINS ? "*" : "") + Cri + "*";
			    		Cri = Cri.replaceAll("\\*", "%");
			    		String v = val.stringValue().toLowerCase();
			    		StringBuffer c = new StringBuffer(Cri.toLowerCase());
			    		c.insert(0, "^");
			    		while ((p = c.indexOf("[!")) != -1) c.replace(p,p+2, "[^");
			    		while ((p = c.indexOf("#")) != -1) c.replace(p,p+1,"\\d");
			    		while ((p = c.indexOf("?")) != -1) c.replace(p,p+1,".");
			    		while ((p = c.indexOf("%")) != -1) c.replace(p,p+1,".*");
			    		for (int i = 0; i < c.length() - 2; i++) 
			    			if (c.charAt(i)=='[' && c.charAt(i+2)==']') {c.setCharAt(i,'\\');c.delete(i+2,i+3);}
			    		String s = c.toString();
			    		// Remaining parentheses and square brackets are escaped so they match
			    		// literally.
			    		s = s.replaceAll("\\(", "\\\\(");
			    		s = s.replaceAll("\\)", "\\\\)");
			    		s = s.replaceAll("\\[", "\\\\[");
			    		s = s.replaceAll("\\]", "\\\\]");
			    		s = s + "$";
				        CriMatches = Pattern.compile(s,Pattern.MULTILINE).matcher(v).find();
			        } else CriMatches = val.Type != IDVariant.NULL && val.compareTo(new IDVariant(Cri,val.Type)) == 0;
			      }
			  }
			  // The next criterion starts right after the separator just found.
			  p2 = p1;
			  Matches |= CriMatches;
		}	while (p1 >= 0);
	    return Matches;
	}

	/**
	 * Builds a four-character sound code: the first character is kept, later consonant groups add
	 * digits, repeats of the same digit collapse, and vowels and other characters add nothing
	 * without breaking a run. "Robert" gives R163, short results are padded with zeros ("Lee"
	 * gives L000), and empty or null input gives 0000.
	 */
	public static String SoundEx(String s) 
	{ 
	    StringBuffer result = new StringBuffer(); 

	    if(s != null && s.length() > 0){ 
	        s = s.toLowerCase(); 
	        // The first character is kept as typed, then lowercased, and its own code is not
	        // recorded, so a following consonant from the same group still adds a digit.
	        result.append(s.charAt(0)); 
	        String LastCode = ""; 

	        for(int i = 1; i < s.length(); i++){ 
	            char ch = s.charAt(i); 
	            String Code = ""; 

	            if ("bfpv".indexOf(ch) > -1) 
	                Code = "1"; 
	            else if ("cgjkqsxz".indexOf(ch) > -1) 
	                Code = "2"; 
	            else if ("dt".indexOf(ch) > -1) 
	                Code = "3"; 
	            else if (ch == 'l') 
	                Code = "4"; 
	            else if ("mn".indexOf(ch) > -1) 
	                Code = "5"; 
	            else if (ch == 'r') 
	                Code = "6"; 


	            if (!Code.equals(LastCode)) 
	                result.append(Code); 

	            // Stops once the first character plus three digits are collected.
	            if (result.length() == 4)
	            	break; 

	            if (!Code.equals("")) 
	                LastCode = Code; 
	        } 
	    } 

	    while(result.length() < 4) 
	        result.append('0'); 

	    return result.toString().toUpperCase(); 
	} 
	public static int DataType2IDVariantType(int DataType) {
		// Codes 3 and 4 both become DECIMAL, and unknown codes become NULL.
		switch (DataType) {
		case 1:
		case 11:
			return IDVariant.INTEGER;
		case 2:
			return IDVariant.FLOAT;
		case 3:
		case 4:
			return IDVariant.DECIMAL;
		case 5:
		case 9:
		case 12:
			return IDVariant.STRING;
		case 6:
		case 7:
		case 8:
			return IDVariant.DATETIME;
		case 10:
			return IDVariant.BLOB;
		default: return IDVariant.NULL;
		}
	}

	public static IDVariant ParsePartialDate(WebEntryPoint w, String s) {
		// Add 0 gives the start of the matched period.
		return ParsePartialDate(w, s, 0);
	}

	// Parses a partial date (year, month/year, today/tomorrow/yesterday, month name);
	// Add moves the result forward by that many of the matched units
	public static IDVariant ParsePartialDate(WebEntryPoint w, String s, int Add) {
		try {
			IDVariant d = new IDVariant();
			// A bare four-digit year gives local midnight at its start, and Add moves by years.
			Pattern p = Pattern.compile("^\\d{4}$");
			Matcher mc = p.matcher(s);
			if (mc.matches()) {
				d = ToDate(new IDVariant(s), new IDVariant(1L), new IDVariant(1L));
				if (Add != 0) d = DateAdd(new IDVariant("yyyy"), new IDVariant(Add), d);
				return d;
			}
			// A month number and a four-digit year, split by '/' or '-', give the first of that
			// month, and Add moves by months.
			p = Pattern.compile("^(\\d{1,2})[\\/-](\\d{4})$");
			mc = p.matcher(s);
			if (mc.matches()) {
				d = ToDate(new IDVariant(mc.group(2)), new IDVariant(mc.group(1)), new IDVariant(1L));
				if (Add != 0) d = DateAdd(new IDVariant("m"), new IDVariant(Add), d);
				return d;
			}
			// Word forms need an entry point: GetConst supplies the localized words for today,
			// tomorrow and yesterday, with Italian defaults, matched ignoring case, and Add then
			// moves by days.
			if (w != null) {
				if (s.compareToIgnoreCase(w.RTCObj.GetConst("982BE4E3-A288-4AD4-A4D6-426F4E62BEDB", "Oggi", false)) == 0) d = Today();
				else if (s.compareToIgnoreCase(w.RTCObj.GetConst("A4E7F53D-043D-435F-8089-E1C6495A13B0", "Domani", false)) == 0) d = DateAdd(new IDVariant("d"), new IDVariant(1L), Today());
				else if (s.compareToIgnoreCase(w.RTCObj.GetConst("8052BA86-1C6A-4268-BABA-28CA9E6F94E7", "Ieri", false)) == 0) d = DateAdd(new IDVariant("d"), new IDVariant(-1L), Today());
				if (d.Type != IDVariant.NULL) {
					if (Add != 0) d = DateAdd(new IDVariant("d"), new IDVariant(Add), d);
					return d;
				}
				// Month abbreviations come from a ';'-separated list, and a name on its own refers
				// to the current year.
				String[] months = w.RTCObj.GetConst("FC8AF728-7517-4b68-B213-80CAE61F3D90", "gen;feb;mar;apr;mag;giu;lug;ago;set;ott;nov;dic", false).split(";");
				IDVariant cy = Year(Today());
				for (int i = 0; i < months.length; i++) {
					if (s.compareToIgnoreCase(months[i]) == 0) {
						d = ToDate(cy, new IDVariant(i + 1), new IDVariant(1L));
						if (Add != 0) d = DateAdd(new IDVariant("m"), new IDVariant(Add), d);
						return d;
					}
				}
				// A three-letter month name, a space and a year select that month of that year.
				p = Pattern.compile("^([a-zA-Z]{3}) (\\d{4})$");
				mc = p.matcher(s);
				if (mc.matches()) {
					String mmm = mc.group(1);
					String yyyy = mc.group(2);
					for (int i = 0; i < months.length; i++) {
						if (mmm.compareToIgnoreCase(months[i]) == 0) {
							d = ToDate(new IDVariant(yyyy), new IDVariant(i + 1), new IDVariant(1L));
							if (Add != 0) d = DateAdd(new IDVariant("m"), new IDVariant(Add), d);
							return d;
						}
					}
				}
			}
		} catch (Exception e) {}
		// Unrecognised text or any exception yields null, which the callers in this class test
		// before falling back to full parsing.
		return new IDVariant();
	}

	public static IDVariant HttpRequest(Object MainFrm, IDVariant Url) throws Exception {
		// The overloads without Params send a GET, and those without Username send no
		// authentication.
		return HttpRequest(MainFrm, Url, null, null, null);
	}
	public static IDVariant HttpRequest(Object MainFrm, IDVariant Url, IDMap Params) throws Exception {
		return HttpRequest(MainFrm, Url, Params, null, null);
	}
	public static IDVariant HttpRequest(Object MainFrm, IDVariant Url, IDMap Params, IDVariant Username) throws Exception {
		return HttpRequest(MainFrm, Url, Params, Username, new IDVariant(""));
	}
	/**
	 * Returns the body as a string for text, the saved path for ID_SAVETO, or a byte array
	 * otherwise; when no response stream is available the result is null.
	 */
	public static IDVariant HttpRequest(Object MainFrm, IDVariant Url, IDMap Params, IDVariant Username, IDVariant Password) throws Exception {
		// Without Params the request is a GET; with Params it defaults to POST, and ID_TYPE can
		// name any method.
		String ReqType = (Params == null) ? "GET" : "POST";
		if (Params != null) {
			// Keys starting with ID_ are control options and are not sent.
			String t = Params.get_Value(new IDVariant("ID_TYPE")).stringValue();
			if (t.length() > 0) ReqType = t;
		}
		// parameters not starting with ID_ are sent as form data
		StringBuffer sData = new StringBuffer();
		boolean defaultTLS = false;
		if (Params != null) {
			IDArray keys = Params.GetKeys();
			for (int i = 0; i < keys.Size(); i++) {
				IDVariant key = keys.get_Value(new IDVariant(i));
				String skey = key.stringValue();
				// ID_USEDEFTLS keeps the JVM's default HTTPS setup instead of the TLSv1.2 context
				// built below.
				if (skey.equals("ID_USEDEFTLS")) defaultTLS = true;
				else if (!skey.startsWith("ID_")) {
					if (sData.length() != 0) sData.append("&");
					String sval = Params.get_Value(key).stringValue();
					// Values are URL-encoded as UTF-8, while keys are appended as given.
					sData.append(skey + "=" + URLEncoder.encode(sval, "UTF-8"));
				}
			}
		}
		String sUrl = Url.stringValue();
		// A URL without a scheme is taken as http.
		if (!sUrl.toLowerCase().startsWith("http://") && !sUrl.toLowerCase().startsWith("https://")) sUrl = "http://" + sUrl;
		HttpURLConnection req;
		if (!ReqType.equals("GET")) {
			// with an explicit body the form data goes into the query string
			if (Params != null && sData.length() > 0 && Params.get_Value(new IDVariant("ID_BODY")).stringValue().length() > 0)
				sUrl = sUrl + (sUrl.indexOf('?') == -1 ? "?" : "&") + sData.toString();
			// Non-GET connections enable output so a body can be written later.
			req = (HttpURLConnection) new URL(sUrl).openConnection();
			req.setDoInput(true);
			req.setDoOutput(true);
			req.setUseCaches(false);
			req.setAllowUserInteraction(false);
		} else {
			// GET sends the form data in the query string, joined with '&' when the URL already
			// has a query.
			String url = sUrl + (sData.length() > 0 ? (sUrl.indexOf('?') == -1 ? "?" : "&") + sData.toString() : "");
			req = (HttpURLConnection) new URL(url).openConnection();
		}
		if (!defaultTLS && sUrl.toLowerCase().startsWith("https://")) {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JVM's default trust store.
			trustManagerFactory.init((KeyStore) null);
			// On failure the error goes to the entry point's DTTObj message list and the request
			// continues with the connection's default socket factory; MainFrm has to be an
			// IWebEntryPoint for that report.
			try {
				SSLContext sc = SSLContext.getInstance("TLSv1.2");
				sc.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
				((HttpsURLConnection) req).setSSLSocketFactory(sc.getSocketFactory());
			} catch (Exception e) {
				((IWebEntryPoint) MainFrm).getDTTObj().AddMsg(2, "", 656, "IDL.HTTPRequest", e.getMessage());
			}
		}
		if (Params != null) {
			IDVariant tout = Params.get_Value(new IDVariant("ID_TIMEOUT"));
			// ID_TIMEOUT is in seconds and limits only connecting, not reading: 30 becomes 30,000
			// ms.
			if (tout.Type != IDVariant.NULL) req.setConnectTimeout(tout.intValue() * 1000);
		}
		if (Params != null && Params.get_Value(new IDVariant("ID_PROXYURL")).Type != IDVariant.NULL) {
			URL proxyUrl = new URL(Params.get_Value(new IDVariant("ID_PROXYURL")).stringValue());
			String proxyUser = Params.get_Value(new IDVariant("ID_PROXYUSERNAME")).stringValue();
			String proxyPass = Params.get_Value(new IDVariant("ID_PROXYPASSWORD")).stringValue();
			Properties props = System.getProperties();
			// Proxy host and port go into JVM-wide system properties keyed by protocol, so they
			// affect the whole process; a proxy URL without a port uses 80.
			props.put(req.getURL().getProtocol() + ".proxyHost", proxyUrl.getHost());
			props.put(req.getURL().getProtocol() + ".proxyPort", "" + (proxyUrl.getPort() == -1 ? 80 : proxyUrl.getPort()));
			// Proxy credentials travel in a Basic Proxy-Authorization header.
			if (proxyUser.length() > 0) req.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encode(proxyUser + ":" + proxyPass));
		} else if (Params != null && Params.get_Value(new IDVariant("ID_AUTOPROXY")).intValue() != 0) {
			// ID_AUTOPROXY switches the whole JVM to the operating system's proxy settings.
			System.setProperty("java.net.useSystemProxies", "true");
		}
		req.setRequestMethod(ReqType);
		// Basic authentication is sent only when user and password are both non-null; the
		// four-argument overload supplies an empty password, so a user alone still authenticates.
		if (Username != null && Password != null) {
			String authString = Username.stringValue() + ":" + Password.stringValue();
			req.setRequestProperty("AUTHORIZATION", "Basic " + Base64.encode(authString));
		}
		// gzip responses are decompressed further down.
		req.addRequestProperty("Accept-Encoding", "gzip");
		if (Params != null) {
			Object heads = Params.get_Object(new IDVariant("ID_HEADERS"));
			if (heads != null) {
				if (heads instanceof IDVariant) {
					String shead = ((IDVariant) heads).stringValue();
					if (shead.length() > 0) {
						// ID_HEADERS is either one string of newline-separated Name:Value lines or
						// an array of such strings. Lines without a colon are skipped, and the
						// value keeps any space after the colon.
						String[] head = shead.split("\n");
						for (int i = 0; i < head.length; i++) {
							String h = head[i];
							int p = h.indexOf(":");
							if (p != -1) req.addRequestProperty(h.substring(0, p), h.substring(p + 1));
						}
					}
				} else if (heads instanceof IDArray) {
					IDArray ahead = (IDArray) heads;
					for (int i = 0; i < ahead.Size(); i++) {
						String h = ahead.get_Value(new IDVariant(i)).stringValue();
						int p = h.indexOf(":");
						if (p != -1) req.addRequestProperty(h.substring(0, p), h.substring(p + 1));
					}
				}
			}
		}
		if (!ReqType.equals("GET")) {
			// ID_POSTFILE uploads a file: with ID_BODY or ID_MULTITYPE it goes in a multipart
			// body, otherwise as raw bytes.
			if (Params != null && Params.get_Value(new IDVariant("ID_POSTFILE")).stringValue().length() > 0) {
				String body = Params.get_Value(new IDVariant("ID_BODY")).stringValue();
				String bodyCt = Params.get_Value(new IDVariant("ID_BODYTYPE")).stringValue();
				String file = Params.get_Value(new IDVariant("ID_POSTFILE")).stringValue();
				String multiT = Params.get_Value(new IDVariant("ID_MULTITYPE")).stringValue();
				// A fresh GUID string serves as the multipart boundary.
				String boundary = new GUID().toString();
				if (body.length() > 0) {
					// Content-Type is ID_MULTITYPE when given, multipart/related when only a body
					// part exists, and for raw uploads ID_BODYTYPE if set, else
					// application/octet-stream.
					if (multiT.length() > 0) req.setRequestProperty("Content-Type", multiT + "; boundary=\"" + boundary + "\"");
					else req.setRequestProperty("Content-Type", "multipart/related; boundary=\"" + boundary + "\"");
				} else if (multiT.length() > 0) req.setRequestProperty("Content-Type", multiT + "; boundary=\"" + boundary + "\"");
				else if (Params.get_Value(new IDVariant("ID_BODYTYPE")).Type != IDVariant.NULL) req.setRequestProperty("Content-Type", bodyCt);
				else req.setRequestProperty("Content-Type", "application/octet-stream");
				DataOutputStream writeStream = new DataOutputStream(req.getOutputStream());
				if (body.length() > 0 || multiT.length() > 0) {
					String fn = new File(file).getName();
					// Written order: boundary, a Content-Disposition line naming the file, then,
					// if a body exists, its Content-Type, the body and a second boundary, then an
					// octet-stream Content-Type, the file bytes and the closing boundary.
					writeStream.writeBytes("--" + boundary + "\r\n");
					writeStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + fn + "\"\r\n");
					if (body.length() > 0) {
						writeStream.writeBytes("Content-Type: " + bodyCt + "\r\n\r\n");
						writeStream.writeBytes(body);
						writeStream.writeBytes("\r\n--" + boundary + "\r\n");
					}
					writeStream.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
				}
				byte[] buf = new byte[4096];
				int size;
				try (FileInputStream fis = new FileInputStream(file); BufferedInputStream bis = new BufferedInputStream(fis)) {
					while ((size = bis.read(buf)) > -1) writeStream.write(buf, 0, size);
				}
				if (body.length() > 0 || multiT.length() > 0) writeStream.writeBytes("\r\n--" + boundary + "--\r\n");
				writeStream.flush();
				writeStream.close();
			} else {
				String bodyCt = "";
				if (Params != null) {
					String body = Params.get_Value(new IDVariant("ID_BODY")).stringValue();
					bodyCt = Params.get_Value(new IDVariant("ID_BODYTYPE")).stringValue();
					// ID_BODY replaces the form data as the payload; it is sent as UTF-8, with its
					// byte length as Content-Length.
					if (body.length() > 0) sData = new StringBuffer(body);
				}
				if (sData.length() > 0) {
					// The default content type is form-urlencoded, and nothing is written when the
					// payload is empty.
					req.setRequestProperty("Content-Type", bodyCt.length() > 0 ? bodyCt : "application/x-www-form-urlencoded");
					req.setRequestProperty("Content-Length", "" + sData.toString().getBytes("UTF-8").length);
					OutputStreamWriter writeStream = new OutputStreamWriter(req.getOutputStream(), "UTF-8");
					writeStream.write(sData.toString());
					writeStream.flush();
					writeStream.close();
				}
			}
		}
		InputStream responseStream = null;
		int status = 0;
		// A non-zero ID_NOERROR turns failures into a null or error-body result instead of an
		// exception.
		boolean throwError = Params == null || Params.get_Value(new IDVariant("ID_NOERROR")).intValue() == 0;
		try {
			try {
				status = req.getResponseCode();
				// Codes 200 to 399 read the normal stream; other codes read the error stream,
				// which can be null.
				if (status >= 200 && status < 400) responseStream = req.getInputStream();
				else {
					responseStream = req.getErrorStream();
					if (throwError) throw new Exception("Response code " + status);
				}
			} catch (Exception we) {
				if (throwError) throw we;
			}
		} finally {
			// response code and headers are returned to the caller in Params
			try {
				if (Params != null) {
					// Runs even when an exception escapes, so Params reports ID_RESPONSECODE (0 if
					// no code arrived) and the response headers as Name:value strings, replacing
					// the ID_HEADERS entry sent with the request.
					Params.set_Value(new IDVariant("ID_RESPONSECODE"), new IDVariant(status));
					IDArray head = new IDArray();
					for (int i = 0; ; i++) {
						String hk = req.getHeaderFieldKey(i);
						String hv = req.getHeaderField(i);
						// Index 0 usually holds the status line with a null key and is skipped;
						// the loop ends at the first index where key and value are both null.
						if (hk == null && hv == null) break;
						if (hk != null) head.add_Value(new IDVariant(hk + ":" + hv));
					}
					if (head.Size() > 0) Params.set_Object(new IDVariant("ID_HEADERS"), head);
				}
			} catch (Exception e) {}
		}
		IDVariant result;
		if (responseStream == null) result = new IDVariant();
		else {
			// A gzip Content-Encoding with a non-zero length wraps the stream in GZIPInputStream,
			// so an unknown length of -1 still decompresses.
			if (req.getContentEncoding() != null && req.getContentEncoding().equals("gzip") && req.getContentLength() != 0) {
				try {
					responseStream = new GZIPInputStream(responseStream);
				} catch (Exception e) {}
			}
			// A missing content type, text/ or application/json counts as text; ID_RESPONSETYPE
			// TEXT or BLOB overrides this, and ID_SAVETO forces binary.
			boolean isText = req.getContentType() == null || req.getContentType().startsWith("text/") || req.getContentType().startsWith("application/json");
			if (Params != null) {
				String RespType = Params.get_Value(new IDVariant("ID_RESPONSETYPE")).stringValue();
				if (RespType.equals("TEXT")) isText = true;
				else if (RespType.equals("BLOB")) isText = false;
				if (Params.get_Value(new IDVariant("ID_SAVETO")).stringValue().length() > 0) isText = false;
			}
			if (isText) {
				String charset = "utf-8";
				if (req.getHeaderField("Content-Type") != null) {
					String[] ct = req.getHeaderField("Content-Type").split(";");
					for (int i = 0; i < ct.length; i++) {
						if (ct[i].trim().startsWith("charset=")) {
							// The charset parameter's value is used as given, and utf-8 applies
							// when none is present.
							charset = ct[i].split("=", 2)[1];
							break;
						}
					}
				}
				BufferedReader readStream = new BufferedReader(new InputStreamReader(responseStream, charset));
				StringBuffer buff = new StringBuffer();
				char[] block = new char[4096];
				int nr;
				while ((nr = readStream.read(block, 0, 4096)) != -1) buff.append(block, 0, nr);
				readStream.close();
				result = new IDVariant(buff.toString());
			} else if (Params != null && Params.get_Value(new IDVariant("ID_SAVETO")).stringValue().length() > 0) {
				String path = Params.get_Value(new IDVariant("ID_SAVETO")).stringValue();
				byte[] block = new byte[4096];
				int nr;
				// ID_SAVETO streams the body to that path and returns the path itself.
				try (InputStream in = responseStream; FileOutputStream out = new FileOutputStream(path)) {
					while ((nr = in.read(block, 0, 4096)) != -1) out.write(block, 0, nr);
				}
				result = new IDVariant(path);
			} else {
				// Without native blobs the byte array carries a 16-byte header: BLOB, then the
				// file extension padded with zeros.
				boolean NativeBlob = ((IWebEntryPoint) MainFrm).NativeBlob();
				// Content-Length sizes the first buffer, and with no length 16,384 bytes are
				// allocated.
				int bufflen = req.getContentLength() > 0 ? req.getContentLength() : 16384;
				byte[] buff;
				int pos;
				if (!NativeBlob) {
					// 16 byte header: "BLOB" followed by up to 12 bytes of extension
					buff = new byte[bufflen + 16];
					buff[0] = 'B';
					buff[1] = 'L';
					buff[2] = 'O';
					buff[3] = 'B';
					for (int i = 4; i < 16; i++) buff[i] = 0;
					String Extension = "";
					if (MainFrm != null && MainFrm instanceof WebEntryPoint) Extension = ((WebEntryPoint) MainFrm).GetExtensionFromMime(req.getContentType());
					// An extension in the last segment of the URL's path replaces the MIME-based
					// one; both are stored without a leading dot.
					String UrlPath = req.getURL().getPath();
					if (UrlPath.lastIndexOf('.') > UrlPath.lastIndexOf('/')) Extension = UrlPath.substring(UrlPath.lastIndexOf('.') + 1);
					// Longer extensions are cut to the 12 bytes available, and each character is
					// stored as a single byte.
					if (Extension.length() > 12) Extension = Extension.substring(0, 12);
					for (int i = 0; i < Extension.length(); i++) buff[i + 4] = (byte) Extension.charAt(i);
					pos = 16;
				} else {
					buff = new byte[bufflen];
					pos = 0;
				}
				byte[] block = new byte[4096];
				int nr;
				while ((nr = responseStream.read(block, 0, 4096)) != -1) {
					if (pos + nr > buff.length) {
						// Growth doubles the buffer, or fits the data if more is needed: a
						// 16,400-byte buffer holding 16,390 bytes plus 4,096 incoming grows to
						// 32,800.
						byte[] temp = new byte[Math.max(buff.length * 2, pos + nr)];
						System.arraycopy(buff, 0, temp, 0, buff.length);
						buff = temp;
					}
					System.arraycopy(block, 0, buff, pos, nr);
					pos += nr;
				}
				// The array is trimmed to the bytes actually read.
				if (pos < buff.length) {
					byte[] temp = new byte[pos];
					System.arraycopy(buff, 0, temp, 0, pos);
					buff = temp;
				}
				result = new IDVariant(buff);
			}
			responseStream.close();
		}
		return result;
	}

	// Returns the numeric code found before the first '-' of an error message, or 0
	public static IDVariant ErrorNumber(String errorMessage) {
		try {
			// The dash must sit above index 0, so text starting with '-' gives 0. "42 - Not found"
			// returns 42, while a non-integer prefix or a null message also gives 0.
			int index = errorMessage.indexOf('-');
			if (index > 0) {
				String subError = errorMessage.substring(0, index);
				int err = -1;
				try {
					err = Integer.parseInt(subError.trim());
				} catch (Exception e) {
					return new IDVariant(0L);
				}
				return new IDVariant(err);
			}
		} catch (Exception e) {}
		return new IDVariant(0L);
	}
	
	 public static Object ParseJSON(String json) throws ScriptException {
		    // Gson parses the text, and malformed input raises Gson's unchecked parse exception,
		    // not ScriptException.
		    JsonElement obj = JsonParser.parseString(json);
		    return WrapFromJSON(obj);
	 }
	 /**
	  * Recursively turns a Gson tree into plain Java objects: arrays become Object[], objects
	  * become a HashMap without key order, numbers become BigDecimal, and JSON null becomes Java
	  * null.
	  */
	 private static Object WrapFromJSON(JsonElement obj) {
		if (obj.isJsonNull()) return null;
		if (obj.isJsonArray()) {
			JsonArray objArr = obj.getAsJsonArray();
			Object[] arr = new Object[objArr.size()];
			for(int i=0; i<objArr.size(); i++) arr[i] = WrapFromJSON(objArr.get(i));
			return arr;
		}
		if (obj.isJsonObject()) {
			JsonObject objObj = obj.getAsJsonObject();
			java.util.Map<String, Object> map = new HashMap<String,Object>();
			for (Map.Entry<String, JsonElement> item : objObj.entrySet()) map.put(item.getKey(),WrapFromJSON(item.getValue()));
			return map;
		}
		if (obj.isJsonPrimitive()) {
			JsonPrimitive objPri = obj.getAsJsonPrimitive();
			if (objPri.isBoolean()) return objPri.getAsBoolean();
			if (objPri.isNumber())  return objPri.getAsBigDecimal();
			if (objPri.isString())  return objPri.getAsString();
		}
		return null;
    }                                             
    public static Object JSON_Parse(String json) throws ScriptException {
    	// IDMap.Wrap turns the plain structure into the library's map and array types.
    	return IDMap.Wrap(ParseJSON(json));
    }
    public static String JSON_Stringify(Object obj) throws Exception {
    	StringBuilder sb = new StringBuilder();
    	// The list of the maps and arrays being written is passed down to each ToJSON call.
    	ArrayList seen = new ArrayList();
    	// Only IDMap, IDArray and IDVariant are written; any other object yields an empty string.
    	if (obj instanceof IDMap) ((IDMap)obj).ToJSON(sb,seen);
    	else if (obj instanceof IDArray) ((IDArray)obj).ToJSON(sb,seen);
    	else if (obj instanceof IDVariant) ((IDVariant)obj).ToJSON(sb);
    	return sb.toString();
    }

    public static void loadChilkat() {
    	String libPath = null;
    	try {
    	// Finds the jar holding CkZip through the context class loader and derives the native
    	// library's path from that jar's location.
    	Class cls = Thread.currentThread().getContextClassLoader().loadClass("com.chilkatsoft.CkZip");
    	ProtectionDomain pDomain = cls.getProtectionDomain();
    	CodeSource cSource = pDomain.getCodeSource();
    	URL loc = cSource.getLocation();
    	String OS    = System.getProperty("os.name").toLowerCase();	
    	boolean is64 = System.getProperty("sun.arch.data.model").equals("64");
    	// substring(5) removes a leading "file:" and substring(6) also removes the slash before a
    	// Windows drive letter. The .jar suffix becomes 64.so or .so on Linux and 64.dll or .dll
    	// elsewhere, depending on the JVM's data model.
    	if (OS.indexOf("linux") != -1)	libPath = loc.toString().substring(5).replaceAll(".jar", is64 ? "64.so" : ".so");
    	else libPath = loc.toString().substring(6).replaceAll(".jar", is64 ? "64.dll" : ".dll");
    	libPath = Glb.URLDecode(libPath);
    	System.out.println("Loading external library: " + libPath);
    	System.load(libPath);
    	// After a direct load, leftover numbered copies are deleted.
    	cleanDummyLibs(libPath,libPath);
    	} catch (UnsatisfiedLinkError e) {
    		// the library may be locked by another class loader: load a numbered copy instead
    		boolean fixed = false;
    		// Only the first free name among -1 to -9 is tried, because the break ends the loop
    		// whether or not that load worked.
    		for (int i = 1; i < 10; i++) {
        		// The number goes before the extension, so lib64.so becomes lib64-1.so.
        		String fn = libPath.substring(0,libPath.lastIndexOf(".")) + "-" + i + libPath.substring(libPath.lastIndexOf(".")); 
    			if (new File(fn).exists()) continue;
    			try {
            	    InputStream src = new FileInputStream(new File(libPath));
            	    OutputStream dst = new FileOutputStream(new File(fn));
    				byte[] buf = new byte[1024];
    				int len;
    				while ((len = src.read(buf)) > 0) dst.write(buf,0,len);
    				src.close();
    				dst.close();
    	        	System.out.println("Loading external library(2): " + fn);
    				System.load(fn);
        			fixed = true;
            		cleanDummyLibs(libPath,fn);
    			} catch (Exception | UnsatisfiedLinkError e1) {
    			}					
    			break;
    		}
    		// Failure is only reported on the error stream, and nothing is thrown.
    		if (!fixed) System.err.println("Can't load Chilkat library. Try to restart Tomcat server\n" + e);
    	} catch (Exception e) { e.printStackTrace(System.err); }
    }

    static void cleanDummyLibs(String libPath,String myLib) {
    	// clean old numbered copies of the library, except the one in use
    	for (int i = 1; i < 10; i++) {
    		String s = libPath.substring(0,libPath.lastIndexOf(".")) + "-" + i + libPath.substring(libPath.lastIndexOf(".")); 
    		if (s.equals(myLib)) continue;
			File fntmp = new File(s); 
    		// Failed deletions are ignored, since File.delete reports them by returning false.
    		if (fntmp.exists()) try {fntmp.delete();} catch (Exception e) {}
    	}
    }

    public static byte[] readAllFile(String filePath) throws Exception {
    	FileInputStream fis = null;
    	BufferedInputStream bis = null;
    	try {
    		fis = new FileInputStream(filePath);
    		bis = new BufferedInputStream(fis);
    		// The array is sized by available() and filled by a single read call.
    		byte[] data = new byte[bis.available()];
    		bis.read(data,0,data.length);
    		return data;
    	} finally {
    		if (fis != null) fis.close();
    		if (bis != null) bis.close();
    	}
    }

    public static String readAllFileText(String filePath) throws Exception  {
    	return readAllFileText(filePath,"UTF-8");
    }

    public static String readAllFileText(String filePath,String encoding) throws Exception  {
    	return new String(readAllFile(filePath),encoding);
    }
    public static String GetMimeType(String ext) {
    	// A file name built from the extension is looked up in the JDK's file-name map; unknown
    	// extensions return null.
    	return URLConnection.getFileNameMap().getContentTypeFor("IR." + ext);
    }

    public static void LikeEscape(int DBType,IDVariant pattern, IDVariant escape) {
    	// Non-string patterns are left as they are; pattern and escape are changed in place.
    	if (pattern.Type != IDVariant.STRING) return;
    	// One database class escapes with brackets, doing [ first so that the brackets added for %
    	// and _ are not escaped again: 50%_off becomes 50[%][_]off, and no escape clause is set.
    	if (Glb.ClassDB(DBType) == 65) {
    		pattern.Value = ((String)pattern.Value).replace("[", "[[]").replace("%", "[%]").replace("_", "[_]");
    		return;
    	}
    	IDArray list = new IDArray();
    	// Backslash is escaped first so the backslashes added for later characters are not
    	// doubled; two database classes also escape [.
    	list.add_Value(new IDVariant("\\"));
    	list.add_Value(new IDVariant("%"));
    	list.add_Value(new IDVariant("_"));
    	if (Glb.ClassDB(DBType) == 12288 || Glb.ClassDB(DBType) == 408) list.add_Value(new IDVariant("["));
    	for (int i = 0; i < list.Size(); i++) {
    		String c = list.get_Value(new IDVariant(i)).stringValue();
    		if (pattern.stringValue().contains(c)) {
    			// Any escaped character sets the escape clause on the escape variant, with a
    			// doubled backslash for one database class: 50%_off becomes 50\%\_off.
    			pattern.Value = pattern.stringValue().replace(c, "\\"+c);
    			escape.Type = IDVariant.STRING;
        		if (Glb.ClassDB(DBType) == 32768) escape.Value = " escape '\\\\'";
    			else escape.Value = " escape '\\'";
    		}
    	}
    }

    public static String Base64Encode(String str) throws UnsupportedEncodingException {
    	return Base64.encode(str,"UTF-8");
    }
    public static String Base64Decode(String str) throws UnsupportedEncodingException {
    	return Base64.decode(str,"UTF-8");
    }
    public static String Base64FromFile(String filepath) throws IOException {
        File f = new File(filepath);
        FileInputStream fstream = new FileInputStream(f);
        // The file is read into an array of its length with a single read call.
        byte[] bytes = new byte[(int) f.length()];
        fstream.read(bytes);
		fstream.close();
        return new String(Base64.encode(bytes));
    }
    public static void Base64ToFile(String base64, String filepath) throws IOException {
		FileOutputStream fstream = new FileOutputStream(filepath);
		fstream.write(Base64.decode(base64.getBytes()));
		fstream.close();
    }

     public static void Sleep(IDVariant millisecond) throws InterruptedException {
    	 Sleep(millisecond.intValue());
     }

     public static void Sleep(int millisecond) throws InterruptedException {
    	 // Thread.sleep is static, so this pauses the calling thread; a negative duration throws
    	 // IllegalArgumentException.
    	 Thread.currentThread().sleep(millisecond);
     }

     public static boolean Like(IDVariant Str,IDVariant Criteria)  {
         String iStr = Str.stringValue(), iCriteria = Criteria.stringValue();
         // % is normalised to *, dots are escaped, * becomes any run and ? exactly one character.
         // Matching is case-sensitive, unlike QbeMatch, and Like("abc", "a%") is true.
         if (iCriteria.indexOf('%') != -1) iCriteria=iCriteria.replace('%','*');
         Pattern p = Pattern.compile("^"+iCriteria.replaceAll("\\.","\\\\.").replaceAll("\\*","(.){0,}").replaceAll("\\?","(.){1}")+"$",Pattern.MULTILINE);
         Matcher m = p.matcher(iStr);
         return m.find();
     }
}
