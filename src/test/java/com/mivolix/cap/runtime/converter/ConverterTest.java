/*
 * Checks the value converters and the runtime's shared Gson. Simple values are parsed from strings
 * and printed back, while other types go through JSON limited to exposed fields. Parameter
 * collections survive a round trip unchanged, and dates, timestamps and paged collections use
 * fixed text forms.
 */
package com.mivolix.cap.runtime.converter;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.mivolix.cap.runtime.invoker.InvokeUtil;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;

import org.dreamwork.util.IDataCollection;
import org.junit.Test;

public class ConverterTest {
    /**
     * hidden is not exposed, so it keeps the 5 its initializer sets even when the JSON says 9;
     * that also shows Point is built through its constructor.
     */
    public static class Point {
        @Expose
        int x;
        @Expose
        int y;
        int hidden = 5;
    }

    @Test
    public void defaultConverterTakesSimpleValuesAndFallsBackToJson () {
        DefaultTypeConverter converter = new DefaultTypeConverter ();
        assertEquals (Integer.valueOf (12), converter.cast (int.class, "12"));
        assertEquals (Boolean.TRUE, converter.cast (Boolean.class, "true"));
        // The one-argument cast goes the other way, from value to text, so 12 becomes "12".
        assertEquals ("12", converter.cast (12));

        Point p = converter.cast (Point.class, "{\"x\":1,\"y\":2,\"hidden\":9}");
        assertEquals (2, p.y);
        assertEquals (5, p.hidden);
        // The unexposed field is also left out when writing.
        assertEquals ("{\"x\":1,\"y\":2}", converter.cast (p));
    }

    @Test
    public void parameterCollectionRoundTrips () {
        ParameterCollectionConverter converter = new ParameterCollectionConverter ();
        String json = "[{\"name\":\"id\",\"value\":\"7\"},{\"name\":\"code\",\"value\":\"x\"}]";
        // Each element carries a name and a value, and the two array items give two parameters.
        Collection<?> parameters = converter.cast (Collection.class, json);
        assertEquals (2, parameters.size ());
        // The round trip reproduces the text exactly, so both field order and element order are
        // kept.
        assertEquals (json, converter.cast (parameters));
    }

    @Test
    public void datesAndPagedCollectionsThroughTheRuntimeGson () {
        Gson gson = InvokeUtil.getGson ();
        // GregorianCalendar counts months from 0, so 11 is December, and the unset milliseconds
        // are 0.
        Date date = new GregorianCalendar (2026, 11, 17, 8, 30, 5).getTime ();
        // Date and java.sql.Date print only the day, while Timestamp adds the time to the second.
        assertEquals ("\"2026-12-17\"", gson.toJson (date));
        assertEquals ("\"2026-12-17\"", gson.toJson (new java.sql.Date (date.getTime ())));
        assertEquals ("\"2026-12-17 08:30:05\"", gson.toJson (new Timestamp (date.getTime ())));
        // Reading the timestamp back matches exactly because the source value had no milliseconds.
        assertEquals (date, gson.fromJson ("\"2026-12-17 08:30:05\"", Timestamp.class));
        // A string holding only a day reads as midnight of that day in the default time zone.
        assertEquals (new GregorianCalendar (2026, 11, 17).getTime (), gson.fromJson ("\"2026-12-17\"", Date.class));

        // The TypeToken carries the element type, so the data items are read as Point.
        IDataCollection<?> page = gson.fromJson ("{\"pageNo\":2,\"pageSize\":10,\"totalRows\":25,\"data\":[{\"x\":3,\"y\":4}]}",
                new TypeToken<IDataCollection<Point>> () {}.getType ());
        assertEquals ("{\"pageNo\":2,\"pageSize\":10,\"totalRows\":25,\"data\":[{\"x\":3,\"y\":4}]}", gson.toJson (page));
        // Serializing through the raw interface type gives the same JSON as the runtime type does.
        assertEquals (gson.toJson (page), gson.toJson (page, IDataCollection.class));
    }
}
