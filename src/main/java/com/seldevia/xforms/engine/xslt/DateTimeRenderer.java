/*
 * Static helpers, called from XSL stylesheets, that turn XML Schema date and dateTime strings into
 * locale-formatted display text, read single calendar fields out of a time, and emit HTML for time
 * pickers and a calendar button. Parsing uses the Castor date types, and formatting uses java.text
 * with patterns from DateUtility. The list variants call the single-value methods once per token
 * and treat the localized MSG_DATE text as the "no date" marker, dropping any token that comes
 * back as it. Shared state is the resource bundle, a per-locale string cache, and two
 * SimpleDateFormat instances used only inside one synchronized method.
 */
package com.seldevia.xforms.engine.xslt;

import com.seldevia.tools.common.LocaleService;
import com.seldevia.tools.nls.NlsResourceBundle;
import com.seldevia.tools.util.DateUtility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.exolab.castor.types.DateTime;

public final class DateTimeRenderer
{
	
	/**
	 * resourceBundle
	 */
    private static final NlsResourceBundle m_resourceBundle = new NlsResourceBundle("com.seldevia.xforms.engine.xslt.DateTimeNlsProp");
    /**
     * Locale-specific strings
     */
    private static Map m_stringCache = new HashMap(7);
    private static Logger logger = Logger.getLogger(DateTimeRenderer.class);
	
	/**
     * This method is called in XSL file.
	 */
    public static String getDateAsString(String s, String l)
    {
    	Locale locale = LocaleService.createLocale(l);
    	// Null or whitespace-only input returns the localized MSG_DATE placeholder instead of a
    	// formatted date.
    	if (null == s || s.trim().length() == 0)
    	{
    		return m_resourceBundle.getString ("MSG_DATE", locale);
    	}
    	
     	try
     	{
     		java.util.Date date;
     		// A 'T' at any position after the first character marks the value as a dateTime;
     		// anything else is parsed as a plain date.
     		if (s.indexOf("T") > 0)
     		{
     			DateTime c = new DateTime(s);
     			date = c.toDate();
     		}
     		else
     		{
         		org.exolab.castor.types.Date c = new org.exolab.castor.types.Date(s);
         		date = c.toDate();
     		}
     		
     		Calendar calendar = Calendar.getInstance(locale);
     		if (calendar != null)
     		{
     			calendar.setTime(date);
             	// The pattern comes from DateUtility for the MEDIUM style of the requested locale.
             	String datePattern = DateUtility.getDateFormatPattern4DigitYear(DateFormat.MEDIUM, locale); 
             	SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, locale);
             	s = dateFormat.format(calendar.getTime());
     		}
 		}
 		catch (Exception e)
 		{
 			// On a parse or format failure s still holds the raw input, so the caller gets the
 			// unformatted string back instead of an error.
 			logger.warn("Unable to get date from string " + s, e);
 		}
 		
