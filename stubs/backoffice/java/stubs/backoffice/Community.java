/*
 * Part of the stand-in for the app's back office (for local runs and tests): app users and what
 * they do - accounts, likes, comments, ratings and the reports made from them, the social feed,
 * notification tokens, delivery reports and history. Starts from data.json and keeps every change
 * in memory until the server stops.
 */
package stubs.backoffice;

import static stubs.backoffice.BackOfficeServer.ago;
import static stubs.backoffice.BackOfficeServer.now;
import static stubs.backoffice.BackOfficeServer.obj;
import static stubs.backoffice.Content.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import stubs.backoffice.BackOfficeServer.HttpError;
import stubs.backoffice.BackOfficeServer.Req;

final class Community {

    /** Approval state of comments and posts, as in APIInterface.kt (-1 refused, 0 pending). */
    private static final int APPROVED = 1;
    private static final String[] USER_KEYS = {"appUserId", "userId", "user_id"};
    private static final String[] USER_FIELDS =
        {"id", "name", "phoneNumber", "email", "image", "traced", "isPublic", "approved", "options"};

    private record Comment(int id, String kind, int itemId, int userId, String text, int state, String created) {
    }

    private record Rating(String kind, int itemId, int userId, int value, String updated) {
    }

    private record FeedComment(int userId, String text, String created) {
    }

    private static final class Post {
        int id;
        int userId;
        int state;
        String text;
        String photo;
        String created;
        final Set<Integer> likedBy = new LinkedHashSet<>();
        final List<FeedComment> comments = new ArrayList<>();
    }

    private final Content content;
    private final BackOfficeServer server;
    private final List<JsonObject> users;
    /** "kind/itemId" (kind info, agenda or poi) to the ids of the users who like it. */
    private final Map<String, Set<Integer>> likes = new HashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Rating> ratings = new ArrayList<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<JsonObject> notifications;
    /** Notification token to {"platform", "appUserId"} (-1 when nobody is signed in). */
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final List<JsonObject> deliveries = new ArrayList<>();
    private int lastUser;
    private int lastComment;
    private int lastPost;

    Community(JsonObject data, Content content, BackOfficeServer server) {
        this.content = content;
        this.server = server;
        users = Content.records(data, "users");
        users.forEach(u -> lastUser = Math.max(lastUser, u.get("id").getAsInt()));
        for (JsonObject l : Content.records(data, "likes")) {
            likes.computeIfAbsent(str(l, "kind") + "/" + num(l, "itemId"), k -> new LinkedHashSet<>()).add(num(l, "userId"));
        }
        content.infoShape = i -> {
            JsonObject served = i.deepCopy();
            served.addProperty("N_LIKES", likes.getOrDefault("info/" + num(i, "ID"), Set.of()).size());
            return served;
        };
        for (JsonObject c : Content.records(data, "comments")) {
            comments.add(new Comment(num(c, "id"), str(c, "kind"), num(c, "itemId"), num(c, "userId"), str(c, "text"),
                num(c, "state"), ago(c)));
            lastComment = Math.max(lastComment, num(c, "id"));
        }
        for (JsonObject r : Content.records(data, "ratings")) {
            ratings.add(new Rating(str(r, "kind"), num(r, "itemId"), num(r, "userId"), num(r, "rating"), ago(r)));
        }
        for (JsonObject o : Content.records(data, "posts")) {
            Post p = new Post();
            p.id = num(o, "id");
            p.userId = num(o, "userId");
            p.state = num(o, "state");
            p.text = str(o, "text");
            p.photo = str(o, "photo");
            p.created = ago(o);
            o.getAsJsonArray("likedBy").forEach(id -> p.likedBy.add(id.getAsInt()));
            for (JsonElement e : o.getAsJsonArray("comments")) {
                JsonObject c = e.getAsJsonObject();
                p.comments.add(new FeedComment(num(c, "userId"), str(c, "text"), ago(c)));
            }
            posts.add(p);
            lastPost = Math.max(lastPost, p.id);
        }
        notifications = Content.records(data, "notifications");
        notifications.forEach(n -> n.addProperty("Date", ago(n)));
    }

