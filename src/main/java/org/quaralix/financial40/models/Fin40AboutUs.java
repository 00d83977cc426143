/*
 * Holds the about-us page title and two text fields, and asks for media with the m_large suffix.
 */
package org.quaralix.financial40.models;

public class Fin40AboutUs extends MediaModel {
    public String pageTitle;
    public String aboutCU;
    public String aboutApp;

    @Override
    public String mediaSuffix() {
        return "m_large";
    }
}
