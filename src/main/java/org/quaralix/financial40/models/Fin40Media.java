/*
 * Describes one media file and builds its URL from a base, the filename, an optional size suffix
 * and the format. Only files with both a filename and a format are stored.
 */
package org.quaralix.financial40.models;

public class Fin40Media extends PersistModel {
    public String filename;
    public String format;
    public String citation;

    @Override
    public String getSearchText() {
        return citation;
    }

    public String url(String base, String suffix) {
        String url = null;
        if ((null != filename) && (null != format)) {
            suffix = (null == suffix) ? "" : ("_" + suffix);
            // With base img/, filename a, suffix m_small and format jpg, this gives
            // img/a_m_small.jpg; a null suffix gives img/a.jpg.
            url = base + filename + suffix + '.' + format;
        }
        return url;
    }

    @Override
    public boolean shouldPersist() {
        return (null != filename) && (null != format);
    }
}
