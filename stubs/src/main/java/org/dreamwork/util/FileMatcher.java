// Stand-in for the dreamwork library's FileMatcher (no registry serves that library): the files of
// one folder that pass a filter and comma-separated wildcard include and exclude patterns.
package org.dreamwork.util;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class FileMatcher<T> {
    private final File folder;
    private final Class<T> type;
    private List<Pattern> includes = new ArrayList<Pattern> ();
    private List<Pattern> excludes = new ArrayList<Pattern> ();
    private FileFilter filter;

    /**
     * type is File, String (the path) or java.net.URL.
     */
    public FileMatcher (File folder, Class<T> type) {
        this.folder = folder;
        this.type = type;
    }

    public void setIncludes (String patterns) {
        includes = compile (patterns);
    }

    public void setExcludes (String patterns) {
        excludes = compile (patterns);
    }

    public void setFilter (FileFilter filter) {
        this.filter = filter;
    }

    public Collection<T> getMatcheFiles () throws MalformedURLException {
        List<T> result = new ArrayList<T> ();
        File[] files = folder.isDirectory () ? folder.listFiles () : new File[] {folder};
        for (File file : files) {
            String name = file.getName ();
            if ((filter != null && !filter.accept (file))
                    || (!includes.isEmpty () && !matches (includes, name))
                    || matches (excludes, name)) {
                continue;
            }
            Object value = type == java.net.URL.class ? file.toURI ().toURL ()
                    : type == String.class ? file.getPath () : file;
            result.add (type.cast (value));
        }
        return result;
    }

    private static boolean matches (List<Pattern> patterns, String name) {
        for (Pattern p : patterns) {
            if (p.matcher (name).matches ()) return true;
        }
        return false;
    }

    private static List<Pattern> compile (String patterns) {
        List<Pattern> list = new ArrayList<Pattern> ();
        if (StringUtil.isEmpty (patterns)) return list;
        for (String part : patterns.split (",")) {
            String p = part.trim ();
            if (p.length () == 0) continue;
            StringBuilder regex = new StringBuilder ();
            for (char c : p.toCharArray ()) {
                if (c == '*') regex.append (".*");
                else if (c == '?') regex.append ('.');
                else regex.append (Pattern.quote (String.valueOf (c)));
            }
            list.add (Pattern.compile (regex.toString ()));
        }
        return list;
    }
}
