/*
 * Shows one story as a scrolling page: a title image, byline and date, then each segment's text,
 * image and optional inline video, then a comment section with like, share and comment counters,
 * then related content through the parent class. findData either redraws a restored story or
 * fetches it by the id in the arguments, and drawStory builds every view from the story object
 * while filling commentViewMap so replies nest under their parents. Likes and new comments change
 * the screen and the story object first and then send a request; LikeCallback reverts a rejected
 * like, CommentCallback writes back the server id or removes a failed comment, and ReportCallback
 * marks a comment reported only after the server agrees. The video state (the playing view, its
 * segment id and position) survives instance state and is reset by back stack changes.
 */
package org.quaralix.financial40.fragments;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.models.Fin40Segment;
import org.quaralix.financial40.models.Fin40Story;
import org.quaralix.financial40.utils.DebugModeLogger;
import org.quaralix.financial40.utils.RetrofitApis;
import org.quaralix.financial40.views.widgets.ByLine;
import org.quaralix.financial40.views.widgets.ImageOverlay;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Listens to the back stack to reset video state, and to clicks, of which only the byline's is
 * handled.
 */
public class StoryFragment extends RelatedContentFragment implements FragmentManager.OnBackStackChangedListener, View.OnClickListener {
    public static final String STORY_ID = "story_id";
    public static final String STORY = "story_json";
    public static final String VIDEO_POSITION = "video_position";
    public static final String VIDEO_SEGMENT_ID = "video_segment";
    /**
     * Formats both the story's publish date and the stamp of comments written here, as full month
     * name, day and four-digit year.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy");

    private Fin40Story story;
    private long storyId;
    /**
     * Id of the segment whose video is playing or should resume after a redraw; 0 means none, and
     * drawStory auto-plays the segment whose id matches it.
     */
    private long video_segment = 0;
    /**
     * Position in milliseconds that the next prepared video seeks to; stopVideo resets it to 0
     * when the tracked video stops.
     */
    private int video_pos = 0;
    /**
     * Assigned only in onPrepared, so a video that never prepares is never tracked, stopped
     * through this field or saved.
     */
    private VideoView playingVideo = null;
    private ScrollView storyScroll;
    private ByLine byLine;
    private MediaController mediaController;
    /**
     * The story's like state as this screen sees it; updateLike decides between like and unlike
     * from it and flips it on every run for the story.
     */
    private Boolean storyLikedByUser = false;
    /**
     * When true, the comment area is opened and its field focused, both after the first layout in
     * drawStory and again in afterImageLoaded.
     */
    private Boolean scrollToEnd = false;

    private ViewGroup storyRoot;
    private ViewGroup commentsContainer;
    private EditText commentField;
    private LayoutInflater inflater;
    private ViewGroup makeCommentLayout;
    /**
     * Comment id to inflated view, filled by drawStory and CommentCallback, so a reply can be
     * added into its parent's replies container.
     */
    private Map<Integer,View> commentViewMap = new HashMap<>();

    public StoryFragment scrollToEnd(Boolean val) {
        scrollToEnd = val;
        return this;
    }

    public static void showStory(Fin40Activity activity, long id) {
        showStory(activity, id, false);
    }

    /**
     * Only the id goes into the arguments Bundle; the jump flag is a field set on the new instance
     * before it is shown, and the fragment tag is "Story_" plus the id, for example "Story_42".
     */
    public static void showStory(Fin40Activity activity, long id, Boolean jump) {
        StoryFragment fragment = new StoryFragment().scrollToEnd(jump);
        Bundle args = new Bundle();
        args.putLong(STORY_ID, id);
        fragment.setArguments(args);
        activity.showFragment(fragment, "Story_"+id);
    }

    @Override
    protected Fin40Fragment getBackupFragment() {
        return new LearnFragment();
    }

    @Override
    protected void restoreInstanceState(@Nullable Bundle savedInstanceState) {
        // Keys missing from the bundle read as 0, which seeks a resumed video to the start and
        // matches no segment id unless one is 0.
        story = getObject(savedInstanceState, STORY, Fin40Story.class);
        video_pos = savedInstanceState.getInt(VIDEO_POSITION);
        video_segment = savedInstanceState.getLong(VIDEO_SEGMENT_ID);

    }

    @Override
    protected void findData() {
        // A story restored from saved state is drawn straight away, with no new request.
        if (story != null) {
            drawStory();
        } else {
            storyId = getArguments().getLong(STORY_ID);
            // getLong returns 0 when the key is absent, so a fragment shown without an id aborts
            // instead of requesting.
            if (0 == storyId) {
                abortFragment("Not found");
                return;
            }
            makeDataSourceRequest(new DataSourceRequest() {
                @Override
                public void doRequest() {
                    // The result may be null; afterRequest passes it to loadStory, which checks
                    // it.
                    story = getPrimaryDataSource(Fin40Story.class).get(storyId);
                }
                @Override
                public void afterRequest() {
                    loadStory();
                }
            });
        }
    }

