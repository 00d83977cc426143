/*
 * ContentApi: the content endpoints of the middleware stand-in (MiddlewareServer): dashboard,
 * stories, tips, events, quizzes, the contest, questions, notifications and subscriptions, and the
 * Retrofit calls search, like, comment, share and report. Answers are built from data.json and
 * from what earlier requests stored.
 */
package middleware;

import static middleware.MiddlewareServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class ContentApi {
    /** Event registrations by id; contest entries and asked questions in arrival order. */
    static final Map<Long, JsonObject> registrations = new HashMap<>();
    static final List<JsonObject> contestEntries = new ArrayList<>(), questions = new ArrayList<>();

    /** "Mon, March 5, 2017": replies show it without the weekday. */
    static String stamp(long epochSecond) {
        return new SimpleDateFormat("EEE, MMMM d, yyyy", Locale.US).format(new Date(1000L * epochSecond));
    }

    /**
     * A content stub for a {"type","id"[,"title","subtitle","media"]} reference of the data
     * file, filled from the item it points at when its type has items.
     */
    private static JsonObject stub(JsonObject ref) {
        String type = str(ref, "type");
        JsonObject item;
        switch (type) {
            case "contest":
            case "community": item = data.getAsJsonObject(type); break;
            case "story": item = byId("stories", num(ref, "id")); break;
            case "quiz": item = byId("quizzes", num(ref, "id")); break;
            case "tip":
            case "event": item = byId(type + "s", num(ref, "id")); break;
            default: item = ref;
        }
        JsonObject stub = o("id", found(item).get("id"), "contentType", type.toUpperCase(Locale.US));
        for (String key : new String[]{"title", "subtitle", "media"}) {
            JsonElement v = ref.has(key) ? ref.get(key) : item.get(key);
            if (null != v) stub.add(key, v.deepCopy());
        }
        return stub;
    }

    private static boolean unread(Req r, JsonElement ref) {
        return !r.device.read.contains(str(ref.getAsJsonObject(), "type") + "/" + num(ref.getAsJsonObject(), "id"));
    }

    /** Opening an item marks this device's notification of it read, with X-Fin40-New. */
    private static void opened(Req r, String type, long id) {
        for (JsonElement ref : list("notifications")) {
            JsonObject n = ref.getAsJsonObject();
            if (type.equals(str(n, "type")) && (!n.has("id") || id == num(n, "id")) && unread(r, n)) {
                r.device.read.add(type + "/" + num(n, "id"));
                r.isNew = true;
            }
        }
    }

    static JsonObject dashboard(Req r) {
        JsonObject board = data.getAsJsonObject("dashboard");
        JsonArray tiles = new JsonArray();
        board.getAsJsonArray("tiles").forEach(ref -> tiles.add(stub(ref.getAsJsonObject())));
        return o("id", 1, "notificationCount", list("notifications").stream().filter(n -> unread(r, n)).count(),
                "story", stub(o("type", "story", "id", board.get("story"))), "contentStubs", tiles);
    }

    static JsonArray notifications(Req r) {
        JsonArray json = new JsonArray();
        for (JsonElement ref : list("notifications")) {
            JsonObject n = stub(ref.getAsJsonObject());
            n.addProperty("isNew", unread(r, ref));
            json.add(n);
        }
        return json;
    }

    // ------------------------------------------------------------------------------ stories

    /** user_info tells what this user (if any) did with the story. */
    static JsonObject preview(JsonObject s, User u) {
        long id = num(s, "id");
        JsonObject p = pick(s, "id", "title", "subtitle", "media", "publishDate", "category");
        p.addProperty("contentType", "STORY");
        p.addProperty("ttl_likes", num(s, "ttl_likes"));
        p.addProperty("ttl_comments", s.getAsJsonArray("comments").size());
        p.addProperty("ttl_shares", num(s, "ttl_shares"));
        if (p.has("category")) p.add("category", byId("categories", num(s, "category")).deepCopy());
        JsonArray liked = new JsonArray();
        for (JsonElement c : s.getAsJsonArray("comments")) {
            if (null != u && u.likedComments.contains(num(c.getAsJsonObject(), "id"))) liked.add(c.getAsJsonObject().get("id"));
        }
        p.add("user_info", o("user_name", null == u ? "" : u.displayName(),
                "liked", null != u && u.likedStories.contains(id), "shared", null != u && u.sharedStories.contains(id),
                "commented", null != u && u.commentedStories.contains(id), "comments", liked));
        return p;
    }

    static JsonArray stories(Req r) {
        JsonArray json = new JsonArray();
        list("stories").forEach(s -> json.add(preview(s.getAsJsonObject(), r.user)));
        return json;
    }

    /** A story or tip (from the named list) with author, segments, related stories, comments. */
    static JsonObject story(Req r, String name, String type) {
        JsonObject s = found(byId(name, r.id()));
        opened(r, type.toLowerCase(Locale.US), r.id());
        JsonObject story = preview(s, r.user);
        story.addProperty("contentType", type);
        if (s.has("author")) story.add("author", byId("authors", num(s, "author")).deepCopy());
        JsonArray related = new JsonArray();
        s.getAsJsonArray("related").forEach(id -> related.add(stub(o("type", "story", "id", id))));
        story.add("relatedStories", related);
        story.add("comments", s.get("comments").deepCopy());
        story.add("segments", s.get("segments").deepCopy());
        if (s.has("citation")) story.add("citation", s.get("citation"));
        return story;
    }

    /** Stories whose title, subtitle or segment text holds the term; search_block quotes the text. */
    static JsonArray search(Req r) {
        String term = str(r.obj(), "search_term");
        JsonArray results = new JsonArray();
        if (blank(term)) return results;
        term = term.trim().toLowerCase(Locale.US);
        for (JsonElement e : list("stories")) {
            JsonObject s = e.getAsJsonObject();
            StringBuilder text = new StringBuilder();
            for (JsonElement segment : s.getAsJsonArray("segments")) {
                for (String key : new String[]{"title", "heading", "body"}) {
                    String v = str(segment.getAsJsonObject(), key);
                    if (null != v) text.append(v.replaceAll("<[^>]*>", "")).append(' ');
                }
            }
            String body = text.toString().trim();
            int at = body.toLowerCase(Locale.US).indexOf(term);
            if (0 <= at || (str(s, "title") + " " + str(s, "subtitle")).toLowerCase(Locale.US).contains(term)) {
                JsonObject p = preview(s, r.user);
                if (0 <= at) {
                    int from = body.lastIndexOf(' ', Math.max(0, at - 40)) + 1, to = body.indexOf(' ', at + term.length() + 60);
                    to = (to < 0) ? body.length() : to;
                    p.addProperty("search_block", (0 < from ? "..." : "") + body.substring(from, to) + (to < body.length() ? "..." : ""));
                }
                results.add(p);
            }
        }
        return results;
    }

    private static JsonObject findComment(long id) {
        for (JsonElement s : list("stories")) {
            for (JsonElement c : s.getAsJsonObject().getAsJsonArray("comments")) {
                if (id == num(c.getAsJsonObject(), "id")) return c.getAsJsonObject();
            }
        }
        throw new HttpError(404, "Comment not found");
    }

    /** Toggles this user's like of a story or comment, and its count. */
    static JsonObject like(Req r) {
        User u = r.needUser();
        long id = num(r.obj(), "id");
        boolean story = "story".equals(str(r.obj(), "type"));
        if (!story && !"comment".equals(str(r.obj(), "type"))) throw new HttpError(400, "Unknown like type");
        JsonObject item = story ? found(byId("stories", id)) : findComment(id);
        Set<Long> likes = story ? u.likedStories : u.likedComments;
        boolean liked = !likes.remove(id);
        if (liked) likes.add(id);
        item.addProperty("ttl_likes", Math.max(0, num(item, "ttl_likes") + (liked ? 1 : -1)));
        return o("success", true);
    }

    /** Adds a comment, or a reply to a comment of the same story; answers its id. */
    static JsonObject comment(Req r) {
        User u = r.needUser();
        JsonObject s = found(byId("stories", num(r.obj(), "story_id")));
        long parent = num(r.obj(), "comment_id");
        if (blank(str(r.obj(), "comment"))) throw new HttpError(400, "The comment is empty");
        boolean parentFound = 0 == parent;
        for (JsonElement c : s.getAsJsonArray("comments")) parentFound |= parent == num(c.getAsJsonObject(), "id");
        if (!parentFound) throw new HttpError(404, "Comment " + parent + " is not on this story");
        long id = nextId("comment");
        s.getAsJsonArray("comments").add(o("id", id, "reply_to", parent, "name", u.displayName(), "stamp", stamp(now()),
                "comment", str(r.obj(), "comment"), "ttl_likes", 0, "is_reported", false, "can_report", true));
        u.commentedStories.add(num(s, "id"));
        return o("comment_id", id);
    }

    static JsonObject share(Req r) {
        User u = r.needUser();
        JsonObject s = found(byId("stories", num(r.obj(), "id")));
        s.addProperty("ttl_shares", num(s, "ttl_shares") + 1);
        u.sharedStories.add(num(s, "id"));
        return o("success", true);
    }

    static JsonObject report(Req r) {
        findComment(num(r.obj(), "id")).addProperty("is_reported", true);
        return o("success", true);
    }

    // ------------------------------------------------------------------------------ events

    private static JsonObject eventPreview(JsonObject e) {
        JsonObject p = pick(e, "id", "title", "subtitle", "media", "startDate", "endDate");
        p.addProperty("contentType", "EVENT");
        p.add("location", found(byId("locations", num(e, "location"))).deepCopy());
        return p;
    }

    static JsonArray events() {
        JsonArray json = new JsonArray();
        for (JsonElement e : list("events")) {
            if (now() <= num(e.getAsJsonObject(), "endDate")) json.add(eventPreview(e.getAsJsonObject()));
        }
        return json;
    }

    static JsonObject event(Req r) {
        JsonObject e = found(byId("events", r.id())), event = eventPreview(e);
        opened(r, "event", r.id());
        event.add("description", e.get("description"));
        JsonArray presenters = new JsonArray();
        for (JsonElement id : e.getAsJsonArray("presenters")) {
            // EventFragment shows a presenter's bio as plain text
            JsonObject presenter = byId("authors", id.getAsLong()).deepCopy();
            if (null != str(presenter, "bio")) presenter.addProperty("bio", str(presenter, "bio").replaceAll("<[^>]*>", "").trim());
            presenters.add(presenter);
        }
        event.add("presenters", presenters);
        return event;
    }

    static JsonObject register(Req r) {
        JsonObject reg = r.obj(), e = byId("events", num(reg, "eventID"));
        if (null == e) return response("failed", "That event was not found", null);
        if (num(e, "endDate") < now()) return response("failed", "That event is over", null);
        if (blank(str(reg, "name")) || blank(str(reg, "email"))) return response("failed", "Please enter your name and email", null);
        long id = nextId("registration");
        registrations.put(id, o("id", id, "eventID", num(e, "id"), "name", str(reg, "name"), "email", str(reg, "email")));
        return response("success", "You have been registered for " + str(e, "title"), id);
    }

    static JsonObject cancel(Req r) {
        if (null == registrations.remove(r.id())) return response("failed", "That registration was not found", null);
        return response("success", "Your registration has been canceled", null);
    }

    // ------------------------------------------------------------------------------ quizzes

    /** A quiz as the app sees it, without the correct answers. */
    private static JsonObject publicQuiz(JsonObject q) {
        JsonObject quiz = pick(q, "id", "title", "subtitle", "media", "type", "beforeText");
        quiz.addProperty("contentType", "QUIZ");
        JsonArray questions = new JsonArray();
        q.getAsJsonArray("questions").forEach(e -> questions.add(pick(e.getAsJsonObject(), "id", "question", "answers")));
        quiz.add("questions", questions);
        return quiz;
    }

    static JsonArray quizzes() {
        JsonArray json = new JsonArray();
        list("quizzes").forEach(q -> json.add(stub(o("type", "quiz", "id", q.getAsJsonObject().get("id")))));
        return json;
    }

    static JsonObject quiz(Req r) {
        JsonObject q = found(byId("quizzes", r.id()));
        opened(r, "quiz", r.id());
        return publicQuiz(q);
    }

    /**
     * Grades the chosen answers (matched to questions by answer id) against the correct ones:
     * pass with at least passScore right (default: all), and a recap of the wrong ones.
     */
    private static JsonObject grade(JsonObject quiz, JsonObject submission, String passTitle, String failTitle) {
        Set<Long> chosen = new HashSet<>();
        if (null != submission && submission.has("answers")) {
            submission.getAsJsonArray("answers").forEach(a -> chosen.add(num(a.getAsJsonObject(), "id")));
        }
        JsonArray recap = new JsonArray();
        int right = 0, number = 0;
        for (JsonElement e : quiz.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject();
            String yours = "(no answer)", correct = null;
            for (JsonElement a : q.getAsJsonArray("answers")) {
                long id = num(a.getAsJsonObject(), "id");
                if (id == num(q, "correct")) correct = str(a.getAsJsonObject(), "answer");
                if (chosen.contains(id)) yours = str(a.getAsJsonObject(), "answer");
            }
            number++;
            if (chosen.contains(num(q, "correct"))) right++;
            else recap.add(o("question_number", number, "your_answer", yours, "correct_answer", correct, "question_text", str(q, "question")));
        }
        boolean pass = right >= (quiz.has("passScore") ? num(quiz, "passScore") : number);
        JsonObject result = response(pass ? "pass" : "fail", "You answered " + right + " of " + number + " questions correctly.",
                pass ? passTitle : failTitle);
        result.add("recap", recap);
        return result;
    }

    static JsonObject submitQuiz(Req r) {
        JsonObject q = byId("quizzes", num(r.obj(), "quizID"));
        return (null == q) ? response("failed", "That quiz was not found", null) : grade(q, r.obj(), "You passed!", "Not quite");
    }

    static JsonObject contest(Req r) {
        JsonObject c = data.getAsJsonObject("contest");
        opened(r, "contest", num(c, "id"));
        JsonObject contest = pick(c, "id", "title", "subtitle", "media", "beforeText", "contestRules");
        contest.addProperty("contentType", "CONTEST");
        if (c.has("quiz")) contest.add("quiz", publicQuiz(c.getAsJsonObject("quiz")));
        return contest;
    }

    /** An entry counts when the contest's quiz, if it has one, is passed; counted ones are kept. */
    static JsonObject enterContest(Req r) {
        JsonObject c = data.getAsJsonObject("contest"), entry = r.obj(), quiz = c.getAsJsonObject("quiz");
        if (num(entry, "contestID") != num(c, "id")) return response("failed", "That contest was not found", null);
        if (blank(str(entry, "email"))) return response("failed", "Please enter your email address", null);
        JsonObject result = response("success", "Your entry has been recorded.", "You're entered!");
        if (null != quiz) {
            result = grade(quiz, entry.getAsJsonObject("quiz"), "You're entered!", "Not entered");
            boolean pass = "pass".equals(str(result, "status"));
            result.addProperty("message", str(result, "message") + (pass ? " Your entry has been recorded."
                    : " You need " + num(quiz, "passScore") + " right to enter."));
            if (!pass) return result;
        }
        contestEntries.add(o("contestID", num(c, "id"), "email", str(entry, "email")));
        return result;
    }

    static JsonObject ask(Req r) {
        if (blank(str(r.obj(), "question"))) return response("failed", "Please enter a question", null);
        questions.add(pick(r.obj(), "question", "email"));
        return response("success", "Thank you! An expert will answer by email.", null);
    }

    static JsonObject community(Req r) {
        opened(r, "community", num(data.getAsJsonObject("community"), "id"));
        return data.getAsJsonObject("community").deepCopy();
    }

    // ------------------------------------------------------------------------------ device

    static JsonObject pushToken(Req r) {
        r.device.pushToken = str(r.obj(), "deviceToken");
        r.device.registered = !r.obj().has("isRegistered") || r.obj().get("isRegistered").getAsBoolean();
        return response("success", null, null);
    }

    static JsonArray subscriptions(Req r) {
        JsonArray json = new JsonArray();
        for (JsonElement e : list("subscriptions")) {
            JsonObject s = e.getAsJsonObject();
            json.add(o("id", num(s, "id"), "title", str(s, "title"),
                    "isSubscribed", r.device.subscriptions.getOrDefault(num(s, "id"), s.get("isSubscribed").getAsBoolean())));
        }
        return json;
    }

    /** Keeps each topic's choice, per device, from the whole list; a topic no longer offered fails it. */
    static JsonObject subscribe(Req r) {
        if (null == r.body || !r.body.isJsonArray()) throw new HttpError(400, "A JSON array of subscriptions is required");
        for (JsonElement e : r.body.getAsJsonArray()) {
            if (null == byId("subscriptions", num(e.getAsJsonObject(), "id"))) return response("failed", "That topic is no longer offered", null);
        }
        for (JsonElement e : r.body.getAsJsonArray()) {
            JsonObject s = e.getAsJsonObject();
            if (s.has("isSubscribed")) {
                r.device.subscriptions.put(num(s, "id"), s.get("isSubscribed").getAsBoolean());
            }
        }
        return response("success", "Your subscriptions have been updated", null);
    }
}
