/*
 * Converts timestamp column values, held as TimestampValue, between input text and milliseconds.
 * parse chooses a format from the text itself: a dash after the first character means a dashed
 * date-time, a slash means a month/day/year date with 24-hour or AM/PM time, and anything else is
 * read as a number. The slash formats are shared static SimpleDateFormat objects, so each parse
 * locks the formatter it uses. The Object-typed overrides cast and delegate: formatValue and
 * toDatabase return the milliseconds as text, the TypedColumn toText and toObject return them as a
 * number, and the all-Object toText goes to toSql.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueAccess;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.DateTimeParser;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TimestampType
   extends BaseType
{
   public static final TimestampType INSTANCE = new TimestampType();

   // eastern time zone and the accepted timestamp input formats
   public static final TimeZone estZone = TimeZone.getTimeZone("EST");
   /**
    * Computed during static initialization from estZone, which works only because estZone is
    * declared above it; a raw offset leaves out any daylight saving shift.
    */
   public static final int estRawOffset = TimestampType.estZone.getRawOffset();
   /**
    * No time zone is set on this formatter, so it uses the JVM's default zone.
    */
   public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
   public static final SimpleDateFormat slashDateFormat = new SimpleDateFormat("M/d/yyyy HH:mm:ss");
   public static final SimpleDateFormat slashDateAmPmFormat = new SimpleDateFormat("M/d/yyyy h:mm:ss a");

   static {
      // The slash formats read times as New York local time, which follows daylight saving, so the
      // same clock time in summer and in winter maps to different UTC offsets.
      slashDateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
      slashDateAmPmFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
   }


   protected TimestampType()
   {
      super();
   }


   public String toSql(TimestampValue value, TypedColumn col, RequestContext ctx)
      throws PhoenixException
   {
      return ValueFormatter.formatTimestamp(value);
   }

   /**
    * Returns the milliseconds boxed as an Object, while toLongString renders the same number as
    * decimal text.
    */
   public Object toLong(TimestampValue value, TypedColumn col, RequestContext ctx)
      throws PhoenixException
   {
      return ValueAccess.toMillis(value);
   }

   public Object toLongString(TimestampValue value, TypedColumn col, RequestContext ctx)
      throws PhoenixException
   {
      return Long.toString(ValueAccess.toMillis(value));
   }

   public TimestampValue parse(Object input, TypedColumn typeSpec, RequestContext ctx)
         throws PhoenixException
   {
      // Null input returns null before any format is chosen.
      if (input == null) return null;
      long result = 0;
      String rawValue = (String) input;

      try {
         // yyyy-MM-dd HH:mm:ss.SSS
         if (rawValue.indexOf('-') > 0)
         {
            result = DateTimeParser.parseMillis(rawValue);
         }
         // M/d/yyyy with 24-hour or AM/PM time
         else if (rawValue.indexOf('/') > 0 )
         {
            // ends with AM or PM
            if (rawValue.endsWith("M"))
            {
               // Chosen because the text ends in M, as in AM or PM. SimpleDateFormat keeps parse
               // state inside the object, so the shared static formatter is locked to keep
               // concurrent calls apart.
               synchronized (slashDateAmPmFormat) {
                  result = slashDateAmPmFormat.parse(rawValue).getTime();
               }
            }
            else
            {
               // The 24-hour format is locked for the same reason.
               synchronized (slashDateFormat) {
                  result = slashDateFormat.parse(rawValue).getTime();
               }
            }

         } 
         // numeric epoch value
         else
         {
            // Reached by text with no dash after its first character and no slash, including a
            // negative number such as "-1000", whose only dash is at index 0.
            result = DateTimeParser.parseEpoch(rawValue, 1000);
         }
      } catch (ParseException pe) {
         // Both kinds of failure always throw, whatever the column's ignore-errors and unsigned
         // flags.
         throw PhoenixError.fieldSyntaxError(ctx, typeSpec, pe, rawValue);
      } catch (NumberFormatException nfe) {
         throw PhoenixError.fieldSyntaxError(ctx, typeSpec, nfe, rawValue);
      }

      return ValueFactory.toTimestamp(result);
   }

   
   @Override
   public Object formatValue(Object input, TypedColumn col, RequestContext ctx)
      throws PhoenixException
   {
      return toLongString((TimestampValue) input, col, ctx);
   }

   
   @Override
   public Object toText(Object input, TypedColumn col, RequestContext ctx)
      throws PhoenixException
   {
      return toLong((TimestampValue) input, col, ctx);
   }

   @Override
   public String toText(Object input, Object col, Object ctx)
      throws PhoenixException
   {
      return toSql((TimestampValue) input, (TypedColumn) col, (RequestContext) ctx);
   }

   @Override
   public Object toDatabase(Object input, Object col, Object ctx)
      throws PhoenixException
   {
      return toLongString((TimestampValue) input, (TypedColumn) col, (RequestContext) ctx);
   }

   @Override
   public Object toObject(Object input, Object col, Object ctx)
      throws PhoenixException
   {
      return toLong((TimestampValue) input, (TypedColumn) col, (RequestContext) ctx);
   }

   @Override
   public Object parse(Object input, Object col, Object ctx)
      throws PhoenixException
   {
      return parse(input, (TypedColumn) col, (RequestContext) ctx);
   }
}
