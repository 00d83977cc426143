/*
 * Base for all content items. It tags each item with a ContentType whose URL segment maps both
 * ways: type to URL, and URL back to type. Relative links are built from that segment and the id.
 * Media URLs fall back to a bundled tile image for several types when no media is set. Community
 * items draw their media base and suffix from Fin40Community. Stubs themselves are never stored
 * through createReference.
 */
package org.quaralix.financial40.models;

import java.util.HashMap;
import java.util.Map;

public class Fin40ContentStub extends MediaModel {
    /**
     * Each constant has a URL segment, either given explicitly or taken from its lowercased name,
     * so TIP becomes tip and ABOUT_US becomes about_us.
     */
    public enum ContentType {
        STORY,
        CONTEST("win"),
        QUIZ("play"),
        EVENT,
        COMMUNITY("community_story"),
        TIP,
        BUDGET_TRACKER,
        QUIZ_LIST("play"),
        CALCULATOR("calculators"),
        CALCULATOR_LIST("calculators"),
        EVENT_LIST("events"),
        ASK_EXPERT("ask"),
        ABOUT_US,
        GLOSSARY,
        STORY_LIST("learn"),
        AUTHOR("authors"),
        NOTIFICATION,
        NOTIFICATION_SETTINGS,
        ;

        private String url;
        /**
         * This map is created lazily in setUrl because the constants' constructors run before any
         * static initializer. Giving this field an initializer would reset the map after the
         * constants had filled it.
         */
        private static Map<String, ContentType> urlTypes;

        private void setUrl(String url) {
            this.url = url;
            if (null == urlTypes) {
                urlTypes = new HashMap<>();
            }
            // Shared segments overwrite each other in declaration order: play ends up mapped to
            // QUIZ_LIST and calculators to CALCULATOR_LIST. getByUrl corrects these two cases.
            urlTypes.put(url, this);
        }

        public String getUrl() {
            return url;
        }

        /**
         * Only the first path part picks the type, and an unknown first part returns null.
         */
        public static ContentType getByUrl(String url) {
            String[] parts = url.split("/");
            String base = parts[0];
            ContentType type = urlTypes.get(base);
            if ("play".equals(base)) {
                // A non-empty second part means a single item. For example, play/12 splits into
                // play and 12 and gives QUIZ. Plain play, or play/ (split drops the trailing empty
                // part), gives QUIZ_LIST.
                type = (1 < parts.length) && (0 < parts[1].length()) ? QUIZ : QUIZ_LIST;
            } else if ("calculators".equals(base)) {
                type = (1 < parts.length) && (0 < parts[1].length()) ? CALCULATOR : CALCULATOR_LIST;
            }
            return type;
        }

        ContentType(String url) {
            setUrl(url);
        }

        ContentType() {
            setUrl(name().toLowerCase());
        }
    }

    public ContentType contentType;
    public String subtitle;
    public String title;

    public boolean isNew = false;

    public String getRelativeUrl() {
        String base = contentType.getUrl();
        // A positive id adds the item path, so an AUTHOR with id 7 gives authors/7/. An id of zero
        // or less gives just authors.
        return (0 < this.id) ? base + "/" + this.id + "/" : base;
    }

    @Override
    public String mediaBase() {
        // COMMUNITY stubs use the community media base so they share its image location.
        return (ContentType.COMMUNITY == contentType) ? Fin40Community.mediaBase : super.mediaBase();
    }

    @Override
    public String mediaSuffix() {
        return (ContentType.COMMUNITY == contentType) ? "m" : "m_small";
    }

    @Override
    public String mediaUrl(String urlBase, String urlSuffix) {
        String url = super.mediaUrl(urlBase, urlSuffix);
        // The fallback applies only when the stub has no media or its media lacks a filename or
        // format.
        if (null == url) {
            String name = null;
            // Types not listed here, such as STORY or TIP, keep a null URL.
            switch (contentType) {
                case ABOUT_US:
                case ASK_EXPERT:
                case CALCULATOR_LIST:
                case EVENT_LIST:
                case GLOSSARY:
                case QUIZ:
                case BUDGET_TRACKER:
                case NOTIFICATION:
                    // These use their own segment; for example, ASK_EXPERT gives tile_ask.png and
                    // QUIZ gives tile_play.png.
                    name = contentType.getUrl();
                    break;

                case CALCULATOR:
                    name = "calculators";
                    break;

                case QUIZ_LIST:
                case CONTEST:
                    name = "quiz";
                    break;

                case EVENT:
                    name = "events";
                    break;

                case COMMUNITY:
                    name = "about_us";
                    break;
            }
            if (null != name) {
                // fall back to a bundled tile image for the content type
                url = "file:///android_asset/images/tile_" + name + ".png";
            }
        }
        return url;
    }

    @Override
    public void beforeStash() {

    }

    @Override
    public boolean shouldPersist() {
        // Stubs are never written as separate records; createReference still returns their id-only
        // copy.
        return false;
    }
}
