/*
 * One story segment with a title, heading, body and video, using the m_segment media suffix.
 */
package org.quaralix.financial40.models;

public class Fin40Segment extends MediaModel {
    public String title;
    public String heading;
    public String body;
    public String video;

    @Override
    public String mediaSuffix() {
        return "m_segment";
    }
}