    void routes(BackOfficeServer s) {
        s.api("POST", "AppUser/RegisterAppUser", this::register);
        s.api("POST", "AppUser/AppUserLogin", this::login);
        s.api("POST", "AppUser/GoogleLogin", r -> socialLogin(r.json(), "google"));
        s.api("POST", "AppUser/FacebookLogin", r -> socialLogin(r.json(), "facebook"));
        s.api("GET", "AppUser/GetAppUser", this::getUser);
        s.api("POST", "AppUser/UpdateAppUser", this::updateUser);
        s.api("POST", "AppUser/UpdateAppUserPicture", this::updatePicture);
        s.api("PUT", "AppUser/AppUserLogout", this::logout);
        s.api("DELETE", "AppUser/DeleteAppUser", r -> deleteUser(r.intParam("appUserId")));
        s.api("GET", "AppUser/RecoverAppUserPassword", r -> {
            if (byEmail(r.param("appUserEmail")) == null) {
                throw new HttpError(404, new JsonPrimitive("App User not found."));
            }
            return null;
        });
        s.api("GET", "User/GetAllUsers", r -> {
            JsonArray result = new JsonArray();
            users.stream().filter(u -> u.get("isPublic").getAsBoolean() && u.get("approved").getAsBoolean())
                .sorted(Comparator.comparing(u -> str(u, "name"))).forEach(u -> result.add(userJson(u, false)));
            return result;
        });

        s.api("POST", "AppUser/PostToken", this::postToken);
        s.api("POST", "Notifications/DeliveryReport", this::deliveryReport);
        s.api("GET", "Notifications/NotificationHistory", r -> history(r.param("device_token"), 0, Integer.MAX_VALUE));
        s.api("GET", "PushNotification/GetHistory", r -> history(r.param("target"), r.intParam("page", 0), r.intParam("records", 20)));

        s.api("POST", "Info/PostLike", r -> like(r.json(), "info", content.infos, "infoId", "info_id", "itemId", "id"));
        s.api("POST", "Info/PostDislike", r -> dislike(r.json(), "info", "infoId", "info_id", "itemId", "id"));
        s.api("POST", "Agenda/PostLike", r -> like(r.json(), "agenda", content.calendar, "agendaId", "agenda_ID", "itemId", "id"));
        s.api("POST", "Agenda/PostDislike", r -> dislike(r.json(), "agenda", "agendaId", "agenda_ID", "itemId", "id"));
        s.api("POST", "Experience/PostLike", r -> like(r.json(), "poi", content.pois, "poiId", "poi_id", "itemId", "id"));
        s.api("GET", "Info/GetLikesByUser", r -> likedBy(r.intParam("user_id"), "info"));
        s.api("GET", "Agenda/GetLikesByUser", r -> likedBy(r.intParam("user_id"), "agenda"));
        s.api("GET", "User/GetLikesByUser", r -> obj("info", likedBy(r.intParam("user_id"), "info"),
            "agenda", likedBy(r.intParam("user_id"), "agenda"), "poi", likedBy(r.intParam("user_id"), "poi")));

        s.api("GET", "Experience/GetComments",
            r -> comments(experienceKind(r.intParam("poi_id")), r.intParam("poi_id"), r.intParam("user_id", -1)));
        s.api("POST", "Experience/PostComment", r -> postComment(r.json(), "poi", "poiId", "poi_id", "itemId"));
        s.api("DELETE", "Experience/DeleteComment", r -> {
            JsonObject b = r.json();
            return deleteComment(List.of("poi", "info"), intField(b, "id", "commentId", "comment_id"), intField(b, USER_KEYS));
        });
        s.api("GET", "Agenda/GetComments", r -> comments("agenda", r.intParam("agenda_id"), r.intParam("user_id", -1)));
        s.api("POST", "Agenda/PostComment", r -> postComment(r.json(), "agenda", "agenda_ID", "agendaId", "itemId"));
        s.api("DELETE", "Agenda/DeleteComment", r -> deleteComment(List.of("agenda"), r.intParam("comment_id"), r.intParam("user_id")));

        s.api("GET", "Experience/GetReviews", r -> ratings(experienceKind(r.intParam("id")), r.intParam("id")));
        s.api("POST", "Experience/PostReview", r -> postRating(r.json(), "poi", "poiId", "poi_id", "itemId"));
        s.api("GET", "Agenda/GetRatings", r -> ratings("agenda", r.intParam("id")));
        s.api("POST", "Agenda/PostRating", r -> postRating(r.json(), "agenda", "agenda_ID", "agendaId", "itemId"));
        s.api("GET", "Experience/GetReports", r -> {
            JsonArray reports = new JsonArray();
            content.poiIds(r.param("category")).forEach(id -> reports.add(report("poi", id)));
            return reports;
        });
        s.api("GET", "Experience/GetPoiReport", r -> report("poi", existing(content.pois, "point of interest", r.intParam("id"))));
        s.api("GET", "Info/GetReport", r -> report("info", existing(content.infos, "info", r.intParam("id"))));

        s.api("GET", "SocialFeed/GetFeedPosts", r -> feed(r, -1));
        s.api("GET", "SocialFeed/GetFeedPostsFromAppUser", r -> feed(r, userId(r.intParam("appUserId"))));
        s.api("GET", "SocialFeed/GetFeedComments", r -> {
            JsonArray result = new JsonArray();
            page(newestFirst(post(r.intParam("postId")).comments), r.intParam("page", 0), r.intParam("records", 10))
                .forEach(c -> result.add(feedCommentJson(c)));
            return result;
        });
        s.api("POST", "SocialFeed/PostLikeDislike", r -> likePost(r.json()));
        s.api("POST", "Feed/PostFeedDislike", r -> {
            post(r.intParam("post_id")).likedBy.remove(r.intParam("user_id"));
            return null;
        });
        s.api("POST", "SocialFeed/PostSocialFeed", r -> newPost(r.json()));
        s.api("POST", "Feed/EditFeedPost", this::editPost);
        s.api("POST", "Feed/PostFeedComment", r -> {
            Post p = post(r.intParam("post_id"));
            JsonObject b = r.json();
            p.comments.add(new FeedComment(userId(intField(b, USER_KEYS)), required(b, "text", "comment", "commentBody"), now()));
            return null;
        });
        s.api("GET", "Feed/DeleteFeedPost", r -> {
            posts.remove(ownPost(r.intParam("post_id"), r.intParam("user_id")));
            return null;
        });
    }

