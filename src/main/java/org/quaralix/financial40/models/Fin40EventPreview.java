/*
 * Event summary with start and end times in epoch seconds. It sorts by start time, and each time
 * becomes a cached Date on first access.
 */
package org.quaralix.financial40.models;

import java.util.Date;

public class Fin40EventPreview extends Fin40ContentStub {
    public Long startDate;
    public Long endDate;
    public Fin40Location location;
    protected Date start = null;
    protected Date end = null;

    public Fin40EventPreview() {
        contentType = ContentType.EVENT;
    }

    @Override
    public String getSortValue() {
        // Sorts by the decimal string of startDate; a missing start becomes the empty string.
        return (null == startDate) ? "" : ("" + startDate);
    }

    public Date start() {
        if (null == start) {
            // setTime multiplies seconds by 1000. The Date is cached, so later changes to
            // startDate are not reflected.
            this.start = setTime(this.startDate);
        }
        return this.start;
    }

    public Date end() {
        if (null == end) {
            this.end = setTime(this.endDate);
        }
        return this.end;
    }
}
