/*
 * Provides three Gson adapters that turn java.util.Date, java.sql.Date and java.sql.Timestamp into
 * formatted strings and back. The two date kinds keep year, month and day only, while the
 * timestamp adds hours, minutes and seconds. A parse failure is logged through the shared logger
 * and yields null instead of an exception. Each call builds its own SimpleDateFormat, so no
 * formatter is shared between threads, and the default time zone applies in both directions.
 */
package com.mivolix.cap.runtime.translator;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * #! type: ignore<br/>
 */
public class DateTranslator {
    /**
     * Shared by all three nested adapters for warnings about unparseable text.
     */
    private static final Logger logger = Logger.getLogger (DateTranslator.class);

    /**
     * Writing drops the time of day, so a value at 14:30 reads back as midnight of the same day.
     */
    public static class UtilDateTranslator implements JsonSerializer<java.util.Date>, JsonDeserializer<java.util.Date> {
        public java.util.Date deserialize (JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            String str = element.getAsString ();
            try {
                // DateFormat.parse matches from the start of the text and may leave the rest
                // unused, so text after a valid date is ignored.
                SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
                return sdf.parse (str);
            } catch (ParseException ex) {
                logger.warn (ex.getMessage (), ex);
            }
            return null;
        }

        public JsonElement serialize (java.util.Date date, Type type, JsonSerializationContext context) {
            return new JsonPrimitive (new SimpleDateFormat ("yyyy-MM-dd").format (date));
        }
    }

    public static class SqlDateTranslator implements JsonSerializer<java.sql.Date>, JsonDeserializer<java.sql.Date> {
        public java.sql.Date deserialize (JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            String str = element.getAsString ();
            try {
                SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
                Date date = sdf.parse (str);
                // The conversion goes through epoch milliseconds, so the result holds local
                // midnight of the parsed day.
                return new java.sql.Date (date.getTime ());
            } catch (ParseException ex) {
                logger.warn (ex.getMessage (), ex);
            }
            return null;
        }

        public JsonElement serialize (java.sql.Date date, Type type, JsonSerializationContext context) {
            return new JsonPrimitive (new SimpleDateFormat ("yyyy-MM-dd").format (date));
        }
    }

    public static class TimestampTranslator implements JsonSerializer<java.sql.Timestamp>, JsonDeserializer<java.sql.Timestamp> {
        public Timestamp deserialize (JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            String str = element.getAsString ();
            try {
                SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
                Date date = sdf.parse (str);
                // The pattern has no fraction field, so the result always carries whole seconds
                // with zero nanos.
                return new Timestamp (date.getTime ());
            } catch (ParseException ex) {
                logger.warn (ex.getMessage (), ex);
            }

            return null;
        }

        public JsonElement serialize (Timestamp timestamp, Type type, JsonSerializationContext context) {
            // Milliseconds and nanos are dropped on write, so a value does not survive a round
            // trip exactly.
            return new JsonPrimitive (new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss").format (timestamp));
        }
    }
}
