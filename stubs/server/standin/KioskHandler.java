package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.zalnevia.pdfviewer.PDFSecurity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the kiosk REST server: GET /kiosk/<method>/<path>/?<params>, answers computed from
 * kiosk.json beside this class. Every answer is HTTP 200 JSON; a failure is the server's envelope
 * {"error":{"code":n,"message":"..."}}. Under /kiosk/download/ are the issue covers (PNGs) and the
 * page files: PDFs written with PDFBox, one PDF page per text of the page, encrypted with the
 * password PDFSecurity gives for the publication, the issue and its challenge.
 *
 * Data: "publications", each with the publication's own fields and its "issues" (ids unique over
 * all publications). An issue holds the fields the server sends (id, title, date, description,
 * challenge, productKeys, subscriptionStatus, ...) and its "pages", each {"texts": [...]} and
 * optionally "password" (the page is encrypted with that one instead). The handler adds
 * publicationTitle, thumbnail, productKeys ([] if absent) and, in content/, the pages with their
 * names, URLs and sizes. For a signed-in user (ssid) an issue of his own is PURCHASED (1).
 *
 * Also in the data: "notification" (id, created, active, and a url under /kiosk/ or a message),
 * "users" (name, username, email, password as lowercase hex SHA-256, ids of their "issues"),
 * "gifts" (id, sender's username, recipient's e-mail, created, issue id) and "giftLimit", the
 * number of gifts a user may send. Users, sessions and gifts live in memory from there on.
 */
class KioskHandler implements HttpHandler {

    private static final String DOWNLOAD = StandInServer.URL + "kiosk/download/";

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject mData;
    private final Map<String, byte[]> mPageFiles = new HashMap<>();
    private final Map<String, JsonObject> mSessions = new HashMap<>();
    private final JsonArray mUsers;
    private final JsonArray mGifts;

    KioskHandler() throws IOException {
        try (Reader reader = Files.newBufferedReader(new File(StandInServer.DATA, "kiosk.json").toPath(), StandardCharsets.UTF_8)) {
            mData = JsonParser.parseReader(reader).getAsJsonObject();
        }
        mUsers = mData.getAsJsonArray("users").deepCopy();
        mGifts = mData.getAsJsonArray("gifts").deepCopy();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        List<String> path = new ArrayList<>();
        for (String part : exchange.getRequestURI().getPath().substring("/kiosk/".length()).split("/")) {
            if (!part.isEmpty()) {
                path.add(part);
            }
        }
        Map<String, String> params = StandInServer.params(exchange);
        String method = path.isEmpty() ? "" : path.get(0);
        if (method.equals("download")) {
            download(exchange, path);
            return;
        }
        JsonObject answer;
        JsonObject user = user(params);
        if (method.equals("issues") && path.size() == 2) {
            answer = issues(path.get(1), params, user);
        } else if (method.equals("content") && path.size() == 3) {
            answer = content(path.get(1), path.get(2), user);
        } else if (method.equals("publications1")) {
            answer = publications(user);
        } else if (method.equals("categories")) {
            answer = categories();
        } else if (method.equals("notifications")) {
            answer = notification();
        } else if (method.equals("login")) {
            answer = login(params);
        } else if (method.equals("registerUser")) {
            answer = register(params);
        } else if (method.equals("sendLostPassword")) {
            answer = lostPassword(params);
        } else if (method.equals("checkgift")) {
            answer = user == null ? error(3, "Niste prijavljeni.") : gifts(user);
        } else if (method.equals("sendgift")) {
            answer = user == null ? error(3, "Niste prijavljeni.") : sendGift(user, params);
        } else if (method.equals("processgift")) {
            answer = user == null ? error(3, "Niste prijavljeni.") : processGift(user, params);
        } else {
            answer = error(1, "Neznana zahteva: " + exchange.getRequestURI().getPath());
        }
        StandInServer.replyJson(exchange, mGson.toJson(answer));
    }

