/*
 * Shows a feed of story previews in one of three modes: every loaded story (New), a grid of
 * categories, or the stories of one category. onCreate refreshes both data caches,
 * restoreInstanceState rebuilds the lists from saved Gson strings, and findData picks the starting
 * category, fetches whatever is still missing, groups stories by category in buildCategories and
 * renders through drawStories. Clicks on buttons, rows and grid cells all go through onClick to
 * setCategory or to StoryFragment. Likes and shares change the counters at once, and their
 * Retrofit callbacks undo the change when the server does not confirm it. Search results replace
 * the story list's adapter.
 */
package org.quaralix.financial40.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.quaralix.financial40.managers.CachedDataSource;
import org.quaralix.financial40.managers.GsonDataSerializer;
import org.quaralix.financial40.models.Fin40Category;
import org.quaralix.financial40.models.Fin40Story;
import org.quaralix.financial40.models.Fin40StoryPreview;
import org.quaralix.financial40.utils.DebugModeLogger;
import org.quaralix.financial40.utils.RetrofitApis;
import org.quaralix.financial40.views.widgets.ImageOverlay;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Serves as the click listener for the New and Categories buttons, the current-category bar, story
 * rows and category cells. onClick tells these apart by object identity and then by view tag.
 */
public class LearnFragment extends Fin40Fragment implements View.OnClickListener {
    public static final String KEY_STORIES = "stories";
    public static final String KEY_CATEGORIES = "categories";

    public static final String KEY_CATEGORY = "category";
    public static final String KEY_CATEGORY_TITLE = "categoryTitle";

    /**
     * These are sentinel categories rather than server categories. NEW selects all stories, LIST
     * selects the grid, and findData treats INVALID like having no saved category. The constructor
     * gives them negative ids, so setCategory never shows their titles.
     */
    public static final Fin40Category CATEGORY_NEW = new Fin40Category();
    public static final Fin40Category CATEGORY_LIST = new Fin40Category();
    public static final Fin40Category CATEGORY_INVALID = new Fin40Category();

    /**
     * allStories holds up to 50 previews fetched from offset 0, or the previews restored from
     * saved state. allCategories holds the full category list.
     */
    private List<Fin40StoryPreview> allStories;
    private List<Fin40Category> allCategories;
    /**
     * Built by buildCategories and keyed by each story's category. It stays null until the first
     * build, and setCategory skips drawing while it is null.
     */
    private Map<Fin40Category, List<Fin40StoryPreview>> categoryStories;

    private View newButton, categoriesButton;
    private View currentWrapper;
    private TextView categoryTitle;
    private Fin40Category currentCategory;
    /**
     * Holds the category to reopen. It is set from saved state or from currentCategory in
     * onActivityCreated, and findData consumes it.
     */
    private Fin40Category restoreCategory = null;
    View listHeader;
    List<Fin40StoryPreview> stories;
    TextView searchResults;
    /**
     * Refers to the story list and adapter most recently created by drawStories or SearchCallback,
     * so that search can reuse the list.
     */
    StoryAdapter storyListAdapter;
    ListView storyList;
    FrameLayout listFrame;

    /**
     * The sentinel ids live in static fields, so every construction writes the same values again:
     * -2 for NEW and INVALID, and -1 for LIST.
     */
    public LearnFragment() {
        super();
        CATEGORY_NEW.id = -2L;
        CATEGORY_LIST.id = -1L;
        CATEGORY_INVALID.id = -2L;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // These views must be found here, because findData calls setCategory, which touches
        // newButton, categoriesButton and categoryTitle. layoutRoot is the inherited container
        // that drawStories clears and refills.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.stories_loading, container, false);
        newButton = root.findViewById(R.id.button_new);
        categoriesButton = root.findViewById(R.id.button_categories);
        newButton.setOnClickListener(this);
        categoriesButton.setOnClickListener(this);

        currentWrapper = root.findViewById(R.id.current_wrapper);
        categoryTitle = (TextView) currentWrapper.findViewById(R.id.category_title);
        // Tapping the bar that shows the current category returns to the grid, because onClick
        // maps it to CATEGORY_LIST.
        currentWrapper.setOnClickListener(this);

        layoutRoot = (ViewGroup) root.findViewById(R.id.list_container);
        listFrame = (FrameLayout) root.findViewById(R.id.list_frame);

        return root;
    }