    // ---- accounts ----

    /** A taken e-mail is a 409 with the plain-text body "conflict". */
    private JsonElement register(Req r) {
        JsonObject b = r.json();
        String email = text(b, "email");
        String password = text(b, "password");
        if (email == null || !email.contains("@") || password == null) {
            throw new HttpError(400, new JsonPrimitive("Invalid data."));
        }
        if (byEmail(email) != null) {
            throw HttpError.text(409, "conflict");
        }
        JsonObject u = newUser(text(b, "name"), email, text(b, "image", "picture"));
        u.addProperty("password", password);
        device(b, u);
        return userJson(u, true);
    }

    /** Errors are JSON strings: 404 "App User not found.", 400 "Invalid login.". */
    private JsonElement login(Req r) {
        JsonObject b = r.json();
        String email = text(b, "email");
        JsonObject u = email == null ? null : byEmail(email);
        if (u == null) {
            throw new HttpError(404, new JsonPrimitive("App User not found."));
        }
        if (str(u, "password") == null || !str(u, "password").equals(text(b, "password"))) {
            throw new HttpError(400, new JsonPrimitive("Invalid login."));
        }
        device(b, u);
        return userJson(u, true);
    }

    /** Finds the user by "socialId" (else e-mail) for that network, then by e-mail, else creates one, approved at once. */
    private JsonElement socialLogin(JsonObject b, String network) {
        String email = text(b, "email");
        String key = text(b, "socialId") != null ? text(b, "socialId") : email;
        if (key == null) {
            throw new HttpError(400, new JsonPrimitive("Invalid data."));
        }
        JsonObject u = users.stream().filter(x -> network.equals(str(x, "social")) && key.equals(str(x, "socialId")))
            .findFirst().orElse(email == null ? null : byEmail(email));
        if (u == null) {
            u = newUser(text(b, "name"), email, text(b, "picture", "image"));
            u.addProperty("approved", true);
        }
        u.addProperty("social", network);
        u.addProperty("socialId", key);
        device(b, u);
        return userJson(u, true);
    }