    /** issues/<publication>: its issues dated up to endDate, newest first, at most limit of them. */
    private JsonObject issues(String name, Map<String, String> params, JsonObject user) {
        JsonObject data = publication(name);
        if (data == null) {
            return error(2, "Publikacija " + name + " ne obstaja.");
        }
        String endDate = params.containsKey("endDate") ? normalizeDate(params.get("endDate")) : null;
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : Integer.MAX_VALUE;

        List<JsonObject> all = issuesNewestFirst(data);
        JsonArray issues = new JsonArray();
        for (JsonObject issue : all) {
            if (issues.size() < limit && (endDate == null || normalizeDate(issue.get("date").getAsString()).compareTo(endDate) <= 0)) {
                issues.add(issue(data, issue, user));
            }
        }
        JsonObject publication = data.deepCopy();
        publication.add("issues", issues);
        publication.add("lastIssue", issue(data, all.get(0), user));
        JsonObject answer = new JsonObject();
        answer.add("publication", publication);
        return answer;
    }

    /** content/<publication>/<issue>: the issue with its pages. */
    private JsonObject content(String name, String issueId, JsonObject user) throws IOException {
        JsonObject publication = publication(name);
        JsonObject data = publication == null ? null : issueIn(publication, issueId);
        if (data == null) {
            return error(2, "Izdaja " + issueId + " ne obstaja.");
        }
        JsonObject issue = issue(publication, data, user);
        JsonArray pages = new JsonArray();
        JsonArray pagesData = data.getAsJsonArray("pages");
        for (int i = 0; i < pagesData.size(); i++) {
            JsonObject page = new JsonObject();
            page.addProperty("name", pageName(i));
            page.addProperty("mimetype", "application/pdf");
            page.addProperty("position", i);
            page.addProperty("type", 0);
            page.addProperty("size", pageFile(publication, data, i).length);
            JsonArray urls = new JsonArray();
            urls.add(DOWNLOAD + issueId + "/" + pageName(i));
            page.add("urls", urls);
            pages.add(page);
        }
        issue.add("pages", pages);
        JsonObject answer = new JsonObject();
        answer.add("issue", issue);
        return answer;
    }

    /** publications1: every publication with its newest issue. */
    private JsonObject publications(JsonObject user) {
        JsonArray publications = new JsonArray();
        for (JsonElement data : mData.getAsJsonArray("publications")) {
            JsonObject publication = data.getAsJsonObject().deepCopy();
            publication.remove("issues");
            publication.add("lastIssue", issue(data.getAsJsonObject(), issuesNewestFirst(data.getAsJsonObject()).get(0), user));
            publications.add(publication);
        }
        JsonObject answer = new JsonObject();
        answer.add("publications", publications);
        return answer;
    }

