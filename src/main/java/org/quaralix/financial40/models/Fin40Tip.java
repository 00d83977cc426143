/*
 * A tip is a story tagged TIP whose empty sort value gives every tip the same rank.
 */
package org.quaralix.financial40.models;

public class Fin40Tip extends Fin40Story {
    public Fin40Tip() {
        this.contentType = ContentType.TIP;
    }

    @Override
    public String getSortValue() {
        return "";
    }
}
