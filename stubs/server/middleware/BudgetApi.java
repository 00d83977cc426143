/*
 * BudgetApi: the Budget Tracker endpoints of the middleware stand-in (MiddlewareServer): sign-up
 * and login handing out tokens, and per user the overview with level and badges, months whose
 * budgets carry the month's transaction totals, budgets, transactions and challenges.
 */
package middleware;

import static middleware.MiddlewareServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

class BudgetApi {

    static User addUser(String username, String password, String name, String email) {
        User u = new User();
        u.id = nextId("user");
        u.username = username;
        u.password = password;
        u.name = name;
        u.email = email;
        users.put(username.toLowerCase(Locale.US), u);
        return u;
    }

    /** A new token on every login; earlier ones stay valid. */
    private static JsonObject loggedIn(User u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        return response("success", "Welcome " + u.displayName(), token);
    }

    /** Budget Tracker posts answer 200 with this: RestDataSource shows any error status as 404. */
    private static JsonObject mustLogIn() {
        return response("failed", "You must be logged in", null);
    }

    static JsonObject login(Req r) {
        String username = str(r.obj(), "username");
        User u = blank(username) ? null : users.get(username.trim().toLowerCase(Locale.US));
        if (null == u || !u.password.equals(str(r.obj(), "accessToken"))) {
            return response("failed", "Invalid username or password", null);
        }
        return loggedIn(u);
    }

    static JsonObject signup(Req r) {
        JsonObject form = r.obj();
        String username = str(form, "username"), password = str(form, "accessToken");
        if (blank(username) || blank(password)) return response("failed", "Please enter a username and password", null);
        if (users.containsKey(username.trim().toLowerCase(Locale.US))) return response("failed", "That username is already taken", null);
        return loggedIn(addUser(username.trim(), password, str(form, "name"), str(form, "email")));
    }

    // ------------------------------------------------------------------------------ budgets

    private static JsonObject find(List<JsonObject> items, long id) {
        for (JsonObject item : items) {
            if (id == num(item, "id")) return item;
        }
        return null;
    }

    private static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /** The sum of the user's transactions in this budget in this month (yyyyMM). */
    private static double total(User u, long budgetId, String month) {
        double total = 0;
        for (JsonObject t : u.transactions) {
            if (budgetId == num(t, "budget") && month.equals(yearMonth(num(t, "transactionDate")))) total += dbl(t, "amount");
        }
        return cents(total);
    }

    private static JsonObject budgetJson(User u, JsonObject b, String month) {
        JsonObject json = b.deepCopy();
        json.addProperty("monthlyTotal", total(u, num(b, "id"), month));
        return json;
    }

    private static JsonObject monthJson(User u, String month) {
        JsonArray income = new JsonArray(), expense = new JsonArray();
        for (JsonObject b : u.budgets) {
            if (!"DELETE".equals(str(b, "status"))) {
                ("INCOME".equals(str(b, "budgetType")) ? income : expense).add(budgetJson(u, b, month));
            }
        }
        return o("id", Long.parseLong(month), "incomeBudgets", income, "expenseBudgets", expense);
    }

    static JsonObject month(Req r) {
        User u = r.needUser();
        String month = r.hasArg() ? r.args.get(0) : "";
        if (!month.matches("\\d{4}(0[1-9]|1[0-2])")) throw new HttpError(404, "No month " + month);
        return monthJson(u, month);
    }

    static JsonObject overview(Req r) {
        User u = r.needUser();
        String month = yearMonth(now());
        List<String> over = new ArrayList<>();
        for (JsonObject b : u.budgets) {
            if ("ACTIVE".equals(str(b, "status")) && "EXPENSE".equals(str(b, "budgetType"))
                    && dbl(b, "monthlyTarget") < total(u, num(b, "id"), month)) {
                over.add(str(b, "label"));
            }
        }
        int points = 0;
        JsonArray badges = new JsonArray();
        for (JsonElement e : list("challenges")) {
            JsonObject c = challengeJson(u, e.getAsJsonObject());
            if ("PASS".equals(str(c, "status"))) {
                points += num(c, "pointReward");
                badges.add(c);
            }
        }
        // the first level whose target is still ahead, or the last one
        JsonObject level = null;
        for (JsonElement e : list("levels")) {
            level = e.getAsJsonObject();
            if (points < num(level, "pointTarget")) break;
        }
        JsonObject userLevel = pick(level, "id", "label", "description", "pointTarget", "image");
        userLevel.addProperty("pointTotal", points);
        String status = u.budgets.isEmpty() ? "Create a budget to get started."
                : over.isEmpty() ? "You're on track this month!" : "You're over budget in " + String.join(", ", over) + ".";
        return o("id", 0, "statusMessage", status,
                "user", o("id", u.id, "username", u.username, "name", u.displayName(), "email", u.email,
                        "level", userLevel, "badges", badges),
                "currentMonth", monthJson(u, month));
    }

    static JsonObject saveBudget(Req r) {
        if (null == r.user) return mustLogIn();
        JsonObject form = r.obj(), b;
        if (blank(str(form, "label"))) return response("failed", "Please enter a name", null);
        if (0 == num(form, "id")) {
            b = o("id", nextId("budget"), "status", "ACTIVE");
            r.user.budgets.add(b);
        } else if (null == (b = find(r.user.budgets, num(form, "id")))) {
            return response("failed", "That budget was not found", null);
        }
        b.addProperty("label", str(form, "label").trim());
        b.addProperty("icon", num(form, "icon"));
        b.addProperty("color", num(form, "color") & 0xffffff);
        b.addProperty("monthlyTarget", dbl(form, "monthlyTarget"));
        b.addProperty("budgetType", "INCOME".equalsIgnoreCase(str(form, "budgetType")) ? "INCOME" : "EXPENSE");
        if (null != str(form, "status")) b.addProperty("status", str(form, "status").toUpperCase(Locale.US));
        return response("success", "Budget saved", num(b, "id"));
    }

