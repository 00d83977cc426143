/*
 * Adds publish and expire times, in epoch seconds, to a content stub. Sorting puts newer items
 * first, and the publish Date is built the first time it is asked for.
 */
package org.quaralix.financial40.models;

import java.util.Date;

public class Fin40ContentPreview extends Fin40ContentStub {
    public Long publishDate;
    public Long expireDate;
    protected Date published;

    @Override
    public String getSortValue() {
        String sortValue;
        // A missing publish date sorts as the empty string.
        if (null == publishDate) {
            sortValue = "";
        } else {
            // negate to sort descending
            sortValue = "" + (-1 * publishDate);
        }
        return sortValue;
    }

    public Date publishDate() {
        if (null == published) {
            // Seconds times 1000 gives milliseconds, so 1500 becomes 1500000. The Date is cached,
            // so a later change to publishDate is not seen here.
            published = new Date(1000L * publishDate);
        }
        return published;
    }

    @Override
    public String mediaSuffix() {
        return "m_small";
    }
}
