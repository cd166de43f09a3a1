// Stand-in for the dreamwork library's persistence Parameter (no registry serves that library): a
// named value, carried as JSON by ParameterCollectionConverter.
package org.dreamwork.persistence;

public class Parameter {
    private String name;
    private Object value;
}
