// Stand-in for the dreamwork library's IDataCollection (no registry serves that library): one page
// of a larger result.
package org.dreamwork.util;

public interface IDataCollection<T> {
}