    @Override
    protected void restoreInstanceState(@Nullable Bundle savedInstanceState) {
        // Reads the three strings written by onSaveInstanceState. Each key may be absent, because
        // saving skips a null category and empty lists; anything left null is fetched later in
        // findData.
        GsonDataSerializer<Fin40Category> categoryGson = GsonDataSerializer.getForClass(Fin40Category.class);

        String categoryString = savedInstanceState.getString(KEY_CATEGORY);
        if (categoryString != null) {
            restoreCategory = categoryGson.deserialize(categoryString);
        }

        String storiesString = savedInstanceState.getString(KEY_STORIES);
        if (storiesString != null) {
            // Restored previews go into both stories and allStories. A null result leaves
            // allStories untouched, so doRequest fetches it.
            stories = GsonDataSerializer.getForClass(Fin40StoryPreview.class).deserialize_array(storiesString);

            if (stories != null) allStories = stories;
        }


        // The string under KEY_CATEGORIES holds the category list. The per-category grouping is
        // not saved; buildCategories rebuilds it.
        String categoryStories = savedInstanceState.getString(KEY_CATEGORIES);
        if (categoryStories != null) {
            List<Fin40Category> categories = categoryGson.deserialize_array(categoryStories);
            if (categories != null) allCategories = categories;
        }
    }

