/*
 * An event location with a title and address, using the square media suffix.
 */
package org.quaralix.financial40.models;

public class Fin40Location extends MediaModel {
    public String title;
    public String address;

    @Override
    public String mediaSuffix() {
        return MediaModel.MEDIA_SQUARE;
    }
}