 		// Only an empty formatted result can be empty here; it is replaced with the same
 		// placeholder used for blank input.
 		if (null == s || s.length() == 0)
     	{
     		s = m_resourceBundle.getString ("MSG_DATE", locale);
     	}
 		return s; 
    }
    
	/**
     * This method is called in XSL file.
	 */
    public static String getDatetimeAsString(String s, String l)
    {
    	Locale locale = LocaleService.createLocale(l);
    	// Unlike getDateAsString, the value is not trimmed, so whitespace-only input goes on to
    	// parsing and, if that throws, is returned unchanged.
    	if (null == s || s.length() == 0)
    	{
    		return m_resourceBundle.getString ("MSG_DATE", locale);
    	}
    	
     	try
     	{
     		// The input is always parsed as a Castor DateTime; if that throws, the raw string is
     		// returned as is.
     		DateTime c = new DateTime(s);
     		java.util.Date date = c.toDate();
     		Calendar calendar = Calendar.getInstance(locale);
     		if (calendar != null)
     		{
     			calendar.setTime(date);
             	String datePattern = DateUtility.getDateTimeFormatPattern4DigitYear(DateFormat.MEDIUM, DateFormat.MEDIUM, locale); 
             	SimpleDateFormat dateTimeFormat = new SimpleDateFormat(datePattern, locale);
             	s = dateTimeFormat.format(calendar.getTime());
     		}
 		}
 		catch (Exception e)
 		{
 			logger.warn("Unable to get date time from string " + s, e);
 		}
 		
 		return s; 
    }

    /**
     * This method is called in XSL file.
     */
     public static String getReadonlyDatesAsString(String values, String l) {
    	Locale locale = LocaleService.createLocale(l);
    	String msg_date = m_resourceBundle.getString("MSG_DATE", locale);
    	StringBuffer result = new StringBuffer();
        // Commas and spaces both act as separators, so "A, B" yields the tokens A and B; values
        // must not be null, because StringTokenizer throws on a null string.
        StringTokenizer st = new StringTokenizer(values, ", ");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            String tmpToken = getDateAsString(token, l);
            // Tokens that format to the MSG_DATE placeholder are skipped, so blank entries leave
            // no stray separator; the rest are joined with ", ".
            if (tmpToken != null && !tmpToken.equals(msg_date)) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(tmpToken);
            }
        }
        return result.toString();
    }

    /**
     * This method is called in XSL file.
     */
    public static String getReadonlyDatetimesAsString(String values, String l)
    {
    	Locale locale = LocaleService.createLocale(l);
    	String msg_date = m_resourceBundle.getString ("MSG_DATE", locale);
    	StringBuffer result = new StringBuffer();
        // Same tokenizing and filtering as getReadonlyDatesAsString, but each token is formatted
        // as a date and time.
        StringTokenizer st = new StringTokenizer(values, ", ");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            String tmpToken = getDatetimeAsString(token, l);
            if (tmpToken != null && !tmpToken.equals(msg_date)) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(tmpToken);
            }
        }
        return result.toString();
    }
    
	/**
     * This method is called in XSL file.
	 */
    public static int getTimeAsInteger(String s, int type)
    {
    	if (null == s || s.length() == 0)
    	{
    		return -1;
    	}
    	
     	try
     	{
     		// type is a java.util.Calendar field constant read in the JVM's default time zone; for
     		// example, Calendar.MINUTE yields 0 to 59. Empty input or a parse failure returns -1.
     		DateTime c = new DateTime(s);
     		java.util.Date date = c.toDate();
     		GregorianCalendar gCal = new GregorianCalendar();
     		gCal.setTime(date);
     		s = Integer.toString(gCal.get(type));
 		}
 		catch (Exception e)
 		{
 			logger.warn("Unable to get time as integer ", e);
 			return -1;
 		}
 		
 		return Integer.parseInt(s); 
    }


    /**
     * Returns the time in short format.
     */
    public static String getTimeAsShortFormat(String s)
    {
    	// Delegates with seconds turned off, so this call also runs under the class lock.
    	return getTimeAsShortFormat (s, false);
    }
    
    
	/**
     * This method is called in XSL file.
	 */
    public static synchronized String getTimeAsShortFormat(String s, boolean inclSeconds)
    {
     	try
     	{
     		// Null, empty or unparseable input all produce an empty string, never null.
     		if (s == null || s.length() == 0)
     		{
     			return "";
     		}
     		DateTime c = new DateTime(s);
     		java.util.Date date = c.toDate();
     		GregorianCalendar gCal = new GregorianCalendar();
     		gCal.setTime(date);
     		
     		// The shared SimpleDateFormat instances are not thread-safe, so this method is
     		// synchronized.
     		if(inclSeconds)
     			s = timeFormateWithSecond.format(gCal.getTime());
     		else
     			s = timeFormate.format(gCal.getTime());
     		
 		}
 		catch (Exception e)
 		{
 			logger.warn("Unable to get time as integer ", e);
 			return "";
 		}
 		
 		return s;
    }


   /**
    * Shared 24-hour patterns built with the default locale, giving for example 09:05 and 09:05:07;
    * only getTimeAsShortFormat(String, boolean) uses them.
    */
   private static final SimpleDateFormat timeFormate = new SimpleDateFormat("HH:mm");
   private static final SimpleDateFormat timeFormateWithSecond = new SimpleDateFormat("HH:mm:ss");
   
    /**
     * The option label is in the current locale.
     */
    public static String renderTime(int value, int type, String id1, String id2, boolean disabled)
    {
    	// Passes a null locale string on to LocaleService for the placeholder label.
    	return renderTime(value, type, id1, id2, null, disabled);
    }

	/**
	 * Renders a select element for the hours, minutes or seconds part of a time.
	 * 
	 * @param value the default value
	 * @param type  Calendar.HOUR_OF_DAY, Calendar.MINUTE or Calendar.SECOND
	 * @param id1   the name to use for the select element
	 * @param id2   optional id to use for the select element
	 * @param l     the locale for the option label
	 * @param disabled   true if the select element should be disabled, false otherwise.
	 */
	public static String renderTime (
		int value,
		int type,
		String id1,
		String id2,
		String l,
		boolean disabled
		)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("<select");
		buffer.append(" name='").append(id1).append("'");
		if (id2 != null)
		{
			buffer.append(" id='").append(id2).append("'");
		}
		if (disabled)
		{
			buffer.append(" disabled");
		}
		buffer.append(">\n");
		
		// An unrecognized type gets no placeholder option and keeps max at 23, so it lists 0 to
		// 23.
		int max = 23;
		if (type == Calendar.HOUR_OF_DAY)
		{
			// The placeholder uses value -1, the same value getTimeAsInteger returns for a missing
			// or unparseable time; such a value marks no numbered option as selected.
			buffer.append("<option value='-1'>").append (m_resourceBundle.getString ("MSG_HOUR", LocaleService.createLocale(l))).append("</option>\n");
			max = 23;
		}
		else if (type == Calendar.MINUTE)
		{
			buffer.append("<option value='-1'>").append (m_resourceBundle.getString ("MSG_MINUTE", LocaleService.createLocale(l))).append("</option>\n");
			max = 59;
		}
		else if (type == Calendar.SECOND)
		{
			buffer.append("<option value='-1'>").append (m_resourceBundle.getString ("MSG_SECOND", LocaleService.createLocale(l))).append("</option>\n");
			max = 59;
		}
		
		for (int i = 0; i <= max; ++i)
		{
			// Add the option tag and the value.
			buffer.append("<option value='");
			buffer.append(i);
			buffer.append("'");
			// Only the option equal to value is marked selected; a value outside 0..max marks
			// none.
			if (i == value)
			{
				buffer.append(" selected=\"selected\"");
			}
			buffer.append(">");

			// Add the value.
			buffer.append(i);

			// Add the close option tag.
			buffer.append("</option>\n");
		}

		buffer.append("</select>\n");
		return buffer.toString();
	}

    public static String renderCalendar(String id, String anchorID, String contextPath, String locale, boolean showTime)
    {
        StringBuffer result = new StringBuffer(256);
        final Locale nlsStringsLocale = LocaleService.createLocale(locale);
        StringBuffer dummy = new StringBuffer();
    	renderJavaScriptString(dummy, DateUtility.getDateFormat(DateFormat.SHORT, nlsStringsLocale));
    	dummy.delete(0, dummy.length());
        renderJavaScriptString(dummy, DateUtility.getDateFormat(DateFormat.MEDIUM, nlsStringsLocale));
        dummy.delete(0, dummy.length());
        renderJavaScriptString(dummy, DateUtility.getDateFormat(DateFormat.LONG, nlsStringsLocale));
		
        // The trigger markup is a span with id "<id>_calendar" around an image named
        // "<anchorID>_anchor". contextPath is prepended directly, so "/app/" gives
        // "/app/scripts/images/dropdown.gif".
        result.append("<span id=\"" + id + "_calendar\" class=\"image-middle-span\">");
        result.append("<img name=\"" + anchorID + "_anchor\" class=\"input-widget-nosize\"");
        result.append(" src='" + contextPath + "scripts/images/dropdown.gif'");
        result.append(" alt='Calendar'");
        result.append(">");
        result.append("</span>");

        return result.toString();
    }
    
    protected static String getString(Locale locale, String key) {
        // On a miss the text is loaded from the bundle and stored, so later calls for the same
        // locale and key skip the bundle lookup.
        Map map = (Map) m_stringCache.get(locale);
        if (map == null) {
            // Not very many strings
            map = new HashMap(17);
            m_stringCache.put(locale, map);
        }
        String result = (String) map.get(key);
        if (result == null) {
            result = m_resourceBundle.getString(key, locale);
            map.put(key, result);
        }
        return result;
    }
    
    protected static void renderJavaScriptString(StringBuffer buffer, String string)
    {
        // Fast path: text without quote characters is appended unchanged.
        if ((string.indexOf("'") == -1) && (string.indexOf("\"") == -1))
        {
            buffer.append(string);
        }
        else
        {
            int length = string.length();
            char prevChar = '\0';
            for (int i = 0; i < length; i++)
            {
                char c = string.charAt(i);
                // A quote already preceded by a backslash is left alone, so it's becomes it\'s
                // while it\'s stays as is.
                if ((prevChar != '\\') && ((c == '\'') || (c == '\"')))
                {
                    buffer.append('\\');
                }
                buffer.append(c);
                prevChar = c;
            }
        }
    }
    
     /**
      * Joins the elements with a bare comma, so {"a", "b"} gives "a,b"; an empty array returns
      * null instead of an empty string.
      */
     static String toStringFromStringArray (String[] arr)
    {
    	StringBuffer sb = null; 
    	for(int i = 0; i < arr.length; i++)
    	{
    		if (null == sb)
    		{
    			sb = new StringBuffer(arr[i]);
    		}
    		else
    		{
    			sb.append(",").append(arr[i]);
    		}
    	}
    	if(null == sb)
    		return null;
    	return sb.toString();
    }
}
