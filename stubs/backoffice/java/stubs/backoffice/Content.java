/*
 * Part of the stand-in for the app's back office (for local runs and tests): the content the
 * start-up sync downloads (infos, highlights, subcategories, calendar, points of interest, tags,
 * publicity), plus token, update priority, files, parameters, store link and dynamic menus, all
 * read from data.json. The update calls return only what changed after the asked date, in the
 * asked language, one page at a time.
 */
package stubs.backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import stubs.backoffice.BackOfficeServer.HttpError;
import stubs.backoffice.BackOfficeServer.Req;

final class Content {

    final List<JsonObject> infos;
    final List<JsonObject> calendar;
    final List<JsonObject> pois;
    /** How an info is served (Community adds its likes at the time of the request). */
    Function<JsonObject, JsonObject> infoShape;
    private final List<JsonObject> subcategories;
    private final List<JsonObject> tags;
    private final List<JsonObject> publicity;
    private final List<JsonObject> files;
    private final List<JsonObject> menus;
    private final JsonArray parameters;
    private final JsonObject appUpdate;
    private final JsonObject storeLinks;
    private final Instant loadedAt = Instant.now();

    Content(JsonObject data) {
        infos = records(data, "infos");
        calendar = records(data, "calendar");
        pois = records(data, "pois");
        subcategories = records(data, "subcategories");
        tags = records(data, "tags");
        publicity = records(data, "publicity");
        files = records(data, "files");
        menus = records(data, "dynamicMenus");
        parameters = data.getAsJsonArray("parameters");
        appUpdate = data.getAsJsonObject("appUpdate");
        storeLinks = data.getAsJsonObject("storeLinks");
        // Event and publicity dates are given in days from today, so they stay current.
        for (JsonObject c : calendar) {
            String start = day(c, "startOffsetDays", 0) + "T" + str(c, "startTime") + ":00";
            c.addProperty("DATE", start);
            c.addProperty("TIME", str(c, "startTime"));
            c.addProperty("end_date", c.has("endTime")
                ? day(c, "endOffsetDays", c.get("startOffsetDays").getAsInt()) + "T" + str(c, "endTime") + ":00" : start);
        }
        for (JsonObject p : publicity) {
            p.addProperty("startDate", day(p, "startOffsetDays", 0) + "T00:00:00");
            p.addProperty("endDate", day(p, "endOffsetDays", 0) + "T23:59:59");
        }
    }

    void routes(BackOfficeServer s) {
        s.api("POST", "security/token", this::token);
        s.api("GET", "App/GetUpdate", this::updatePriority);
        s.api("GET", "User/GetStoreLink", this::storeLink);
        s.api("GET", "Event/GetParameters", r -> parameters);
        s.api("GET", "Event/GetFilesByCategory", this::files);
        s.api("GET", "Experience/GetDynamicMenus", r -> sorted(menus, o -> langOk(o, r.param("lang", "pt")), "id"));
        s.api("GET", "Info/GetUpdatesAndDeletes", r -> updates(r, infos, matching("CATEGORY", r.param("theme")), true, infoShape));
        s.api("GET", "Info/GetUpdatesAndDeletesHighlights", r -> {
            String tag = r.param("tag", "");
            return updates(r, infos, o -> isTrue(o.get("HIGHLIGHTED")) && (tag.isEmpty() || hasTag(o, tag)), true, infoShape);
        });
        s.api("GET", "Info/GetUpdatesAndDeletesSubcategories",
            r -> updates(r, subcategories, matching("PARENT_NAME", r.param("theme")), true, null));
        s.api("GET", "Agenda/GetUpdatesAndDeletes", r -> updates(r, calendar, o -> true, true, null));
        s.api("GET", "Experience/GetUpdatesAndDeletesTags", r -> updates(r, tags, o -> true, true, null));
        s.api("GET", "Experience/GetUpdatesAndDeletesPOI",
            r -> updates(r, pois, matching("categoryName", r.param("category")), true, null));
        s.api("GET", "Advertising/GetUpdatesAndDeletes", r -> {
            int width = r.intParam("width", 0);
            return updates(r, publicity, o -> true, false, o -> withImageFor(o, width));
        });
    }

    // ---- the update calls ----

