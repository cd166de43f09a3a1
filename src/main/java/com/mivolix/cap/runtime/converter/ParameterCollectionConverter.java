/*
 * JSON converter fixed to Collection<Parameter>: both directions use the same type token, so cast
 * ignores its type argument, and it uses a plain Gson without the shared date adapters.
 */
package com.mivolix.cap.runtime.converter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;

import org.dreamwork.persistence.Parameter;

public class ParameterCollectionConverter implements ITypeConverter {
    private Gson gson;
    private TypeToken<Collection<Parameter>> token;

    public ParameterCollectionConverter () {
        gson = new Gson ();
        token = new TypeToken<Collection<Parameter>> () {};
    }

    @Override
    public <T> T cast (Class<T> type, String data) throws ClassCastException {
        return gson.fromJson (data, token.getType ());
    }

    @Override
    public String cast (Object data) throws ClassCastException {
        return gson.toJson (data, token.getType ());
    }
}