    // ------------------------------------------------------------------------------ transactions

    /** The user's transactions, in one budget when one is named, newest first. */
    static JsonArray transactions(Req r) {
        User u = r.needUser();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : u.transactions) {
            if (!r.hasArg() || r.id() == num(t, "budget")) list.add(t);
        }
        list.sort((a, b) -> Long.compare(num(b, "transactionDate"), num(a, "transactionDate")));
        JsonArray json = new JsonArray();
        for (JsonObject t : list) {
            JsonObject tx = t.deepCopy();
            JsonObject b = find(u.budgets, num(t, "budget"));
            tx.remove("budget");
            if (null != b) tx.add("budget", budgetJson(u, b, yearMonth(num(t, "transactionDate"))));
            json.add(tx);
        }
        return json;
    }

    static JsonObject saveTransaction(Req r) {
        if (null == r.user) return mustLogIn();
        JsonObject form = r.obj(), t;
        JsonObject b = find(r.user.budgets, num(form.getAsJsonObject("budget"), "id"));
        if (null == b || "DELETE".equals(str(b, "status"))) return response("failed", "Please choose a budget", null);
        if (0 == num(form, "id")) {
            t = o("id", nextId("transaction"));
            r.user.transactions.add(t);
        } else if (null == (t = find(r.user.transactions, num(form, "id")))) {
            return response("failed", "That transaction was not found", null);
        }
        t.addProperty("description", blank(str(form, "description")) ? "" : str(form, "description"));
        t.addProperty("amount", dbl(form, "amount"));
        t.addProperty("transactionDate", 0 == num(form, "transactionDate") ? now() : num(form, "transactionDate"));
        t.addProperty("budget", num(b, "id"));
        return response("success", "Transaction saved", num(t, "id"));
    }

    // ------------------------------------------------------------------------------ challenges

    static long midnight(long daysAgo) {
        return LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    /** An enrollment runs the challenge's "days" from start, with this spending target. */
    static JsonObject enrollment(long budgetId, long start, JsonObject challenge, double target) {
        return o("budget", budgetId, "startDate", start, "endDate", start + num(challenge, "days") * DAY - 1, "target", target);
    }

    /**
     * A challenge with this user's state: INACTIVE until enrolled; then FAIL once the linked
     * budget's spending since the start is over target, else ACTIVE until the end and PASS after.
     */
    private static JsonObject challengeJson(User u, JsonObject c) {
        JsonObject json = pick(c, "id", "label", "longTitle", "description", "rules", "pointReward", "image");
        JsonObject e = u.enrollments.get(num(c, "id"));
        String status = "INACTIVE";
        long daysLeft = num(c, "days");
        if (null != e) {
            long now = now(), end = num(e, "endDate");
            double total = 0;
            for (JsonObject t : u.transactions) {
                long at = num(t, "transactionDate");
                if (num(t, "budget") == num(e, "budget") && num(e, "startDate") <= at && at <= end) total += dbl(t, "amount");
            }
            total = cents(total);
            status = (dbl(e, "target") < total) ? "FAIL" : (end < now) ? "PASS" : "ACTIVE";
            if ("ACTIVE".equals(status)) daysLeft = (end - now) / DAY + 1;
            json.add("target", e.get("target"));
            json.addProperty("total", total);
            json.add("startDate", e.get("startDate"));
            json.add("endDate", e.get("endDate"));
            JsonObject b = find(u.budgets, num(e, "budget"));
            if (null != b) json.add("budget", budgetJson(u, b, yearMonth(now)));
        }
        json.addProperty("status", status);
        json.addProperty("daysLeft", daysLeft);
        return json;
    }

    /** All challenges, or the one named, with this user's state. */
    static JsonElement challenges(Req r) {
        User u = r.needUser();
        if (r.hasArg()) return challengeJson(u, found(byId("challenges", r.id())));
        JsonArray json = new JsonArray();
        list("challenges").forEach(c -> json.add(challengeJson(u, c.getAsJsonObject())));
        return json;
    }

    /** Starts (or restarts) a challenge today on an expense budget; the target is the budget's
     * monthly target times the challenge's share, for its days out of 30. */
    static JsonObject enroll(Req r) {
        if (null == r.user) return mustLogIn();
        JsonObject form = r.obj(), c = byId("challenges", num(form, "id"));
        if (null == c) return response("failed", "That challenge was not found", null);
        if ("PASS".equals(str(challengeJson(r.user, c), "status"))) return response("failed", "You have already completed this challenge", null);
        JsonObject chosen = form.getAsJsonObject("budget"), b = find(r.user.budgets, num(chosen, "id"));
        if (null == b || !"EXPENSE".equals(str(b, "budgetType")) || "DELETE".equals(str(b, "status"))) {
            return response("failed", "Please choose an expense budget", null);
        }
        double monthly = (0 < dbl(chosen, "monthlyTarget")) ? dbl(chosen, "monthlyTarget") : dbl(b, "monthlyTarget");
        double target = cents(monthly * dbl(c, "share") * num(c, "days") / 30);
        r.user.enrollments.put(num(c, "id"), enrollment(num(b, "id"), midnight(0), c, target));
        return response("success", "Challenge started", null);
    }
}