    /**
     * The records matching the call that changed after "date", in "lang" (when byLang), sorted by
     * id and cut to page "page" (from 0) of "records"; "deletes" lists the matching ids deleted
     * after "date"; "date" is now, to be sent back on the next sync.
     */
    private JsonObject updates(Req r, List<JsonObject> all, Predicate<JsonObject> match, boolean byLang,
                               Function<JsonObject, JsonObject> shape) {
        Instant since = r.timeParam("date", Instant.EPOCH);
        int page = r.intParam("page", 0);
        int records = r.intParam("records", 100);
        if (page < 0 || records < 1) {
            throw HttpError.bad("page must be 0 or more and records 1 or more");
        }
        String lang = byLang ? r.param("lang", "pt") : null;
        String now = BackOfficeServer.UTC.format(Instant.now());
        List<JsonObject> changed = new ArrayList<>();
        TreeSet<Integer> deleted = new TreeSet<>();
        for (JsonObject o : all) {
            if (!match.test(o)) {
                continue;
            }
            if (o.has("deletedAt")) {
                if (BackOfficeServer.parseTime(str(o, "deletedAt")).isAfter(since)) {
                    deleted.add(id(o));
                }
            } else if ((lang == null || langOk(o, lang)) && updatedAt(o).isAfter(since)) {
                changed.add(o);
            }
        }
        changed.sort(Comparator.comparingInt(Content::id));
        JsonArray updates = new JsonArray();
        for (int i = page * records; i < Math.min(changed.size(), (page + 1) * records); i++) {
            updates.add(shape == null ? changed.get(i) : shape.apply(changed.get(i)));
        }
        JsonArray deletes = new JsonArray();
        deleted.forEach(id -> deletes.add(BackOfficeServer.obj("DELETED_ID", id)));
        return BackOfficeServer.obj("updates", updates, "deletes", deletes, "date", now);
    }

    /** The publicity with the narrowest of its "adImages" at least width wide (else the widest). */
    private static JsonObject withImageFor(JsonObject ad, int width) {
        List<JsonObject> images = new ArrayList<>();
        ad.getAsJsonArray("adImages").forEach(e -> images.add(e.getAsJsonObject()));
        images.sort(Comparator.comparingInt(i -> i.get("width").getAsInt()));
        JsonObject copy = ad.deepCopy();
        copy.add("adImage", images.stream().filter(i -> i.get("width").getAsInt() >= width).findFirst()
            .orElse(images.isEmpty() ? null : images.get(images.size() - 1)));
        return copy;
    }

    private static Predicate<JsonObject> matching(String key, String value) {
        return o -> same(str(o, key), value);
    }

    private static boolean hasTag(JsonObject info, String tag) {
        if (!info.has("TAGS_many")) {
            return false;
        }
        for (JsonElement e : info.getAsJsonArray("TAGS_many")) {
            JsonObject t = e.getAsJsonObject();
            if (same(str(t, "name"), tag) || String.valueOf(id(t)).equals(tag)) {
                return true;
            }
        }
        return false;
    }

    // ---- the other start-up calls ----

    /** OAuth-style password grant; there are no real credentials, any non-empty pair is accepted. */
    private JsonElement token(Req r) {
        if (!"password".equals(r.param("grant_type", ""))) {
            throw new HttpError(400, BackOfficeServer.obj("error", "unsupported_grant_type"));
        }
        r.param("username");
        r.param("password");
        String token = UUID.randomUUID().toString().replace("-", "");
        return BackOfficeServer.obj("access_token", token, "token_type", "bearer", "expires_in", 86400);
    }

    /** {"priority": 0..3}: below "force" 3, below "critical" 2, below "latest" 1, else 0. */
    private JsonElement updatePriority(Req r) {
        int version = r.intParam("appVersion");
        String platform = r.param("platform").toLowerCase(Locale.ROOT);
        r.param("appUserId", "");
        if (!appUpdate.has(platform)) {
            throw HttpError.notFound("Unknown platform " + platform);
        }
        JsonObject rule = appUpdate.getAsJsonObject(platform);
        int priority = version < rule.get("force").getAsInt() ? 3
            : version < rule.get("critical").getAsInt() ? 2
            : version < rule.get("latest").getAsInt() ? 1 : 0;
        return BackOfficeServer.obj("priority", priority);
    }

