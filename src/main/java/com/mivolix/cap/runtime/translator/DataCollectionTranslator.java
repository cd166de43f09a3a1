/*
 * Converts paged data collections to and from JSON through Gson. Reading builds a
 * ListDataCollection from the optional pageNo, pageSize and totalRows fields and a data array.
 * Each array item is handed back to Gson with the element type taken from the requested generic
 * type. Writing delegates to Gson using the object's runtime class.
 */
package com.mivolix.cap.runtime.translator;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.dreamwork.util.IDataCollection;
import org.dreamwork.util.ListDataCollection;

/**
 * 把 IDataCollection 序列化和反序列化为 JSON 的转换器
 */
public class DataCollectionTranslator implements JsonSerializer<IDataCollection<?>>, JsonDeserializer<IDataCollection<?>> {
    @SuppressWarnings ("unchecked")
    public IDataCollection<?> deserialize (JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
        // An absent element, or one whose JSON text is empty, yields null without creating a
        // collection.
        if (element == null || element.toString ().length () == 0) return null;
        ListDataCollection dc = new ListDataCollection ();
        JsonObject obj = element.getAsJsonObject ();
        // Each paging field is optional. A missing one leaves the collection's own default, and a
        // non-numeric value makes getAsInt throw.
        JsonElement e = obj.get ("pageNo");
        if (e != null) dc.setPageNo (e.getAsInt ());
        e = obj.get ("pageSize");
        if (e != null) dc.setPageSize (e.getAsInt ());
        e = obj.get ("totalRows");
        if (e != null) dc.setTotalRows (e.getAsInt ());
        e = obj.get ("data");
        if (e != null) {
            JsonArray ar = e.getAsJsonArray ();
            // the element type is taken from a ParameterizedType; for any other type Object is used
            Type eleType = Object.class;
            if (type instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) type;
                // For IDataCollection<Foo> the first type argument Foo is used, so each item
                // becomes a Foo. A raw type leaves items in Gson's default Object mapping of maps,
                // lists, strings and numbers.
                eleType = pt.getActualTypeArguments () [0];
            }
            List<Object> data = new ArrayList<Object> ();
            for (int i = 0, len = ar.size (); i < len; i ++) {
                JsonElement item = ar.get (i);
                // Going through the context applies any adapter registered for the element type,
                // such as the date adapters, to every item.
                Object o = context.deserialize (item, eleType);
                data.add (o);
            }
            dc.setData (data);
        }

        return dc;
    }

    public JsonElement serialize (IDataCollection<?> collection, Type type, JsonSerializationContext context) {
        // by its own class, which has no adapter here, so this one is not called again
        return context.serialize (collection, collection.getClass ());
    }
}