    @Override
    protected void findData() {

        // When both lists came from saved state, grouping them now lets setCategory below draw at
        // once instead of waiting for the request.
        if (allStories != null && allCategories != null) {
            buildCategories();
        }

        // With no saved category, as on a first start, or with the INVALID sentinel, the New list
        // opens.
        if (restoreCategory == null || CATEGORY_INVALID.equals(restoreCategory)) {
            restoreCategory = CATEGORY_NEW;
        }

        // setCategory draws only when the category changed and categoryStories already exists;
        // otherwise drawing waits for afterRequest.
        setCategory(restoreCategory);

        // doRequest fetches only the lists still missing: 50 story previews from offset 0, and
        // categories via getList(0, 0). It then regroups, and afterRequest always redraws.
        makeDataSourceRequest(new DataSourceRequest() {
            @Override
            public void doRequest() {
                if (allStories == null)
                    allStories = getDataSource(Fin40StoryPreview.class).getList(50, 0);

                if (allCategories == null)
                    allCategories = getDataSource(Fin40Category.class).getList(0, 0);

                buildCategories();
            }

            @Override
            public void afterRequest() {
                drawStories();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The story-preview source has its primary endpoint class set to Fin40Story before its
        // cache refresh. Both caches are refreshed here, before findData reads from them.
        CachedDataSource<Fin40StoryPreview> storyDataSource = getDataSource(Fin40StoryPreview.class);
        storyDataSource.primarySource.setEndpointClass(Fin40Story.class);
        refreshCache(storyDataSource);

        CachedDataSource<Fin40Category> categoryDataSource = getDataSource(Fin40Category.class);
        refreshCache(categoryDataSource);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the three strings that restoreInstanceState reads. A null category and empty
        // lists are left out, so they are fetched again after a restore.
        super.onSaveInstanceState(outState);
        GsonDataSerializer<Fin40Category> categoryGson;
        categoryGson = GsonDataSerializer.getForClass(Fin40Category.class);
        if (currentCategory != null) {
            outState.putString(KEY_CATEGORY, categoryGson.serialize(currentCategory));
        }
        if (allStories != null && !allStories.isEmpty()) {
            outState.putString(KEY_STORIES, GsonDataSerializer.getForClass(Fin40StoryPreview.class).serialize(allStories));
        }
        if (allCategories != null && !allCategories.isEmpty()) {
            outState.putString(KEY_CATEGORIES, GsonDataSerializer.getForClass(Fin40Category.class).serialize(allCategories));
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Carries the category shown before the view was rebuilt into restoreCategory, so findData
        // reopens it instead of falling back to New.
        restoreCategory = currentCategory;
        super.onActivityCreated(savedInstanceState);

    }

    private void setCategory(Fin40Category category) {
        // The New button is active only for CATEGORY_NEW. The Categories button is active both for
        // the grid and for a single category.
        boolean isNew = CATEGORY_NEW.equals(category);
        newButton.setActivated(isNew);
        categoriesButton.setActivated(!isNew);

        // Only real categories (id > 0) change the title, so picking a sentinel keeps the previous
        // title in the bar.
        if (category != null && category.id > 0) {
            categoryTitle.setText(category.title);
        }

        // Redraws only on a change, so tapping the button of the mode already shown does nothing.
        if (!category.equals(currentCategory)) {
            currentCategory = category;
            if (categoryStories != null)
                drawStories();
        }
    }

    private void drawStories() {
        // The toolbar gets a search icon on every draw, and tapping it toggles the activity's
        // search field.
        View.OnClickListener searchListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.toggleSearch(null);
            }
        };

        activity.changeToolbarIcon(this, getResources().getDrawable(R.drawable.vector_search), searchListener);

        // Each draw starts from an empty container with the category bar hidden. Only the
        // single-category branch shows the bar again.
        layoutRoot.removeAllViews();
        currentWrapper.setVisibility(View.GONE);
        // The grid lists only categories that have at least one loaded story. For example, with
        // categories A, B and C and stories only in A and C, the grid shows A and C.
        if (CATEGORY_LIST.equals(currentCategory)) {
            List<Fin40Category> showCategories = new ArrayList<Fin40Category>();
            for (Fin40Category category : allCategories) {
                List<Fin40StoryPreview> entries = categoryStories.get(category);
                if (entries == null || entries.isEmpty()) continue;
                showCategories.add(category);
            }

            GridView categoryGrid = (GridView) getLayoutInflater(null).inflate(R.layout.category_list, layoutRoot, false);
            categoryGrid.setAdapter(new CategoryAdapter(activity, R.layout.category_preview, showCategories));
            layoutRoot.addView(categoryGrid);
        } else {
            // New shows every loaded preview, while a single category shows its group from
            // categoryStories. For example, picking A with stories s1(A) and s3(A) lists s1 and
            // s3.
            List<Fin40StoryPreview> showStories = allStories;

            if (!CATEGORY_NEW.equals(currentCategory)) {
                currentWrapper.setVisibility(View.VISIBLE);
                showStories = categoryStories.get(currentCategory);
            }

            // A new ListView and adapter are made on every draw. They are kept in fields so
            // SearchCallback can put results into the same list.
            storyList = (ListView) getLayoutInflater(null).inflate(R.layout.story_list, layoutRoot, false);
            storyListAdapter = new StoryAdapter(activity, R.layout.story_preview, showStories);
            storyList.setAdapter(storyListAdapter);
            layoutRoot.addView(storyList);
        }
    }

    protected void buildCategories() {
        // Rebuilds the map from scratch on each call and skips stories without a category. Order
        // within a group follows allStories: s1(A), s2(no category), s3(A) gives A → [s1, s3].
        categoryStories = new HashMap<Fin40Category, List<Fin40StoryPreview>>();
        for (Fin40StoryPreview story : allStories) {
            Fin40Category category = story.category;
            if (category == null) continue;
            List<Fin40StoryPreview> stories = categoryStories.get(category);
            if (stories == null) {
                stories = new ArrayList<Fin40StoryPreview>();
                categoryStories.put(category, stories);
            }

            stories.add(story);
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity. Story rows carry a StoryTag and grid cells carry a
        // Fin40Category as their tag, both set in the adapters.
        if (v == newButton) {
            setCategory(CATEGORY_NEW);
        } else if (v == categoriesButton || v == currentWrapper) {
            setCategory(CATEGORY_LIST);
        } else {
            Object tag = v.getTag();
            // A clicked view without a tag is ignored.
            if (tag == null) return;
            if (tag instanceof StoryTag) {
                StoryTag storyTag = (StoryTag) tag;
                StoryFragment.showStory(activity, storyTag.storyId);
            } else if (tag instanceof Fin40Category) {
                setCategory((Fin40Category) v.getTag());
            }
        }

    }

    /**
     * Toggles the like shown on a row. The state, counter and icon change in onAnimationEnd of the
     * throb-in, and the throb-out then plays. For example, a liked story with 10 likes becomes
     * unliked with 9 and an outline icon. doCall true sends the request afterwards; LikeCallback
     * passes false to undo the toggle without sending another request.
     */
    private void updateLike(final StoryTag tag, final Boolean doCall) {
        final ImageView likeIcon = tag.likesIcon;
        final TextView likeCounter = tag.likesCounter;
        final Fin40StoryPreview story = tag.story;

        Animation throb = AnimationUtils.loadAnimation(this.getContext(), R.anim.throb_in);
        final Animation throb_shrink = AnimationUtils.loadAnimation(this.getContext(), R.anim.throb_out);

        throb.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (tag.is_liked) {
                    likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.vector_like));
                    story.ttl_likes--;
                    // When user_info is missing, it is created through the inner class on a
                    // throwaway preview so the liked flag has somewhere to go.
                    if (story.user_info == null)
                        story.user_info = (new Fin40StoryPreview()).new Fin40StoryUserLikes();
                    story.user_info.liked = false;
                    likeCounter.setText(String.valueOf(story.ttl_likes));
                    likeIcon.startAnimation(throb_shrink);
                    tag.is_liked = false;
                } else {
                    likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.vector_like_filled));
                    story.ttl_likes++;
                    if (story.user_info == null)
                        story.user_info = (new Fin40StoryPreview()).new Fin40StoryUserLikes();
                    story.user_info.liked = true;
                    likeCounter.setText(String.valueOf(story.ttl_likes));
                    likeIcon.startAnimation(throb_shrink);
                    tag.is_liked = true;
                }

