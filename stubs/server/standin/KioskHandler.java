package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the kiosk REST server: GET /kiosk/<method>/<path>/?<params>, answers computed from
 * kiosk.json beside this class. Every answer is HTTP 200 JSON; a failure is the server's envelope
 * {"error":{"code":n,"message":"..."}}. Issue covers are PNGs made on request under /kiosk/download/.
 *
 * Data: "publications", each with the publication's own fields and its "issues" (ids unique over
 * all publications). An issue holds the fields the server sends (id, title, date, description,
 * productKeys, subscriptionStatus, ...); the handler adds publicationTitle, thumbnail and productKeys
 * ([] if absent).
 */
class KioskHandler implements HttpHandler {

    private static final String DOWNLOAD = StandInServer.URL + "kiosk/download/";

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject mData;

    KioskHandler() throws IOException {
        try (Reader reader = Files.newBufferedReader(new File(StandInServer.DATA, "kiosk.json").toPath(), StandardCharsets.UTF_8)) {
            mData = JsonParser.parseReader(reader).getAsJsonObject();
        }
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
        if (method.equals("issues") && path.size() == 2) {
            answer = issues(path.get(1), params);
        } else {
            answer = error(1, "Neznana zahteva: " + exchange.getRequestURI().getPath());
        }
        StandInServer.replyJson(exchange, mGson.toJson(answer));
    }

    /** issues/<publication>: its issues dated up to endDate, newest first, at most limit of them. */
    private JsonObject issues(String name, Map<String, String> params) {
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
                issues.add(issue(data, issue));
            }
        }
        JsonObject publication = data.deepCopy();
        publication.add("issues", issues);
        publication.add("lastIssue", issue(data, all.get(0)));
        JsonObject answer = new JsonObject();
        answer.add("publication", publication);
        return answer;
    }

    /** An issue as the server sends it. */
    private JsonObject issue(JsonObject publication, JsonObject data) {
        JsonObject issue = data.deepCopy();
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
        return issue;
    }

    /** download/cover/<issue> (650 x 930) and download/thumb/<issue>/<width>/<height>/: the cover as PNG. */
    private void download(HttpExchange exchange, List<String> path) throws IOException {
        JsonObject issue = null;
        int width = 650;
        int height = 930;
        if (path.size() == 3 && path.get(1).equals("cover")) {
            issue = findIssue(path.get(2));
        } else if (path.size() == 5 && path.get(1).equals("thumb")) {
            issue = findIssue(path.get(2));
            width = Integer.parseInt(path.get(3));
            height = Integer.parseInt(path.get(4));
        }
        if (issue == null) {
            StandInServer.reply(exchange, 404, "text/plain; charset=utf-8", new byte[0]);
            return;
        }
        StandInServer.reply(exchange, 200, "image/png", cover(issue.get("id").getAsString(), width, height));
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

    private JsonObject publication(String name) {
        for (JsonElement publication : mData.getAsJsonArray("publications")) {
            if (publication.getAsJsonObject().get("name").getAsString().equals(name)) {
                return publication.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject findIssue(String id) {
        for (JsonElement publication : mData.getAsJsonArray("publications")) {
            for (JsonElement issue : publication.getAsJsonObject().getAsJsonArray("issues")) {
                if (issue.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return issue.getAsJsonObject();
                }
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
    static String normalizeDate(String date) {
        int[] values = new int[6];
        int idx = 0;
        for (String part : date.split("[^0-9]+")) {
            if (!part.isEmpty() && idx < values.length) {
                values[idx++] = Integer.parseInt(part);
            }
        }
        return String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d", values[0], values[1], values[2], values[3], values[4], values[5]);
    }

    static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }
}