    private JsonElement storeLink(Req r) {
        String platform = r.param("platform").toLowerCase(Locale.ROOT);
        if (!storeLinks.has(platform)) {
            throw HttpError.notFound("Unknown platform " + platform);
        }
        return BackOfficeServer.obj("link", storeLinks.get(platform));
    }

    /** Files of a category, by "order"; the picture is under "image", "sourceLink" and "file". */
    private JsonElement files(Req r) {
        String category = r.param("category");
        JsonArray result = new JsonArray();
        for (JsonElement e : sorted(files, o -> same(str(o, "category"), category), "order")) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            f.add("orderValue", f.get("order"));
            f.add("sourceLink", f.get("image"));
            f.add("file", f.get("image"));
            result.add(f);
        }
        return result;
    }

    // ---- lookups for Community ----

    /** Whether list has a live (not deleted) record with this id, in any language. */
    static boolean exists(List<JsonObject> list, int id) {
        return list.stream().anyMatch(o -> !o.has("deletedAt") && id(o) == id);
    }

    /** Ids of the live points of interest of a category. */
    List<Integer> poiIds(String category) {
        TreeSet<Integer> ids = new TreeSet<>();
        for (JsonObject o : pois) {
            if (!o.has("deletedAt") && same(str(o, "categoryName"), category)) {
                ids.add(id(o));
            }
        }
        return new ArrayList<>(ids);
    }

    // ---- helpers ----

    /**
     * The records under key; a record's "translations" ({"en": {fields}}) become extra records
     * with those fields and that language.
     */
    static List<JsonObject> records(JsonObject data, String key) {
        List<JsonObject> list = new ArrayList<>();
        if (data.has(key)) {
            for (JsonElement e : data.getAsJsonArray(key)) {
                JsonObject o = e.getAsJsonObject();
                list.add(o);
                if (o.has("translations")) {
                    for (Map.Entry<String, JsonElement> t : o.getAsJsonObject("translations").entrySet()) {
                        JsonObject copy = o.deepCopy();
                        copy.remove("translations");
                        for (Map.Entry<String, JsonElement> field : t.getValue().getAsJsonObject().entrySet()) {
                            copy.add(field.getKey(), field.getValue().deepCopy());
                        }
                        copy.addProperty(o.has("LANGUAGE_ID") ? "LANGUAGE_ID" : "lang", t.getKey());
                        list.add(copy);
                    }
                }
            }
        }
        return list;
    }

    private static JsonArray sorted(List<JsonObject> list, Predicate<JsonObject> match, String orderKey) {
        JsonArray result = new JsonArray();
        list.stream().filter(o -> !o.has("deletedAt") && match.test(o))
            .sorted(Comparator.comparingInt(o -> o.get(orderKey).getAsInt())).forEach(result::add);
        return result;
    }

    static int id(JsonObject o) {
        return (o.has("ID") ? o.get("ID") : o.get("id")).getAsInt();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** "LAST_UPDATE_ON" where the app has it, else "updatedAt"; records with neither: start time. */
    private Instant updatedAt(JsonObject o) {
        String t = o.has("LAST_UPDATE_ON") ? str(o, "LAST_UPDATE_ON") : str(o, "updatedAt");
        return t == null ? loadedAt : BackOfficeServer.parseTime(t);
    }

    /** Records without a language ("LANGUAGE_ID" or "lang") are in every language. */
    private static boolean langOk(JsonObject o, String lang) {
        String own = o.has("LANGUAGE_ID") ? str(o, "LANGUAGE_ID") : str(o, "lang");
        return own == null || own.equalsIgnoreCase(lang);
    }

    private static boolean isTrue(JsonElement e) {
        return e != null && !e.isJsonNull() && (e.getAsString().equalsIgnoreCase("true") || e.getAsString().equals("1"));
    }

    /** Names compare without case and accents: "Notícias" is "noticias". */
    static boolean same(String a, String b) {
        return a != null && b != null && plain(a).equals(plain(b));
    }

    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).trim();
    }

    private static String day(JsonObject o, String key, int fallback) {
        return LocalDate.now().plusDays(o.has(key) ? o.get(key).getAsInt() : fallback).toString();
    }
}