    /** categories: the publications' categories, each once. */
    private JsonObject categories() {
        JsonArray categories = new JsonArray();
        for (JsonElement publication : mData.getAsJsonArray("publications")) {
            JsonElement category = publication.getAsJsonObject().get("category");
            if (category != null && !categories.contains(category)) {
                categories.add(category);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("categories", categories);
        return answer;
    }

    /** notifications: the notification with its url made absolute, {} if there is none. */
    private JsonObject notification() {
        if (!mData.has("notification")) {
            return new JsonObject();
        }
        JsonObject notification = mData.getAsJsonObject("notification").deepCopy();
        if (notification.has("url")) {
            notification.addProperty("url", StandInServer.URL + "kiosk/" + notification.get("url").getAsString());
        }
        return notification;
    }

    /** login: username and the password's hash; a new session. */
    private synchronized JsonObject login(Map<String, String> params) {
        JsonObject user = userWith("username", params.get("username"));
        if (user == null || !user.get("password").getAsString().equals(params.get("password"))) {
            return error(5, "Napačno uporabniško ime ali geslo.");
        }
        return session(user);
    }

    /** registerUser: a new user (name, email, username, password hash), signed in. */
    private synchronized JsonObject register(Map<String, String> params) {
        for (String field : new String[] {"name", "email", "username", "password"}) {
            if (params.get(field) == null || params.get(field).trim().isEmpty()) {
                return error(2, "Manjka podatek: " + field + ".");
            }
        }
        if (userWith("username", params.get("username")) != null) {
            return error(2, "Uporabniško ime " + params.get("username") + " je že zasedeno.");
        }
        if (userWith("email", params.get("email")) != null) {
            return error(2, "E-poštni naslov " + params.get("email") + " je že v uporabi.");
        }
        JsonObject user = new JsonObject();
        for (String field : new String[] {"name", "email", "username", "password"}) {
            user.addProperty(field, params.get(field));
        }
        user.add("issues", new JsonArray());
        mUsers.add(user);
        return session(user);
    }

    /** sendLostPassword: username or e-mail; says where the new password went. */
    private synchronized JsonObject lostPassword(Map<String, String> params) {
        String input = params.get("username") == null ? "" : params.get("username").trim();
        JsonObject user = userWith("username", input);
        if (user == null) {
            user = userWith("email", input);
        }
        if (user == null) {
            return error(2, "Uporabnik " + input + " ne obstaja.");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("message", "Novo geslo smo poslali na " + user.get("email").getAsString() + ".");
        return answer;
    }

    /** checkgift: the gifts waiting for the user. */
    private synchronized JsonObject gifts(JsonObject user) {
        JsonArray gifts = new JsonArray();
        for (JsonElement element : mGifts) {
            JsonObject gift = element.getAsJsonObject();
            if (!gift.has("processed") && gift.get("recipient").getAsString().equalsIgnoreCase(user.get("email").getAsString())) {
                JsonObject publication = publicationOf(gift.get("issue").getAsString());
                JsonObject issue = issue(publication, issueIn(publication, gift.get("issue").getAsString()), user);
                issue.addProperty("publication", publication.get("name").getAsString());
                JsonObject answer = new JsonObject();
                answer.addProperty("id", gift.get("id").getAsString());
                answer.addProperty("sender", userWith("username", gift.get("sender").getAsString()).get("name").getAsString());
                answer.addProperty("created", gift.get("created").getAsString());
                answer.add("issue", issue);
                gifts.add(answer);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("gifts", gifts);
        return answer;
    }

    /** sendgift: the issue to another user's e-mail, while the sender has gifts left. */
    private synchronized JsonObject sendGift(JsonObject user, Map<String, String> params) {
        String email = params.get("email") == null ? "" : params.get("email").trim();
        if (params.get("issue") == null || publicationOf(params.get("issue")) == null) {
            return error(2, "Izdaja ne obstaja.");
        }
        if (email.equalsIgnoreCase(user.get("email").getAsString())) {
            return error(2, "Darila ne morete poslati sebi.");
        }
        if (userWith("email", email) == null) {
            return error(2, "Uporabnik z e-poštnim naslovom " + email + " ne obstaja.");
        }
        int sent = 0;
        for (JsonElement gift : mGifts) {
            if (gift.getAsJsonObject().get("sender").getAsString().equals(user.get("username").getAsString())) {
                sent++;
            }
        }
        if (sent >= mData.get("giftLimit").getAsInt()) {
            return error(16, "Poslali ste že vsa darila.");
        }
        JsonObject gift = new JsonObject();
        gift.addProperty("id", String.valueOf(mGifts.size() + 1));
        gift.addProperty("sender", user.get("username").getAsString());
        gift.addProperty("recipient", email);
        gift.addProperty("created", String.format(Locale.US, "%tFT%<tT", new java.util.Date()));
        gift.addProperty("issue", params.get("issue"));
        mGifts.add(gift);
        JsonObject answer = new JsonObject();
        answer.add("gift", gift);
        return answer;
    }

    /** processgift: accept ("1") adds the issue to the user's issues; either way the gift is done. */
    private synchronized JsonObject processGift(JsonObject user, Map<String, String> params) {
        for (JsonElement element : mGifts) {
            JsonObject gift = element.getAsJsonObject();
            if (gift.get("id").getAsString().equals(params.get("gift")) && !gift.has("processed")
                    && gift.get("recipient").getAsString().equalsIgnoreCase(user.get("email").getAsString())) {
                gift.addProperty("processed", true);
                if ("1".equals(params.get("accept"))) {
                    user.getAsJsonArray("issues").add(gift.get("issue").getAsString());
                }
                return new JsonObject();
            }
        }
        return error(2, "Darilo ne obstaja.");
    }

    private JsonObject session(JsonObject user) {
        String token = UUID.randomUUID().toString();
        mSessions.put(token, user);
        JsonObject data = new JsonObject();
        for (String field : new String[] {"name", "username", "email"}) {
            data.addProperty(field, user.get(field).getAsString());
        }
        JsonObject answer = new JsonObject();
        answer.add("user", data);
        answer.addProperty("sessionToken", token);
        return answer;
    }

    /** The user of the request's session, or null. */
    private synchronized JsonObject user(Map<String, String> params) {
        return params.get("ssid") == null ? null : mSessions.get(params.get("ssid"));
    }

    private JsonObject userWith(String field, String value) {
        for (JsonElement user : mUsers) {
            if (user.getAsJsonObject().get(field).getAsString().equalsIgnoreCase(value)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    /** An issue as the server sends it (to the user, null if nobody is signed in). */
    private synchronized JsonObject issue(JsonObject publication, JsonObject data, JsonObject user) {
        JsonObject issue = data.deepCopy();
        issue.remove("pages");
        issue.addProperty("publicationTitle", publication.get("title").getAsString());
        JsonObject thumbnail = new JsonObject();
        thumbnail.addProperty("name", "cover.png");
        thumbnail.addProperty("mimetype", "image/png");
        JsonArray urls = new JsonArray();
        urls.add(DOWNLOAD + "cover/" + data.get("id").getAsString());
        thumbnail.add("urls", urls);
        issue.add("thumbnail", thumbnail);
        if (!issue.has("productKeys")) {
            issue.add("productKeys", new JsonArray());
        }
        if (user != null && user.getAsJsonArray("issues").contains(data.get("id"))) {
            issue.addProperty("subscriptionStatus", 1);
        }
        return issue;
    }

    /**
     * download/cover/<issue> (650 x 930) and download/thumb/<issue>/<width>/<height>/: the cover as
     * PNG; download/banner/<notification id>: the notification's banner as PNG;
     * download/<issue>/<page name>: the page file.
     */
    private void download(HttpExchange exchange, List<String> path) throws IOException {
        if (path.size() == 3 && path.get(1).equals("banner")) {
            StandInServer.reply(exchange, 200, "image/png", cover("banner/" + path.get(2), 600, 200));
            return;
        }
        if (path.size() == 3 && !path.get(1).equals("cover")) {
            JsonObject publication = publicationOf(path.get(1));
            int page = publication == null ? -1 : pageIndex(issueIn(publication, path.get(1)), path.get(2));
            if (page < 0) {
                StandInServer.reply(exchange, 404, "text/plain; charset=utf-8", new byte[0]);
            } else {
                StandInServer.reply(exchange, 200, "application/pdf", pageFile(publication, issueIn(publication, path.get(1)), page));
            }
            return;
        }
        boolean thumb = path.size() == 5 && path.get(1).equals("thumb");
        if (!(thumb || path.size() == 3) || publicationOf(path.get(2)) == null) {
            StandInServer.reply(exchange, 404, "text/plain; charset=utf-8", new byte[0]);
            return;
        }
        int width = thumb ? Integer.parseInt(path.get(3)) : 650;
        int height = thumb ? Integer.parseInt(path.get(4)) : 930;
        StandInServer.reply(exchange, 200, "image/png", cover(path.get(2), width, height));
    }

    /** A plain cover: a colour of the issue's own with a lighter band. */
    private static byte[] cover(String issueId, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        Color color = Color.getHSBColor((issueId.hashCode() * 47 & 0xff) / 255f, 0.6f, 0.8f);
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(color.brighter());
        graphics.fillRect(0, height / 8, width, height / 6);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The PDF of an issue's page: a page of 300 x 420 points per text, each in a light colour of its
     * own with the issue's title and the text on it. Made once, so that its size is the one content/ gave.
     */
    private synchronized byte[] pageFile(JsonObject publication, JsonObject issue, int index) throws IOException {
        String issueId = issue.get("id").getAsString();
        String key = issueId + "/" + index;
        byte[] file = mPageFiles.get(key);
        if (file != null) {
            return file;
        }
        JsonObject page = issue.getAsJsonArray("pages").get(index).getAsJsonObject();
        PDDocument document = new PDDocument();
        try {
            JsonArray texts = page.getAsJsonArray("texts");
            for (int i = 0; i < texts.size(); i++) {
                PDPage pdfPage = new PDPage(new PDRectangle(300, 420));
                document.addPage(pdfPage);
                PDPageContentStream content = new PDPageContentStream(document, pdfPage);
                content.setNonStrokingColor(Color.getHSBColor(((key + "/" + i).hashCode() * 47 & 0xff) / 255f, 0.3f, 1f));
                content.addRect(0, 0, 300, 420);
                content.fill();
                content.setNonStrokingColor(Color.BLACK);
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 18);
                content.newLineAtOffset(20, 380);
                content.showText(issue.get("title").getAsString());
                content.setFont(PDType1Font.HELVETICA_BOLD, 36);
                content.newLineAtOffset(0, -70);
                content.showText(texts.get(i).getAsString());
                content.endText();
                content.close();
            }
            String password = page.has("password") ? page.get("password").getAsString()
                    : PDFSecurity.getPassword(publication.get("name").getAsString(), issueId, issue.get("challenge").getAsString());
            StandardProtectionPolicy policy = new StandardProtectionPolicy("kiosk-" + password, password, new AccessPermission());
            policy.setEncryptionKeyLength(128);
            document.protect(policy);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            file = out.toByteArray();
        } finally {
            document.close();
        }
        mPageFiles.put(key, file);
        return file;
    }

    private static String pageName(int index) {
        return "stran-" + (index + 1) + ".pdf";
    }

    private static int pageIndex(JsonObject issue, String name) {
        for (int i = 0; i < issue.getAsJsonArray("pages").size(); i++) {
            if (pageName(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The publication that holds the issue with this id, or null. */
    private JsonObject publicationOf(String issueId) {
        for (JsonElement publication : mData.getAsJsonArray("publications")) {
            if (issueIn(publication.getAsJsonObject(), issueId) != null) {
                return publication.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject publication(String name) {
        for (JsonElement publication : mData.getAsJsonArray("publications")) {
            if (publication.getAsJsonObject().get("name").getAsString().equals(name)) {
                return publication.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject issueIn(JsonObject publication, String id) {
        for (JsonElement issue : publication.getAsJsonArray("issues")) {
            if (issue.getAsJsonObject().get("id").getAsString().equals(id)) {
                return issue.getAsJsonObject();
            }
        }
        return null;
    }

    private static List<JsonObject> issuesNewestFirst(JsonObject publication) {
        List<JsonObject> issues = new ArrayList<>();
        for (JsonElement issue : publication.getAsJsonArray("issues")) {
            issues.add(issue.getAsJsonObject());
        }
        Collections.sort(issues, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return normalizeDate(b.get("date").getAsString()).compareTo(normalizeDate(a.get("date").getAsString()));
            }
        });
        return issues;
    }

    /** yyyy-MM-ddTHH:mm:ss from the digit groups of a date in that order (missing ones are 0). */
    private static String normalizeDate(String date) {
        int[] values = new int[6];
        int idx = 0;
        for (String part : date.split("[^0-9]+")) {
            if (!part.isEmpty() && idx < values.length) {
                values[idx++] = Integer.parseInt(part);
            }
        }
        return String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d", values[0], values[1], values[2], values[3], values[4], values[5]);
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }
}
