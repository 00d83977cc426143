/*
 * Base for models that carry one media item. The mediaUrl overloads fill in the base and suffix
 * from the overridable mediaBase and mediaSuffix, so a subclass changes its URLs by overriding
 * those two methods. The constants name the known size suffixes.
 */
package org.quaralix.financial40.models;

import org.quaralix.financial40.managers.DataSourceFactory;

public class MediaModel extends PersistModel {
    public static final String MEDIA_SMALL = "m_small";
    public static final String MEDIA_TALL = "m_tall";
    public static final String MEDIA_LARGE = "m_large";
    public static final String MEDIA_SQUARE = "m_square";
    public static final String MEDIA_TITLE = "m_title";
    public static final String MEDIA_FLEX = "m_segment";

    /**
     * A shared static base for media URLs, read by mediaBase unless a subclass overrides it; it
     * applies to every instance.
     */
    public static String url_base;

    public Fin40Media media;

    protected Fin40Media getMedia() {
        return media;
    }

    @Override
    public void beforePersist(DataSourceFactory factory) {
        super.beforePersist(factory);
    }

    @Override
    public void afterPersist(DataSourceFactory factory) {
        super.afterPersist(factory);
    }

    public String mediaBase() {
        return url_base;
    }

    public String mediaUrl(String urlBase, String urlSuffix) {
        // Returns null when there is no media, or when the media lacks a filename or format.
        return (null == getMedia()) ? null : getMedia().url(urlBase, urlSuffix);
    }

    public String mediaUrl(String urlSuffix) {
        return mediaUrl(mediaBase(), urlSuffix);
    }

    public String mediaUrl() {
        // Uses the subclass's suffix, so with the default here the URL is url_base, the filename,
        // _m_title, a dot and the format.
        return mediaUrl(mediaSuffix());
    }

    public String mediaSuffix() {
        return "m_title";
    }
}