    /** Unknown user: 404 with no body; a user_hash not made from this user's id and guid: 401. */
    private JsonElement getUser(Req r) {
        int id = r.intParam("user_id");
        JsonObject u = find(id);
        if (u == null) {
            throw new HttpError(404, null);
        }
        String hash = r.header("user_hash");
        if (hash == null || !hashMatches(hash, id + str(u, "guid"))) {
            throw new HttpError(401, null);
        }
        return userJson(u, true);
    }

    /** Checks a Utils.hashGenerator value "iterations:salt:key" (Base64 PBKDF2WithHmacSHA1 of id + guid). */
    private static boolean hashMatches(String hash, String secret) {
        try {
            String[] parts = hash.split(":");
            byte[] salt = Base64.getDecoder().decode(parts[1]);
            byte[] expected = Base64.getDecoder().decode(parts[2]);
            PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, Integer.parseInt(parts[0]), expected.length * 8);
            byte[] actual = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return parts.length == 3 && MessageDigest.isEqual(actual, expected);
        } catch (Exception e) {
            return false;
        }
    }

    /** Body keys as UserProfile sends them (Email, Name, phoneNumber, picture, IS_PUBLIC), any case. */
    private JsonElement updateUser(Req r) {
        JsonObject u = user(r.intParam("appUserId"));
        JsonObject b = r.json();
        String email = text(b, "email");
        if (email != null && !email.contains("@")) {
            throw new HttpError(400, new JsonPrimitive("Invalid data."));
        }
        if (email != null && byEmail(email) != null && byEmail(email) != u) {
            throw HttpError.text(409, "conflict");
        }
        String[][] fields = {{"email", "email"}, {"name", "name"}, {"picture", "image"}, {"image", "image"},
            {"phoneNumber", "phoneNumber"}, {"IS_PUBLIC", "isPublic"}, {"isPublic", "isPublic"}, {"traced", "traced"},
            {"options", "options"}};
        for (String[] f : fields) {
            JsonElement value = field(b, f[0]);
            boolean blank = value != null && value.isJsonPrimitive() && value.getAsString().isBlank();
            if (value == null || blank && !f[1].equals("phoneNumber")) {
                continue;
            }
            boolean flag = f[1].equals("isPublic") || f[1].equals("traced");
            u.add(f[1], flag ? new JsonPrimitive(value.getAsBoolean()) : value.deepCopy());
        }
        return userJson(u, true);
    }

    /** Keeps the base64 picture as a file under /images/ and answers its URL as a JSON string. */
    private JsonElement updatePicture(Req r) throws Exception {
        JsonObject b = r.json();
        JsonObject u = user(intField(b, "appUserId", "userId", "user_id", "id"));
        String picture = required(b, "image", "photo", "picture", "base64");
        u.addProperty("image", server.saveUpload(picture, "user" + u.get("id").getAsInt()));
        return u.get("image");
    }

    private JsonElement logout(Req r) {
        int id = userId(r.intParam("user_id"));
        JsonObject device = devices.get(r.param("token", ""));
        if (device != null && device.get("appUserId").getAsInt() == id) {
            device.addProperty("appUserId", -1);
        }
        return null;
    }

    /** Removes the user with their likes, comments, ratings and posts. */
    private JsonElement deleteUser(int id) {
        users.remove(user(id));
        likes.values().forEach(set -> set.remove(id));
        comments.removeIf(c -> c.userId() == id);
        ratings.removeIf(x -> x.userId() == id);
        posts.removeIf(p -> p.userId == id);
        for (Post p : posts) {
            p.likedBy.remove(id);
            p.comments.removeIf(c -> c.userId() == id);
        }
        devices.values().stream().filter(d -> d.get("appUserId").getAsInt() == id).forEach(d -> d.addProperty("appUserId", -1));
        return null;
    }

    private JsonObject newUser(String name, String email, String image) {
        String shown = name != null ? name : email != null ? email.substring(0, email.indexOf('@')) : "user" + (lastUser + 1);
        JsonObject u = obj("id", ++lastUser, "name", shown, "email", email, "phoneNumber", "", "image", image, "traced", false,
            "isPublic", true, "approved", false, "options", new JsonArray(), "guid", UUID.randomUUID().toString());
        users.add(u);
        return u;
    }

    /** The user as the app reads it; the guid (the secret of user_hash) only for the user's own calls. */
    private static JsonObject userJson(JsonObject u, boolean own) {
        JsonObject o = new JsonObject();
        for (String key : USER_FIELDS) {
            if (u.has(key)) {
                o.add(key, u.get(key).deepCopy());
            }
        }
        if (own) {
            o.add("guid", u.get("guid"));
        }
        return o;
    }

    private JsonObject find(int id) {
        return users.stream().filter(u -> u.get("id").getAsInt() == id).findFirst().orElse(null);
    }

    private JsonObject user(int id) {
        JsonObject u = find(id);
        if (u == null) {
            throw HttpError.notFound("App User not found.");
        }
        return u;
    }

    /** The id of an existing user, else a 404. */
    private int userId(int id) {
        return user(id).get("id").getAsInt();
    }

    private JsonObject byEmail(String email) {
        return users.stream().filter(u -> email.equalsIgnoreCase(str(u, "email"))).findFirst().orElse(null);
    }

    // ---- notifications ----

    private void device(JsonObject b, JsonObject u) {
        if (text(b, "deviceToken") != null) {
            String platform = text(b, "deviceType") != null ? text(b, "deviceType") : "android";
            devices.put(text(b, "deviceToken"), obj("platform", platform, "appUserId", u.get("id")));
        }
    }

    private JsonElement postToken(Req r) {
        JsonObject b = r.json();
        JsonElement userId = field(b, USER_KEYS);
        int owner = userId != null && find(userId.getAsInt()) != null ? userId.getAsInt() : -1;
        String platform = text(b, "platform") != null ? text(b, "platform") : "android";
        devices.put(required(b, "token", "deviceToken"), obj("platform", platform, "appUserId", owner));
        return null;
    }

    private JsonElement deliveryReport(Req r) {
        JsonObject b = r.json();
        int id = intField(b, "notificationId", "notification_id", "id");
        if (notifications.stream().noneMatch(n -> n.get("ID").getAsInt() == id)) {
            throw HttpError.notFound("No notification " + id);
        }
        deliveries.add(obj("notificationId", id, "token", text(b, "token", "deviceToken"), "at", now()));
        return null;
    }

    /** The notifications sent to everyone or to this token (listed in "tokens"), newest first, paged. */
    private JsonElement history(String token, int page, int records) {
        List<JsonObject> mine = notifications.stream()
            .filter(n -> !n.has("tokens") || n.getAsJsonArray("tokens").contains(new JsonPrimitive(token)))
            .sorted(Comparator.comparing((JsonObject n) -> str(n, "Date")).reversed())
            .collect(Collectors.toList());
        JsonArray result = new JsonArray();
        page(mine, page, records).forEach(result::add);
        return result;
    }

    // ---- likes ----

    /** Toggles the user's like: {"totalLikes": n, "isLike": whether the user now likes it}. */
    private JsonElement like(JsonObject b, String kind, List<JsonObject> items, String... itemKeys) {
        int userId = userId(intField(b, USER_KEYS));
        int itemId = existing(items, kind, intField(b, itemKeys));
        Set<Integer> set = likes.computeIfAbsent(kind + "/" + itemId, k -> new LinkedHashSet<>());
        boolean isLike = set.add(userId);
        if (!isLike) {
            set.remove(userId);
        }
        return obj("totalLikes", set.size(), "isLike", isLike);
    }

    /** Removes the user's like and answers the number of likes left. */
    private JsonElement dislike(JsonObject b, String kind, String... itemKeys) {
        int userId = userId(intField(b, USER_KEYS));
        Set<Integer> set = likes.computeIfAbsent(kind + "/" + intField(b, itemKeys), k -> new LinkedHashSet<>());
        set.remove(userId);
        return new JsonPrimitive(set.size());
    }

    private JsonArray likedBy(int userId, String kind) {
        userId(userId);
        TreeSet<Integer> ids = new TreeSet<>();
        likes.forEach((key, set) -> {
            if (key.startsWith(kind + "/") && set.contains(userId)) {
                ids.add(Integer.parseInt(key.substring(kind.length() + 1)));
            }
        });
        JsonArray result = new JsonArray();
        ids.forEach(result::add);
        return result;
    }

    // ---- comments, ratings, reports ----

    /** Approved comments, plus the asking user's own pending or refused ones; newest first. */
    private JsonElement comments(String kind, int itemId, int viewer) {
        JsonArray result = new JsonArray();
        comments.stream().filter(c -> c.kind().equals(kind) && c.itemId() == itemId && (c.state() == APPROVED || c.userId() == viewer))
            .sorted(Comparator.comparing(Comment::created).thenComparing(Comment::id).reversed())
            .forEach(c -> result.add(author(c.userId(), "id", c.id(), kind.equals("agenda") ? "agenda_ID" : "poiId", c.itemId(),
                "commentBody", c.text(), "lastUpdated", c.created(), "approved", c.state() == APPROVED, "state", c.state())));
        return result;
    }

    /** New comments are approved at once; answers the new comment's id. */
    private JsonElement postComment(JsonObject b, String route, String... itemKeys) {
        int userId = userId(intField(b, USER_KEYS));
        int itemId = intField(b, itemKeys);
        String kind = commented(route, itemId);
        comments.add(new Comment(++lastComment, kind, itemId, userId, required(b, "commentBody", "text"), APPROVED, now()));
        return new JsonPrimitive(lastComment);
    }

    /** Only the author deletes a comment (else 403); answers 1. */
    private JsonElement deleteComment(List<String> kinds, int commentId, int userId) {
        Comment c = comments.stream().filter(x -> kinds.contains(x.kind()) && x.id() == commentId).findFirst()
            .orElseThrow(() -> HttpError.notFound("No comment " + commentId));
        if (c.userId() != userId) {
            throw new HttpError(403, BackOfficeServer.message("Only the author can delete this comment"));
        }
        comments.remove(c);
        return new JsonPrimitive(1);
    }

    private JsonElement ratings(String kind, int itemId) {
        JsonArray result = new JsonArray();
        ratings.stream().filter(x -> x.kind().equals(kind) && x.itemId() == itemId)
            .sorted(Comparator.comparing(Rating::updated).reversed())
            .forEach(x -> result.add(author(x.userId(), kind.equals("agenda") ? "agenda_ID" : "poiId", x.itemId(),
                "rating", x.value(), "RATING", x.value(), "LAST_UPDATED", x.updated())));
        return result;
    }

    /** One rating (1 to 5, under "rating" or "RATING") per user and item; a new one replaces the old, 0 removes it. */
    private JsonElement postRating(JsonObject b, String route, String... itemKeys) {
        int userId = userId(intField(b, USER_KEYS));
        int itemId = intField(b, itemKeys);
        String kind = commented(route, itemId);
        int value = b.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase("rating"))
            .mapToInt(e -> e.getValue().getAsInt()).max().orElse(0);
        if (value < 0 || value > 5) {
            throw HttpError.bad("rating must be from 0 to 5");
        }
        ratings.removeIf(x -> x.kind().equals(kind) && x.itemId() == itemId && x.userId() == userId);
        if (value > 0) {
            ratings.add(new Rating(kind, itemId, userId, value, now()));
        }
        return null;
    }

    private JsonObject report(String kind, int itemId) {
        double average = ratings.stream().filter(x -> x.kind().equals(kind) && x.itemId() == itemId)
            .mapToInt(Rating::value).average().orElse(0);
        long approved = comments.stream().filter(c -> c.kind().equals(kind) && c.itemId() == itemId && c.state() == APPROVED).count();
        return obj(kind + "Id", itemId, "averageRatingValue", Math.round(average * 100) / 100.0, "totalComments", approved,
            "totalLikes", likes.getOrDefault(kind + "/" + itemId, Set.of()).size());
    }

    /** A comment or rating: appUserId, appUserName and appUserImage of its author, then the other pairs. */
    private JsonObject author(int userId, Object... pairs) {
        JsonObject u = find(userId);
        JsonObject o = obj("appUserId", userId, "appUserName", u == null ? null : u.get("name"),
            "appUserImage", u == null ? null : u.get("image"));
        obj(pairs).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    // ---- social feed ----

    /** Approved posts of everyone (author -1) or all posts of one author; newest first, paged. */
    private JsonElement feed(Req r, int author) {
        int viewer = author != -1 ? author : r.intParam("appUserId", -1);
        List<Post> list = posts.stream().filter(p -> author == -1 ? p.state == APPROVED : p.userId == author)
            .sorted(Comparator.comparing((Post p) -> p.created).thenComparingInt(p -> p.id).reversed())
            .collect(Collectors.toList());
        JsonArray result = new JsonArray();
        page(list, r.intParam("page", 0), r.intParam("records", 10)).forEach(p -> result.add(postJson(p, viewer)));
        return result;
    }

    /** Sets ("like": true/false) or else toggles the user's like of "postId". */
    private JsonElement likePost(JsonObject b) {
        Post p = post(intField(b, "postId", "post_id"));
        int userId = userId(intField(b, USER_KEYS));
        JsonElement like = field(b, "like", "isLike", "liked");
        if (like == null ? !p.likedBy.contains(userId) : like.getAsBoolean()) {
            p.likedBy.add(userId);
        } else {
            p.likedBy.remove(userId);
        }
        return postJson(p, userId);
    }

    /** {"appUserId", "text", "photo" (base64, optional)}; new posts are approved at once. */
    private JsonElement newPost(JsonObject b) throws Exception {
        Post p = new Post();
        p.userId = userId(intField(b, USER_KEYS));
        p.text = text(b, "text");
        String photo = text(b, "photo");
        if (p.text == null && photo == null) {
            throw HttpError.bad("A post needs a text or a photo");
        }
        p.id = ++lastPost;
        p.state = APPROVED;
        p.created = now();
        p.photo = photo == null ? null : server.saveUpload(photo, "post" + p.id);
        posts.add(p);
        return postJson(p, p.userId);
    }

    /** The author changes "text" and/or "photo" (base64; "" removes it). */
    private JsonElement editPost(Req r) throws Exception {
        Post p = ownPost(r.intParam("post_id"), r.intParam("user_id"));
        JsonObject b = r.json();
        if (text(b, "text") != null) {
            p.text = text(b, "text");
        }
        if (field(b, "photo") != null) {
            p.photo = text(b, "photo") == null ? null : server.saveUpload(text(b, "photo"), "post" + p.id);
        }
        return postJson(p, p.userId);
    }

    private Post post(int id) {
        return posts.stream().filter(p -> p.id == id).findFirst().orElseThrow(() -> HttpError.notFound("No post " + id));
    }

    private Post ownPost(int id, int userId) {
        Post p = post(id);
        if (p.userId != userId) {
            throw new HttpError(403, BackOfficeServer.message("Only the author can change this post"));
        }
        return p;
    }

    private JsonObject postJson(Post p, int viewer) {
        JsonObject u = find(p.userId);
        JsonArray list = new JsonArray();
        newestFirst(p.comments).forEach(c -> list.add(feedCommentJson(c)));
        return obj("ID", p.id, "CREATED_ON", p.created, "STATE", p.state, "PHOTO", p.photo, "LIKES", p.likedBy.size(),
            "TEXT", p.text, "USER_ID", p.userId, "USER_NAME", u == null ? null : u.get("name"),
            "USER_PICTURE", u == null ? null : u.get("image"), "Comments", list, "LIKED", p.likedBy.contains(viewer));
    }

    private JsonObject feedCommentJson(FeedComment c) {
        JsonObject u = find(c.userId());
        return obj("USER_ID", c.userId(), "USER_PHOTO", u == null ? null : u.get("image"),
            "USER_NAME", u == null ? null : u.get("name"), "TEXT", c.text(), "CREATED_ON", c.created());
    }

    private static List<FeedComment> newestFirst(List<FeedComment> list) {
        List<FeedComment> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    // ---- helpers ----

    /** The Experience ("poi") routes take a place's id or an info's (their ids do not overlap). */
    private String experienceKind(int id) {
        return Content.exists(content.infos, id) ? "info" : "poi";
    }

    /** The kind of the item that a comment or rating on route ("poi" or "agenda") is about; a 404 if it does not exist. */
    private String commented(String route, int itemId) {
        String kind = route.equals("poi") ? experienceKind(itemId) : route;
        existing(kind.equals("agenda") ? content.calendar : kind.equals("info") ? content.infos : content.pois, kind, itemId);
        return kind;
    }

    /** The id, if a live record of items has it; else a 404. */
    private static int existing(List<JsonObject> items, String kind, int id) {
        if (!Content.exists(items, id)) {
            throw HttpError.notFound("No " + kind + " " + id);
        }
        return id;
    }

    private static <T> List<T> page(List<T> list, int page, int records) {
        if (page < 0 || records < 1) {
            throw HttpError.bad("page must be 0 or more and records 1 or more");
        }
        long from = (long) page * records;
        return from >= list.size() ? List.of() : list.subList((int) from, (int) Math.min(list.size(), from + records));
    }

    private static int num(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    /** The first of keys (without case) present in o with a non-null value. */
    private static JsonElement field(JsonObject o, String... keys) {
        for (String key : keys) {
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                if (e.getKey().equalsIgnoreCase(key) && !e.getValue().isJsonNull()) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    /** The first of keys holding a number of 0 or more (the app sends -1 for "none"); else 400. */
    private static int intField(JsonObject o, String... keys) {
        for (String key : keys) {
            JsonElement e = field(o, key);
            if (e != null && e.getAsInt() >= 0) {
                return e.getAsInt();
            }
        }
        throw HttpError.bad("Missing " + keys[0]);
    }

    /** The first of keys holding a non-blank string, trimmed; else null. */
    private static String text(JsonObject o, String... keys) {
        JsonElement e = field(o, keys);
        String s = e == null ? null : e.getAsString().trim();
        return s == null || s.isEmpty() ? null : s;
    }

    private static String required(JsonObject o, String... keys) {
        String s = text(o, keys);
        if (s == null) {
            throw HttpError.bad("Missing " + keys[0]);
        }
        return s;
    }
}