    private void stopVideo(VideoView videoView) {
        // A null argument means the video currently tracked as playing.
        if (videoView == null) { videoView = playingVideo; }
        // The tag is the segment image stored in drawStory; it is shown again in the video's
        // place.
        View v = (View) videoView.getTag();
        videoView.stopPlayback();
        videoView.setVisibility(View.GONE);
        v.setVisibility(View.VISIBLE);
        // Playback state is cleared only when the stopped view is the tracked one, so stopping
        // another view leaves it alone.
        if (playingVideo == videoView) {
            playingVideo = null;
            video_segment = 0;
            video_pos = 0;
        }
    }

    private void playVideo(Fin40Segment segment, VideoView videoView) {
        DebugModeLogger.log("Segment Video", "Loading "+segment.video);
        // Only one video plays at a time: the previous one is stopped and its image restored
        // before the new one starts.
        if (playingVideo != null) {
            stopVideo(playingVideo);
        }
        // One MediaController is created lazily and shared by every segment, re-anchored to each
        // video as it starts.
        if (mediaController == null) {
            mediaController = new MediaController(activity);
        }
        View v = (View) videoView.getTag();
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the image's space in the layout while the video covers
        // it.
        v.setVisibility(View.INVISIBLE);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(activity, "Could not load video", Toast.LENGTH_SHORT).show();
                // Returning false leaves the error unhandled here, so VideoView's own error
                // handling still runs after the toast.
                return false;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopVideo(videoView);
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Seeking to video_pos resumes a saved or restored position, or starts at 0; the
                // view becomes playingVideo only now, once prepared.
                videoView.seekTo(video_pos);
                videoView.start();
                video_segment = segment.id;
                playingVideo = videoView;
            }
        });

        videoView.setVideoURI(Uri.parse(segment.video));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        putObject(outState, STORY, story);
        // Position and segment are saved only while a video is tracked, and playback is stopped as
        // the state is saved.
        if (playingVideo != null) {
            outState.putInt(VIDEO_POSITION, playingVideo.getCurrentPosition());
            outState.putLong(VIDEO_SEGMENT_ID, video_segment);
            playingVideo.stopPlayback();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Runs after the data source request; a null story aborts with a message instead of drawing.
     */
    protected void loadStory() {
        if (story == null) {
            abortFragment("Item not found");
            return;
        }
        drawStory();
    }

    protected void drawStory() {
        // Clearing the root and the id map lets drawStory run again, as after onResume refetches,
        // without duplicated views or stale reply parents.
        layoutRoot.removeAllViews();
        commentViewMap.clear();

        if (scrollToEnd) {
            layoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override public void onGlobalLayout() {
                            // The listener removes itself on its first call, so the comment area
                            // is opened and focused once per draw; by then the rest of drawStory
                            // has assigned makeCommentLayout and commentField.
                            layoutRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            if (makeCommentLayout != null && commentField != null) {
                                makeCommentLayout.setVisibility(View.VISIBLE);
                                commentField.requestFocus();
                            }
                        }
                    });
        }

        inflater = getLayoutInflater(null);

        // Inflated attached to layoutRoot; the story_layout group found in it receives segments,
        // then comments, then related content, in that order.
        storyRoot = (ViewGroup) inflater.inflate(R.layout.fragment_story, layoutRoot, true)
                .findViewById(R.id.story_layout);

        ImageOverlay titleImage = (ImageOverlay) layoutRoot.findViewById(R.id.story_title_image);

        titleImage.setTitleText(story.title);
        titleImage.setSubtitleText(story.subtitle);
        Picasso.with(activity).load(story.mediaUrl()).into(titleImage.imageView);

        byLine = (ByLine) layoutRoot.findViewById(R.id.story_byline);
        byLine.setOnClickListener(this);

        if (story.author != null) {
            byLine.nameView.setText("By " + story.author.name);
            byLine.titleView.setText(story.author.title);
            DebugModeLogger.log("Author Image", story.author.mediaUrl());
            Picasso.with(activity).load(story.author.mediaUrl()).into(byLine.imageView);
        }

        Date date = story.publishDate();
        ((TextView)layoutRoot.findViewById(R.id.story_date)).setText(dateFormat.format(date));

        // Layout story segments
        if (story.segments != null) {
            // Set when any segment has a video, which decides whether scrolling must hide the
            // media controller.
            boolean hasVideo = false;
            for (final Fin40Segment segment : story.segments) {
                View segmentView = inflater.inflate(R.layout.story_segment, storyRoot, false);
                storyRoot.addView(segmentView);
                setTextOrHide((TextView) segmentView.findViewById(R.id.segment_title), segment.title);
                setTextOrHide((TextView) segmentView.findViewById(R.id.segment_heading), segment.heading);
                TextView bodyView = (TextView) segmentView.findViewById(R.id.segment_body);
                bodyView.setMovementMethod(LinkMovementMethod.getInstance());
                // The body is HTML; the LinkMovementMethod set above makes its links tappable.
                setTextOrHide(bodyView, Html.fromHtml(segment.body));
                final ImageView segmentImage = (ImageView) segmentView.findViewById(R.id.segment_image);
                setImageOrHide(segmentImage, segment.mediaUrl());
                if (segment.video != null) {
                    segmentView.findViewById(R.id.play_button).setVisibility(View.VISIBLE);
                    final VideoView segmentVideo = (VideoView) segmentView.findViewById(R.id.segment_video);
                    // The video carries its image in its tag, which playVideo and stopVideo use to
                    // swap the two.
                    segmentVideo.setTag(segmentImage);
                    segmentImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playVideo(segment, segmentVideo);
                        }
                    });
                    // Restarts the video that was playing when state was saved; playVideo then
                    // seeks to video_pos once it is prepared.
                    if (segment.id == video_segment) {
                        segmentImage.callOnClick();
                    }
                    // A back stack change clears the playback state (see onBackStackChanged). The
                    // listener is held once, whatever the number of videos, until onDestroy.
                    activity.getSupportFragmentManager().removeOnBackStackChangedListener(this);
                    activity.getSupportFragmentManager().addOnBackStackChangedListener(this);
                    hasVideo = true;
                }
            }
            storyScroll = (ScrollView) getView().findViewById(R.id.story_scroll);
            if (hasVideo) {
                // Any scroll hides the shared controller, which stays anchored to the video view.
                storyScroll.getViewTreeObserver()
                        .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                                                        @Override
                                                        public void onScrollChanged() {
                                                            if (mediaController != null) {
                                                                mediaController.hide();
                                                            }
                                                        }
                                                    }
                        );
            }
        }

        // Comments
        View commentsView = inflater.inflate(R.layout.story_comments, storyRoot, false);
        final ImageButton submitComment = (ImageButton) commentsView.findViewById(R.id.submit_comment_button);
        commentsContainer = (ViewGroup) commentsView.findViewById(R.id.comments_container);
        commentField = (EditText) commentsView.findViewById(R.id.comment_field);
        View touchCapture = commentsView.findViewById(R.id.comment_touch_capture);
        // The capture view takes taps meant for the comment field while logged out and shows the
        // login prompt instead, dropping focus and hiding the keyboard.
        touchCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.hideKeyboard(submitComment);
                showLoginSnackbar(storyRoot);
                commentField.clearFocus();
                activity.hideKeyboard(commentField);
            }
        });
        // Whether taps are captured is decided from the token at draw time; a later login or
        // logout shows up only after a redraw.
        if (activity.authToken == null) {
            touchCapture.setVisibility(View.VISIBLE);
        } else {
            touchCapture.setVisibility(View.GONE);
        }

        commentField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // The keyboard's Done action submits through the button; when the user was logged
                // out at draw time the button has no listener, so nothing is sent.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitComment.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Attached only when logged in at draw time; the handler checks the token again because a
        // 401 response can invalidate it later.
        if (activity.authToken != null) {
            submitComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity.authToken == null) {
                        activity.hideKeyboard(submitComment);
                        showLoginSnackbar(storyRoot);
                    } else if (!commentField.getText().toString().equals("")) {
                        // Only an exactly empty field is ignored, so whitespace alone is sent. The
                        // id stays 0 until CommentCallback writes the server's id, and reply_to 0
                        // marks a top-level comment.
                        Fin40Story.Fin40StoryComment comment = new Fin40Story().new Fin40StoryComment();
                        comment.ttl_likes = 0;
                        comment.can_report = true;
                        comment.is_reported = false;
                        comment.id = 0;
                        // The author name comes from the story's user info, which onResume
                        // refetches when the user is logged in but that name is missing.
                        comment.name = story.user_info.user_name;
                        comment.comment = commentField.getText().toString();
                        comment.reply_to = 0;
                        Date date = new Date();
                        comment.stamp = dateFormat.format(date);
                        activity.hideKeyboard(submitComment);
                        doSubmitComment(comment);
                    }
                }
            });
        }

        makeCommentLayout = ((ViewGroup) commentsView.findViewById(R.id.make_comment_layout));
        final ImageView likeIcon = ((ImageView) commentsView.findViewById(R.id.likes_icon));
        final ImageView shareIcon = ((ImageView) commentsView.findViewById(R.id.shares_icon));
        final ImageView commentsIcon = ((ImageView) commentsView.findViewById(R.id.comments_icon));

        if (story.didUserCommentOnThisStory()) {
            commentsIcon.setImageDrawable(getResources().getDrawable(R.drawable.vector_comment_green));
        }

        if (story.doesUserLikeThisStory()) {
            likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.vector_like_filled));
            // Seeding the flag from the story means the first tap on a liked story unlikes it.
            storyLikedByUser = true;
        }

        if (story.didUserShareThisStory()) {
            shareIcon.setImageDrawable(getResources().getDrawable(R.drawable.vector_share_green));
        }

        final TextView likeCounter =  ((TextView) commentsView.findViewById(R.id.likes_counter));
        final TextView shareCounter = ((TextView) commentsView.findViewById(R.id.shares_counter));
        final TextView commentsCounter = ((TextView) commentsView.findViewById(R.id.comments_counter));

        likeCounter.setText(String.valueOf(story.ttl_likes));
        shareCounter.setText(String.valueOf(story.ttl_shares));
        commentsCounter.setText(String.valueOf(story.ttl_comments));

        likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity.authToken == null) {
                    activity.hideKeyboard(likeIcon);
                    showLoginSnackbar(storyRoot);
                } else {
                    updateLike(likeIcon, likeCounter, null, null, true);
                }
            }
        });

        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.shareContent(story);
                // The share count rises locally after asking the activity to share; no request is
                // sent here.
                story.ttl_shares++;
                shareCounter.setText(String.valueOf(story.ttl_shares));
            }
        });

        commentsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GONE means closed; any other visibility counts as open and collapses the area.
                if (View.GONE == makeCommentLayout.getVisibility()) {
                    expand(makeCommentLayout);
                } else {
                    collapse(makeCommentLayout);
                }
            }
        });

        if (story.comments != null && story.comments.size() > 0) {
            // A copy is consumed by the loop below, so story.comments itself keeps every comment.
            List<Fin40Story.Fin40StoryComment> comments = new ArrayList<>();
            for (int i = 0; i < story.comments.size(); i++) { comments.add(story.comments.get(i)); }

            // 10 dp in pixels, rounded; for example density 1.5 gives 15 px.
            final int leftPad = Math.round(activity.getResources().getDisplayMetrics().density * 10);

            // Keep passing over the pending comments until every reply's parent has been placed
            while(comments.size() > 0) {
                // Each pass places what it can. Example: top-level 1, reply 3 to 2, reply 2 to 1
                // in that order: the first pass places 1, skips 3 because 2 is not yet mapped,
                // then places 2; the second pass places 3 and empties the list.
                int pending = comments.size();
                for (int i = 0; i < comments.size(); i++) {
                    Fin40Story.Fin40StoryComment comment = comments.get(i);
                    // Top-level comments go straight into the container; after removing the
                    // current item, stepping i back keeps the next one from being skipped.
                    if (comment.reply_to == 0) {
                        View newComment = newComment(comment, inflater, commentsContainer);
                        commentViewMap.put(comment.id, newComment);
                        commentsContainer.addView(newComment);
                        comments.remove(comment);
                        i--;
                    } else if (commentViewMap.containsKey(comment.reply_to)) {
                        LinearLayout repliesContainer = (LinearLayout) commentViewMap.get(comment.reply_to)
                                .findViewById(R.id.comment_replies_container);
                        View newComment = newComment(comment, inflater, commentsContainer, true);
                        LinearLayout commentRoot = (LinearLayout) newComment.findViewById(R.id.comment_root);
                        TextView replyTo = (TextView) newComment.findViewById(R.id.comment_reply_info);
                        Fin40Story.Fin40StoryComment toComment = story.getComment(comment.reply_to);
                        // A reply to a reply gets top and right padding of leftPad; replies to
                        // top-level comments keep the layout's own padding.
                        if (toComment.reply_to != 0) {
                            commentRoot.setPadding(0, leftPad, leftPad, 0);
                        }
                        String toName = toComment.name;
                        // A missing or empty parent name shows as "Unknown User".
                        if (toName == null || toName.equals("")) {
                            toName = "Unknown User";
                        }
                        replyTo.setText("in reply to "+ toName);
                        replyTo.setVisibility(View.VISIBLE);
                        commentViewMap.put(comment.id, newComment);
                        repliesContainer.addView(newComment);
                        comments.remove(comment);
                        i--;
                    }
                }
                // Replies whose parent is not in the list are left out once a pass places nothing.
                if (comments.size() == pending) {
                    break;
                }
            }
        }

        // The comment section is appended after every segment, and related stories follow it.
        storyRoot.addView(commentsView);

        showRelatedContent(storyRoot, story.relatedStories);
    }

    private View newComment(final Fin40Story.Fin40StoryComment comment, LayoutInflater inflater, ViewGroup container) {
        return newComment(comment, inflater, container, false);
    }

    /**
     * showReply is true only for replies drawn from the loaded story; it selects the shortened
     * stamp below.
     */
    private View newComment(final Fin40Story.Fin40StoryComment comment, LayoutInflater inflater, ViewGroup container, Boolean showReply) {
        View commentView = inflater.inflate(R.layout.story_comment, storyRoot, false);
        LinearLayout reportContainer = (LinearLayout) commentView.findViewById(R.id.comment_report_container);
        // Comments that cannot be reported hide the report control and get no report listener.
        if (!comment.can_report) {
            reportContainer.setVisibility(View.GONE);
        } else {
            reportContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        JSONObject reportJson = new JSONObject();
                        reportJson.put("id", comment.id);
                        // Nothing changes on screen here; ReportCallback marks the comment
                        // reported only when the server answers success true.
                        RetrofitApis.getFin40Apis(activity, activity.authToken).report(reportJson, new ReportCallback(commentView));
                    } catch (JSONException ignored) {}
                }
            });
        }
        final LinearLayout replyContainer = (LinearLayout) commentView.findViewById(R.id.comment_reply_container);
        final LinearLayout commentReplyFieldContainer = (LinearLayout) commentView.findViewById(R.id.comment_reply_field_container);
        final EditText commentReplyField = ((EditText) commentView.findViewById(R.id.comment_reply_field));
        final ImageButton submitReplyButton = (ImageButton) commentView.findViewById(R.id.submit_reply_button);
        final ImageView commentLikeIcon = ((ImageView) commentView.findViewById(R.id.comment_like_icon));
        final TextView commentLike = ((TextView) commentView.findViewById(R.id.comment_like));
        final TextView userName =  ((TextView) commentView.findViewById(R.id.comment_user));
        final TextView unknownUser = ((TextView) commentView.findViewById(R.id.comment_unknown_user));
        final TextView commentBody = ((TextView) commentView.findViewById(R.id.comment));
        final TextView dateView =  ((TextView) commentView.findViewById(R.id.comment_date));
        final TextView commentLikeCounter = ((TextView) commentView.findViewById(R.id.comment_like_counter));
        final ViewGroup commentLikeContainer = (ViewGroup) commentView.findViewById(R.id.comment_like_container);

        // A reported comment shows the pending-review text with its actions hidden, and none of
        // the listeners below are attached.
        if (comment.is_reported) {
            setCommentReported(commentView);
        } else {
            // The like label and icon start from the story's record of comments the user likes.
            if (story.doesUserLikeThisComment(comment.id)) {
                commentLike.setText("Unlike");
                commentLikeIcon.setImageDrawable(getResources().getDrawable(R.drawable.vector_like_filled));
            }

            if (comment.name != null) {
                userName.setText(comment.name);
                userName.setVisibility(View.VISIBLE);
                unknownUser.setVisibility(View.GONE);
            } else {
                userName.setVisibility(View.GONE);
                unknownUser.setVisibility(View.VISIBLE);
            }

            commentBody.setText(comment.comment);

            if (!showReply) {
                dateView.setText(comment.stamp);
            } else {
                // Replies show the stamp without its first ", "-separated part
                String[] stamp = comment.stamp.split(", ");
                // The stamp is split on ", " and every part after the first is joined with spaces:
                // "A, B, C" shows "B C", and a stamp with no ", " shows an empty date.
                String date = "";
                for (int i = 0; i < stamp.length; i++) {
                    if (i > 0) {
                        date += stamp[i];
                        if (i < stamp.length - 1) {
                            date += " ";
                        }
                    }
                }
                dateView.setText(date);
            }
            commentLikeCounter.setText(String.valueOf(comment.ttl_likes));

            commentLikeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity.authToken == null) {
                        activity.hideKeyboard(commentLikeContainer);
                        showLoginSnackbar(storyRoot);
                    } else {
                        // Passing the comment id as a string tells updateLike this is a comment
                        // like rather than a story like.
                        updateLike(commentLikeIcon, commentLikeCounter, String.valueOf(comment.id), commentLike, true);
                    }
                }
            });

            replyContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity.authToken != null) {
                        // The reply field toggles open and closed, with focus and the keyboard
                        // following it.
                        if (commentReplyFieldContainer.getVisibility() == View.VISIBLE) {
                            collapse(commentReplyFieldContainer);
                            commentReplyField.clearFocus();
                            activity.hideKeyboard(commentReplyField);
                        } else {
                            expand(commentReplyFieldContainer);
                            commentReplyField.requestFocus();
                            activity.showKeyboard();
                        }
                    } else {
                        showLoginSnackbar(storyRoot);
                    }
                }
            });

            submitReplyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity.authToken == null) {
                        activity.hideKeyboard(commentBody);
                        showLoginSnackbar(storyRoot);
                    } else if (!commentReplyField.getText().toString().equals("")) {
                        Fin40Story.Fin40StoryComment reply = new Fin40Story().new Fin40StoryComment();
                        reply.ttl_likes = 0;
                        reply.can_report = true;
                        reply.is_reported = false;
                        reply.id = 0;
                        reply.name = story.user_info.user_name;
                        reply.comment = commentReplyField.getText().toString();
                        // The reply points at this comment's id, which doSubmitComment uses to
                        // find the replies container in commentViewMap.
                        reply.reply_to = comment.id;
                        Date date = new Date();
                        reply.stamp = dateFormat.format(date);
                        activity.hideKeyboard(commentReplyField);
                        // The field is hidden at once, without the collapse animation, before the
                        // reply is drawn and sent.
                        commentReplyFieldContainer.setVisibility(View.GONE);
                        doSubmitComment(reply);
                    }
                }
            });
        }

        return commentView;
    }

    @Override
    public void onBackStackChanged() {
        // Forgetting the playing video means a redraw after navigation does not auto-play it, and
        // onSaveInstanceState saves no position.
        video_segment = 0;
        video_pos = 0;
        playingVideo = null;
    }

    @Override
    public void onClick(View v) {
        // Only the byline is registered with this listener in drawStory.
        if (v == byLine) {
            activity.showFragment(new AuthorsFragment(), "StoryAuthor");
        }
    }

    public static void expand(final View v) {
        // Measured at the parent's exact width with unbounded height, so getMeasuredHeight gives
        // the view's natural content height; the parent must already be laid out.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // targetHeight is in pixels; at density 2 a 300 px view expands over 150 ms.
        final int targetHeight = v.getMeasuredHeight();

        // The view starts VISIBLE at 1 px, and each frame sets its height to targetHeight times
        // progress.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the end the height returns to WRAP_CONTENT, so later content changes resize
                // the view.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? LinearLayout.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    public static void collapse(final View v) {
        // Starts from the last measured height; each frame sets initialHeight minus progress
        // share, so 200 px is 100 px at half time. At the end the view goes GONE with its last
        // frame height, which expand replaces.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int)(initialHeight/ v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Animates the icon, then toggles the like locally and, when doCall is true, sends it. A null
     * commentId means the story; otherwise the comment with that id. LikeCallback calls back with
     * doCall false to undo a rejected like without sending another request.
     */
    private void updateLike(final ImageView likeIcon, final TextView likeCounter, final String commentId, final TextView likeLabel, final Boolean doCall) {
        Animation scaleUp = AnimationUtils.loadAnimation(getContext(), R.anim.throb_in);
        final Animation scaleDown = AnimationUtils.loadAnimation(getContext(), R.anim.throb_out);
        scaleUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The story branch decides from storyLikedByUser and moves the total by one in
                // either direction.
                if (commentId == null) {
                    if (storyLikedByUser) {
                        likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.vector_like));
                        story.ttl_likes = story.ttl_likes - 1;
                        // The liked flag is updated only when user info and the flag already
                        // exist; storyLikedByUser is updated either way.
                        if (story.user_info != null && story.user_info.liked != null) { story.user_info.liked = false; }
                        storyLikedByUser = false;
                        likeCounter.setText(String.valueOf(story.ttl_likes));
                        likeIcon.startAnimation(scaleDown);
                    } else {
                        likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.vector_like_filled));
                        story.ttl_likes = story.ttl_likes + 1;
                        if (story.user_info != null && story.user_info.liked != null) { story.user_info.liked = true; }
                        likeCounter.setText(String.valueOf(story.ttl_likes));
                        likeIcon.startAnimation(scaleDown);
                        storyLikedByUser = true;
                    }
                    // doCall is false on rollbacks, so undoing does not send another request.
                    if (null != doCall && doCall) {
                        try {
                            JSONObject likeJson = new JSONObject();
                            likeJson.put("type", "story");
                            likeJson.put("id", story.id);
                            RetrofitApis.getFin40Apis(activity, activity.authToken)
                                    .like(likeJson, new LikeCallback(likeIcon, likeCounter, null, likeLabel));
                        } catch (JSONException ignored) {
                        }
                    }
                } else {
                    // The comment branch decides from the story's liked-comments record and
                    // updates that comment's own total.
                    int commentIdInt = Integer.parseInt(commentId);
                    Fin40Story.Fin40StoryComment comment = story.getComment(commentIdInt);
                    if (story.doesUserLikeThisComment(commentIdInt)) {
                        likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.vector_like));
                        comment.ttl_likes--;
                        // Rebuilds the liked list without this id; comparing Integer to int
                        // unboxes, so ids are compared by value.
                        if (story.user_info != null && story.user_info.comments != null) {
                            List<Integer> comments = new ArrayList<>();
                            for (int i = 0; i < story.user_info.comments.size(); i++) {
                                if (story.user_info.comments.get(i) != commentIdInt) {
                                    comments.add(story.user_info.comments.get(i));
                                }
                            }
                            story.user_info.comments.clear();
                            story.user_info.comments = comments;
                        }
                        likeCounter.setText(String.valueOf(comment.ttl_likes));
                        likeIcon.startAnimation(scaleDown);
                    } else {
                        likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.vector_like_filled));
                        comment.ttl_likes++;
                        // Liking a comment creates user info and its list when absent, so the id
                        // can be recorded.
                        if (story.user_info == null) {
                            story.user_info = new Fin40Story().new Fin40StoryUserLikes();
                        }
                        if (story.user_info.comments == null) { story.user_info.comments = new ArrayList<>(); }
                        story.user_info.comments.add(commentIdInt);
                        likeCounter.setText(String.valueOf(comment.ttl_likes));
                        likeIcon.startAnimation(scaleDown);
                    }
                    if (null != doCall && doCall) {
                        try {
                            JSONObject likeJson = new JSONObject();
                            likeJson.put("type", "comment");
                            likeJson.put("id", commentIdInt);
                            RetrofitApis.getFin40Apis(activity, activity.authToken)
                                    .like(likeJson, new LikeCallback(likeIcon, likeCounter, commentId, likeLabel));
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        scaleDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the shrink animation a comment's label follows the updated record:
                // "Unlike" when liked, "Like" otherwise.
                if (commentId != null) {
                    int commentIdInt = Integer.parseInt(commentId);
                    if (story.doesUserLikeThisComment(commentIdInt)) {
                        likeLabel.setText("Unlike");
                    } else {
                        likeLabel.setText("Like");
                    }
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // State changes wait until throb_in ends; throb_out and then, for comments, the label
        // follow in turn.
        likeIcon.startAnimation(scaleUp);
    }

    @Override
    protected void afterImageLoaded() {
        super.afterImageLoaded();

        // Clearing focus first means the focus request is made anew, even if the field already
        // held focus from drawStory.
        if (scrollToEnd && makeCommentLayout != null && commentField != null) {
            makeCommentLayout.setVisibility(View.VISIBLE);
            commentField.clearFocus();
            commentField.requestFocus();
        }
    }

    /**
     * The comment is shown and stored before the request is sent. CommentCallback writes the
     * server id back into it later.
     */
    private void doSubmitComment(Fin40Story.Fin40StoryComment comment) {
        if (story.comments == null) {
            story.comments = new ArrayList<>();
        }
        story.comments.add(comment);
        View newCommentView = newComment(comment, inflater, commentsContainer);
        // A reply needs its parent's view in commentViewMap; a comment posted here enters the map
        // only after CommentCallback receives its server id.
        if (comment.reply_to == 0) {
            commentsContainer.addView(newCommentView);
        } else {
            ((LinearLayout) commentViewMap.get(comment.reply_to).findViewById(R.id.comment_replies_container))
                    .addView(newCommentView);
        }
        try {
            JSONObject commentJson = new JSONObject();
            commentJson.put("story_id", story.id);
            commentJson.put("comment", comment.comment);
            // For a top-level comment the value is null, and JSONObject.put with null removes the
            // key, so comment_id is left out of the request.
            commentJson.put("comment_id", comment.reply_to != 0 ? comment.reply_to : null);
            RetrofitApis.getFin40Apis(activity, activity.authToken)
                    .comment(commentJson, new CommentCallback(comment, newCommentView));
        } catch (JSONException ignored) {}
        // Focus moves from the field to the new comment, with the keyboard hidden.
        activity.hideKeyboard(newCommentView);
        commentField.clearFocus();
        newCommentView.requestFocus();
    }

    /**
     * Shows a comment as under review: both name and body are replaced, and the action buttons are
     * hidden.
     */
    private void setCommentReported(View commentView) {
        TextView userName = (TextView) commentView.findViewById(R.id.comment_user);
        TextView unknownUser = (TextView) commentView.findViewById(R.id.comment_unknown_user);
        TextView commentBody = ((TextView) commentView.findViewById(R.id.comment));
        LinearLayout commentActions = (LinearLayout) commentView.findViewById(R.id.comment_action_buttons);

        userName.setText(getResources().getString(R.string.unknown_user));
        commentBody.setText(getResources().getString(R.string.comment_pending_review));
        commentActions.setVisibility(View.GONE);
        userName.setVisibility(View.GONE);
        unknownUser.setVisibility(View.VISIBLE);
        // setTextAppearance without a Context exists from API 23 on; older devices need the
        // Context form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            commentBody.setTextAppearance(R.style.comment_unknown_username);
        } else {
            commentBody.setTextAppearance(activity, R.style.comment_unknown_username);
        }
    }

    /**
     * Writes the server's id into the submitted comment itself, wherever it now sits in
     * story.comments.
     */
    private class CommentCallback implements Callback {
        Fin40Story.Fin40StoryComment submittedComment;
        View newCommentView;

        public CommentCallback(Fin40Story.Fin40StoryComment comment, View newCommentView) {
            submittedComment = comment;
            this.newCommentView = newCommentView;
        }

        @Override
        public void success(Object o, Response response) {
            // On a 401 the token is invalidated, but the comment stays in the list and on screen.
            if (response.getStatus() == 401) {
                activity.invalidateAuthToken(true, StoryFragment.this, storyRoot);
            } else {
                try {
                    String body = new String(((TypedByteArray)response.getBody()).getBytes());
                    JSONObject responseJson = new JSONObject(body);
                    // The id is read as a string and parsed to int; any failure is swallowed,
                    // leaving the id 0 and the typed text in the field.
                    submittedComment.id = Integer.parseInt(responseJson.getString("comment_id"));
                    // Replies to this comment find its view under the server's id.
                    commentViewMap.put(submittedComment.id, newCommentView);
                    commentField.setText("");
                } catch (Exception ignored) {}
            }
        }

        @Override
        public void failure(final RetrofitError retrofitError) {
            try {
                // Both removals are guarded separately, so a failure in one does not stop the
                // other or the error handling below.
                story.comments.remove(submittedComment);
            } catch (Exception ignored) {}
            try {
                // A reply sits in its parent's replies container, a comment in commentsContainer.
                ((ViewGroup) newCommentView.getParent()).removeView(newCommentView);
            } catch (Exception ignored) {}
            if (retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 401) {
                activity.invalidateAuthToken(true, StoryFragment.this, storyRoot);
            } else {
                // RETRY resubmits the same comment object, which doSubmitComment adds to the story
                // and draws again.
                Snackbar snackbar = Snackbar
                        .make(layoutRoot, "Error posting comment.", Snackbar.LENGTH_INDEFINITE)
                        .setAction("RETRY", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                doSubmitComment(submittedComment);
                            }
                        });
                // The snackbar text is set to white and the action uses the app's light color.
                TextView snackText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                snackText.setTextColor(Color.WHITE);
                snackbar.setActionTextColor(getResources().getColor(R.color.light_color));
                snackbar.show();
            }
        }
    }

    private class ReportCallback implements Callback {

        View commentView;

        public ReportCallback(View commentView) {
            this.commentView = commentView;
        }

        @Override
        public void success(Object o, Response response) {
            try {
                String body = new String(((TypedByteArray)response.getBody()).getBytes());
                JSONObject json = new JSONObject(body);
                // Only a Boolean success of true marks the comment; any other reply, parse error
                // or failure leaves it as it is.
                if (json.has("success") && json.get("success") instanceof Boolean
                        && json.getBoolean("success")) {
                    setCommentReported(commentView);
                }
            } catch (Exception ignored) {}
        }

        @Override
        public void failure(RetrofitError retrofitError) {}
    }

    private class LikeCallback implements Callback {
        ImageView likeIcon;
        TextView likeCounter;
        String commentId;
        TextView likeLabel;

        public LikeCallback(ImageView likeIcon, TextView likeCounter, String commentId, TextView likeLabel) {
            this.likeIcon = likeIcon;
            this.likeCounter = likeCounter;
            this.likeLabel = likeLabel;
            this.commentId = commentId;
        }

        @Override
        public void success(Object o, Response response) {
            // A 401 invalidates the token and reverts the like that was already shown.
            if (response.getStatus() == 401) {
                activity.invalidateAuthToken(true, StoryFragment.this, storyRoot);
                updateLike(likeIcon, likeCounter, commentId, likeLabel, false);
            } else {
                try {
                    String body = new String(((TypedByteArray)response.getBody()).getBytes());
                    JSONObject json = new JSONObject(body);
                    // Reverts when success is missing or is Boolean false; a non-Boolean success
                    // value keeps the like.
                    if (!json.has("success") || (json.has("success") && json.get("success") instanceof Boolean
                            && !json.getBoolean("success"))) {
                        updateLike(likeIcon, likeCounter, commentId, likeLabel, false);
                    }
                } catch (JSONException e) {
                    updateLike(likeIcon, likeCounter, commentId, likeLabel, false);
                }
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // Any failure reverts the like; a 401 also invalidates the token.
            updateLike(likeIcon, likeCounter, commentId, likeLabel, false);
            if (retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 401) {
                activity.invalidateAuthToken(true, StoryFragment.this, storyRoot);
            }
        }
    }

    @Override
    public String getMenuTitle() {
        return "Learn";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches again when there is no story, or when the user is logged in but the story was
        // loaded without user info or a user name, such as a story fetched while logged out.
        if (story == null || (activity.authToken != null && (story.user_info == null ||
                story.user_info.user_name == null || story.user_info.user_name.equals("")))) {
            // Clearing the story makes findData fetch it again instead of redrawing the old copy.
            story = null;
            findData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the listener drawStory adds for video segments.
        activity.getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }
}
