/*
 * A full story with an author, segments, related stories and comments. Before storage, the author
 * is replaced by an id-only reference and stored on its own, each segment runs its own pre-storage
 * hook, and related stories are cut down to plain stubs. After loading, the author is looked up
 * again by id and each segment runs its post-load hook. Comment queries use the per-user like data
 * inherited from the preview.
 */
package org.quaralix.financial40.models;

import java.util.ArrayList;
import java.util.List;

import org.quaralix.financial40.managers.DataSourceFactory;

public class Fin40Story extends Fin40StoryPreview {
    public Fin40Author author;
    public List<Fin40Segment> segments;
    public String citation;
    public List<Fin40ContentStub> relatedStories;
    public String user_name;
    public List<Fin40StoryComment> comments;

    public class Fin40StoryComment {
        public int id;
        public int reply_to;
        public String name;
        public String stamp;
        public String comment;
        public int ttl_likes;
        public Boolean is_reported;
        public Boolean can_report;
    }

    public Fin40StoryComment getComment(int id) {
        // A linear scan returning the first comment with this id, or null if none matches;
        // comments must be non-null.
        for (int i = 0; i < comments.size(); i++) {
            Fin40StoryComment n = comments.get(i);
            if (n.id == id) {
                return n;
            }
        }
        return null;
    }

    public Boolean doesUserLikeThisComment(int id) {
        // True only when the user's list of liked comment ids contains this id. The int is boxed
        // to Integer, so contains compares by value.
        if ((user_info != null) && (user_info.comments != null) && (user_info.comments.size() > 0) && (user_info.comments.contains(id))) {
            return true;
        }
        return false;
    }

    @Override
    public String getSearchText() {
        return super.getSearchText();
    }

    @Override
    public void beforeStash() {
        super.beforeStash();

        // Related stories become new plain stubs holding only id, title and media. Subclass fields
        // are dropped, null entries are skipped, and contentType on each copy stays null.
        if (null != this.relatedStories) {
            List<Fin40ContentStub> stubs = new ArrayList<>();
            for (Fin40ContentStub story : relatedStories) {
                if (null == story) {
                    continue;
                }

                Fin40ContentStub stub = new Fin40ContentStub();
                stub.id = story.id;
                stub.title = story.title;
                stub.media = story.media;

                stubs.add(stub);
            }

            this.relatedStories = stubs;
        }
    }

    @Override
    public void beforePersist(DataSourceFactory factory) {
        // super.beforePersist ends in beforeStash, so related stories are already trimmed before
        // the author reference is made.
        super.beforePersist(factory);
        this.author = createReference(this.author, factory);
        if ((null != this.segments) && !this.segments.isEmpty()) {
            for (Fin40Segment segment : this.segments) {
                // Segments stay inline; only their hooks run, and no references are made for them.
                segment.beforePersist(factory);
            }
        }
    }

    @Override
    public void afterPersist(DataSourceFactory factory) {
        super.afterPersist(factory);
        // The id-only author is swapped for the object that the author data source returns for
        // that id.
        this.author = resolveReference(this.author, factory);
        if ((null != this.segments) && !this.segments.isEmpty()) {
            for (Fin40Segment segment : this.segments) {
                segment.afterPersist(factory);
            }
        }
    }

    @Override
    public boolean shouldPersist() {
        // Only stories with at least one segment are stored, overriding the preview's always-true
        // rule.
        return (null != this.segments) && !this.segments.isEmpty();
    }

    @Override
    public String mediaSuffix() {
        return "m_title";
    }
}