                // doCall is a Boolean, and null counts as false.
                if (doCall != null && doCall) {
                    try {
                        JSONObject likeJson = new JSONObject();
                        likeJson.put("type", "story");
                        // Sends {"type": "story", "id": <story id>}. A JSONException is swallowed,
                        // which leaves the local toggle in place with no request sent.
                        likeJson.put("id", tag.story.id);
                        RetrofitApis.getFin40Apis(activity, activity.authToken).like(likeJson, new LikeCallback(tag));
                    } catch (JSONException e) {
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });

        likeIcon.startAnimation(throb);
    }

    /**
     * Holds a row's views plus the story bound to it. It is made once per inflated row and reused
     * when the row is recycled, and its listeners use StoryTag.this, so they act on whichever
     * story is bound at click time.
     */
    private class StoryTag {
        public long storyId;
        public Fin40StoryPreview story;
        public boolean is_liked = false;
        public boolean is_shared = false;
        public boolean is_commented = false;
        public TextView title, subtitle, storyDate, storySearchBlock;
        public ImageView thumbnail, likesIcon, sharesIcon, commentsIcon;
        public TextView likesCounter, sharesCounter, commentsCounter;
        public ViewGroup likeGroup, shareGroup, commentGroup;

        public StoryTag(ViewGroup root) {
            title = (TextView) root.findViewById(R.id.story_title);
            subtitle = (TextView) root.findViewById(R.id.story_subtitle);
            storyDate = (TextView) root.findViewById(R.id.story_date);
            storySearchBlock = (TextView) root.findViewById(R.id.story_search_block);
            thumbnail = (ImageView) root.findViewById(R.id.story_image);
            likesIcon = (ImageView) root.findViewById(R.id.likes_icon);
            sharesIcon = (ImageView) root.findViewById(R.id.shares_icon);
            commentsIcon = (ImageView) root.findViewById(R.id.comments_icon);
            likesCounter = (TextView) root.findViewById(R.id.likes_counter);
            sharesCounter = (TextView) root.findViewById(R.id.shares_counter);
            commentsCounter = (TextView) root.findViewById(R.id.comments_counter);
            likeGroup = (ViewGroup) root.findViewById(R.id.like_group);
            shareGroup = (ViewGroup) root.findViewById(R.id.share_group);
            commentGroup = (ViewGroup) root.findViewById(R.id.comment_group);

            likeGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without an auth token, a login prompt appears and the like does not change.
                    if (activity.authToken == null) {
                        activity.authToken = null;
                        showLoginSnackbar(layoutRoot);
                    } else {

                        updateLike(StoryTag.this, true);
                    }
                }
            });

            shareGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share count rises locally before any request. Without a token no request
                    // is sent, so the count stays raised; with one, ShareCallback lowers it again
                    // on failure.
                    activity.shareContent(StoryTag.this.story);

                    StoryTag.this.story.ttl_shares++;
                    sharesCounter.setText(String.valueOf(StoryTag.this.story.ttl_shares));

                    if (activity.authToken != null) {
                        try {
                            JSONObject shareJson = new JSONObject();
                            shareJson.put("id", StoryTag.this.story.id);
                            RetrofitApis.getFin40Apis(activity, activity.authToken).share(shareJson, new ShareCallback(StoryTag.this));
                        } catch (JSONException e) {
                        }
                    }
                }
            });

            commentGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the story through the three-argument showStory with true, while row
                    // taps in onClick use the two-argument form.
                    StoryFragment.showStory(activity, StoryTag.this.story.id, true);
                }
            });
        }
    }

    /**
     * The tag and story fields are scratch state overwritten by each getView call.
     */
    private class StoryAdapter extends ArrayAdapter<Fin40StoryPreview> {
        private int resourceId;
        private LayoutInflater layoutInflater;
        StoryTag tag;
        Fin40StoryPreview story;

        public StoryAdapter(Context context, int resource, List<Fin40StoryPreview> objects) {
            super(context, resource, objects);
            resourceId = resource;
            layoutInflater = (LayoutInflater ) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
        }

        @Override
        public long getItemId(int position) {
            // Uses the story's own id, and hasStableIds tells the list that these ids identify
            // items across data changes.
            return getItem(position).id;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            // Only freshly inflated rows get the click listener; recycled rows already have it.
            if (result == null) {
                result = layoutInflater.inflate(resourceId, parent, false);
                result.setOnClickListener(LearnFragment.this);
            }

            // A recycled row keeps its StoryTag, and every field below is overwritten for the new
            // position, including the is_* flags, so one story's state does not carry over to
            // another.
            tag = ((StoryTag) result.getTag());
            if (tag == null) {
                tag = new StoryTag((ViewGroup) result);
                result.setTag(tag);
            }

            story = getItem(position);
            tag.storyId = story.id;
            tag.story = story;

            tag.title.setText(story.title);

            // A null or empty subtitle hides its view; otherwise the view is filled and shown
            // again, in case a recycled row had hidden it.
            if (story.subtitle == null || story.subtitle.equals("")) {
                tag.subtitle.setVisibility(View.GONE);
            } else {
                tag.subtitle.setText(story.subtitle);
                tag.subtitle.setVisibility(View.VISIBLE);
            }

            if (story.getSearch_block() == null || story.getSearch_block().equals("")) {
                tag.storySearchBlock.setVisibility(View.GONE);
            } else {
                tag.storySearchBlock.setText(story.getSearch_block());
                tag.storySearchBlock.setVisibility(View.VISIBLE);
            }

            // publishDate is in seconds
            Date date = new Date(story.publishDate * 1000);
            // After conversion to milliseconds, the pattern gives an abbreviated month name, an
            // unpadded day and a four-digit year in the default locale.
            DateFormat formatter = new SimpleDateFormat("MMM d, yyyy");
            String dateFormatted = formatter.format(date);
            tag.storyDate.setText(dateFormatted);

            tag.likesCounter.setText(String.valueOf(story.ttl_likes));
            tag.sharesCounter.setText(String.valueOf(story.ttl_shares));
            tag.commentsCounter.setText(String.valueOf(story.ttl_comments));

            DebugModeLogger.log("Story Preview", "Thumbnail: " + story.mediaUrl());
            setImageOrHide(tag.thumbnail, story.mediaUrl());

            // The icon and is_liked are set on every bind from the story's own data, which is the
            // state updateLike toggles from.
            if (tag.story.doesUserLikeThisStory()) {
                tag.is_liked = true;
                tag.likesIcon.setImageDrawable(getResources().getDrawable(R.drawable.vector_like_filled));
            } else {
                tag.is_liked = false;
                tag.likesIcon.setImageDrawable(getResources().getDrawable(R.drawable.vector_like));
            }

            if (tag.story.didUserShareThisStory()) {
                tag.is_shared = true;
                tag.sharesIcon.setImageDrawable(getResources().getDrawable(R.drawable.vector_share_green));
            } else {
                tag.is_shared = false;
                tag.sharesIcon.setImageDrawable(getResources().getDrawable(R.drawable.vector_share));
            }

            if (tag.story.didUserCommentOnThisStory()) {
                tag.is_commented = true;
                tag.commentsIcon.setImageDrawable(getResources().getDrawable(R.drawable.vector_comment_green));
            } else {
                tag.is_commented = false;
                tag.commentsIcon.setImageDrawable(getResources().getDrawable(R.drawable.vector_comment));
            }

            return result;
        }
    }

    /**
     * Its cells are ImageOverlay views whose image is loaded with Picasso.
     */
    private class CategoryAdapter extends ArrayAdapter<Fin40Category> {
        private int resource;
        private LayoutInflater layoutInflater;

        public CategoryAdapter(Context context, int resource, List<Fin40Category> objects) {
            super(context, resource, objects);

            this.resource = resource;
            layoutInflater = (LayoutInflater ) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            if (result == null) {
                // Only newly inflated cells get their image height set to 0 and the click
                // listener.
                result = layoutInflater.inflate(resource, parent, false);
                ((ImageOverlay)result).imageView.getLayoutParams().height = 0;
                result.setOnClickListener(LearnFragment.this);
            }

            ImageOverlay imageOverlay = (ImageOverlay) result;
            Fin40Category category = getItem(position);
            // The tag is reset on every bind so that a recycled cell opens the category it now
            // shows.
            result.setTag(category);

            imageOverlay.setTitleText(category.title);

            Picasso.with(getContext()).load(category.mediaUrl()).into(imageOverlay.imageView);


            return result;
        }
    }

    /**
     * The like was already toggled locally. This callback undoes it through updateLike(tag, false)
     * unless the reply confirms it.
     */
    private class LikeCallback implements Callback<Response> {
        StoryTag tag;

        public LikeCallback(StoryTag tag) {
            super();
            this.tag = tag;
        }
        @Override
        public void success(Response result, Response response) {
            // A 401 inside success also invalidates the token, and parsing of the body still goes
            // on.
            if (response.getStatus() == 401) {
                activity.invalidateAuthToken(true, LearnFragment.this, layoutRoot);
            }

            try {
                // The body is read as raw bytes. {"success": true} keeps the like, while {} or
                // {"success": false} reverts it; a non-Boolean value such as {"success": "no"}
                // keeps it, and a body that is not JSON reverts it through the catch.
                JSONObject jsonData = new JSONObject(new String(((TypedByteArray) response.getBody()).getBytes()));
                // revert the optimistic like unless the server confirms it
                if (!jsonData.has("success") || (jsonData.has("success") && (jsonData.get("success") instanceof Boolean && !jsonData.getBoolean("success"))))
                    updateLike(tag, false);
            } catch (JSONException e) {
                updateLike(tag, false);
            }
        }
        @Override
        public void failure(RetrofitError retrofitError) {
            // A 401 also invalidates the token, and every failure reverts the like.
            if (retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 401) {
                activity.invalidateAuthToken(true, LearnFragment.this, layoutRoot);
            }

            updateLike(tag, false);
        }
    }

    /**
     * Success needs no action. Failure undoes the local share increment made in StoryTag's share
     * listener.
     */
    private class ShareCallback implements Callback<Response> {
        StoryTag tag;

        public ShareCallback (StoryTag tag) {
            super();
            this.tag = tag;
        }
        @Override
        public void success(Response result, Response response) {
        }
        @Override
        public void failure(RetrofitError retrofitError) {
            tag.story.ttl_shares--;
            tag.sharesCounter.setText(String.valueOf(tag.story.ttl_shares));
        }
    }

    @Override
    public void doSearch() {
        // The progress indicator is hidden again by either SearchCallback method.
        activity.showSearchProgress();

        try {
            JSONObject search = new JSONObject();
            // Sends {"search_term": <text in the activity's search field>}.
            search.put("search_term", activity.mSearchText.getText().toString());
            RetrofitApis.getFin40Apis(activity, activity.authToken).search(search, new SearchCallback());
        } catch (JSONException e) {}
    }

    /**
     * Swaps the adapter on the story list that drawStories created last, or on a new one when
     * there is none on screen.
     */
    private class SearchCallback implements Callback<List<Fin40StoryPreview>> {

        @Override
        public void success(List<Fin40StoryPreview> result, Response response) {
            // Progress is hidden before the list is touched.
            activity.hideSearchProgress();

            // The categories grid replaces the story list, so the list is put back to show results.
            if (storyList == null || storyList.getParent() == null) {
                storyList = (ListView) getLayoutInflater().inflate(R.layout.story_list, layoutRoot, false);
                layoutRoot.removeAllViews();
                layoutRoot.addView(storyList);
            }
            // The results get their own adapter. allStories and categoryStories are untouched, so
            // choosing a mode afterwards redraws the normal list.
            storyListAdapter = new LearnFragment.StoryAdapter(activity, R.layout.story_preview, result);
            storyList.setAdapter(storyListAdapter);

            // The previous search header is removed before a new one is added, so repeated
            // searches show only one header.
            storyList.removeHeaderView(listHeader);

            listHeader = getLayoutInflater().inflate(R.layout.search_result_header, layoutRoot, false);

            ((TextView) listHeader).setText("Search results for: " + activity.mSearchText.getText().toString() + " (" + result.size() + ")");

            storyList.addHeaderView(listHeader);

            storyListAdapter.notifyDataSetChanged();

            // The field is cleared only after the header has used its text.
            activity.mSearchText.setText("");
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // On failure the current list is kept as it is.
            activity.hideSearchProgress();
        }
    }

    @Override
    public String getMenuTitle() {
        return "Learn";
    }
}
