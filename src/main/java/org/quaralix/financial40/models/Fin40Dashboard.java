/*
 * Dashboard data with a lead story, a notification count and content stubs. Every instance starts
 * with id 1.
 */
package org.quaralix.financial40.models;

import java.util.List;

public class Fin40Dashboard extends PersistModel {
    public Story story;
    public int notificationCount;
    public List<Fin40ContentStub> contentStubs;

    public Fin40Dashboard() {
        this.id = 1L;
    }

    public String storyMediaUrl() {
        // Returns null when there is no story; otherwise the story's URL uses the m_large suffix.
        return (null == story) ? null : story.mediaUrl();
    }

    public static class Story extends Fin40ContentStub {
        @Override
        public String mediaSuffix() {
            return "m_large";
        }
    }
}
