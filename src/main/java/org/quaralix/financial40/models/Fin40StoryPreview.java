/*
 * A story summary with like, comment and share counts, a category and the current user's like
 * data. The three query methods turn nullable Boolean flags into plain yes or no answers.
 */
package org.quaralix.financial40.models;

import java.util.List;

public class Fin40StoryPreview extends Fin40ContentPreview {
    public int ttl_likes;
    public int ttl_comments;
    public int ttl_shares;
    private String search_block;
    public Fin40Category category;
    public Fin40StoryUserLikes user_info;

    /**
     * Per-user state for a story. comments holds the ids of comments the user liked, as read by
     * Fin40Story.doesUserLikeThisComment.
     */
    public class Fin40StoryUserLikes {
        public String user_name;
        public List<Integer> comments;
        public Boolean liked;
        public Boolean shared;
        public Boolean commented;
    }

    public String getSearch_block() {
        return search_block;
    }

    public Fin40StoryPreview() {
        contentType = ContentType.STORY;
    }

    public Boolean doesUserLikeThisStory() {
        // A missing user_info or a null flag counts as false, so the Boolean is never unboxed
        // while null.
        if ((user_info != null) && (user_info.liked != null) && (user_info.liked)) {
            return true;
        }
        return false;
    }

    public Boolean didUserShareThisStory() {
        if ((user_info != null) && (user_info.shared != null) && (user_info.shared)) {
            return true;
        }
        return false;
    }

    public Boolean didUserCommentOnThisStory() {
        if ((user_info != null) && (user_info.commented != null) && (user_info.commented)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldPersist() {
        // Every preview is stored, unlike the base stub, which never is.
        return true;
    }
}
