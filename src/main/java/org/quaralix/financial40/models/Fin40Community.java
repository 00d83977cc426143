/*
 * Community content whose media URLs use its own static base rather than the shared url_base, with
 * the plain m suffix.
 */
package org.quaralix.financial40.models;

public class Fin40Community extends MediaModel {
    public static String mediaBase;

    public String title;
    public String shortTitle;
    public String body;

    public String getSortValue() {
        return title;
    }

    public String mediaSuffix() {
        return "m";
    }

    public String mediaBase() {
        return mediaBase;
    }
}
