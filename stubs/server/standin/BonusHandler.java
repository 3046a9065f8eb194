package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Bonus loyalty server under /bonus/: its JSON API (POST, form-encoded, every
 * answer with IsValid/Success/ErrorMessage) and its web pages (register, password recovery,
 * upgrade to Bonus, manage group), and the barcode images of the mobile card and of the coupons.
 * Accounts, groups, their points, settings and coupons are loaded from bonus.json beside it and
 * kept in memory; sessions, coupons and GSM validation PINs are made here. The text messages it
 * would send (the PIN) are kept, the last one per number at GET /bonus/sms?gsmNumber=...
 */
class BonusHandler implements HttpHandler {

    static class Data {
        String CurrencySymbol;
        int PointsPerUnit;
        int AmountStep;
        int ShareLimit;
        List<Group> Groups = new ArrayList<>();
        List<Account> Accounts = new ArrayList<>();
        List<Coupon> Coupons = new ArrayList<>();
    }

    static class Group {
        String Id;
        String Name;
        int Points;
    }

    static class Account {
        String UserId;
        String Email;
        String Password;
        String FullName;
        boolean OnBonus;
        String Group;
        boolean GroupOwner;
        int Points;
        String MobileCardNumber;
        int Shares;
        Settings Settings;
        transient String UpgradeToken;
        transient JsonObject PendingValidation;
        transient String Pin;
    }

    static class Settings {
        String GsmNumber;
        String CardNumber;
        boolean GsmNumberEnabled;
        boolean CardEnabled;
        boolean MMSEnabled;
        boolean MobileCardEnabled;
        boolean BuyNotificationsEnabled;
        boolean NewsletterEnabled;
    }

    /** A coupon of Owner, bought with points; SharedTo is the member's UserId, the e-mail or the GSM number it went to. */
    static class Coupon {
        String Number;
        String Owner;
        int Amount;
        String CreatedOn;
        String UsedOn;
        String SharedTo;
    }

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final Data data;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private int nextCouponNumber = 100;

    BonusHandler() throws IOException {
        try (Reader in = Files.newBufferedReader(new File(StandInServer.DATA, "bonus.json").toPath(), StandardCharsets.UTF_8)) {
            data = gson.fromJson(in, Data.class);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/bonus/".length());
        Map<String, String> params = StandInServer.params(exchange);
        boolean post = "POST".equals(exchange.getRequestMethod());
        synchronized (this) {
            if (path.equals("api/mmscard") || path.equals("api/coupons/image")) {
                byte[] png = image(session(params), params.get("couponId"));
                StandInServer.reply(exchange, png == null ? 403 : 200, "image/png", png == null ? new byte[0] : png);
                return;
            }
            if (path.startsWith("api/")) {
                JsonObject answer = api(path.substring("api/".length()), params);
                if (answer == null) {
                    StandInServer.reply(exchange, 404, "text/plain; charset=utf-8", new byte[0]);
                } else {
                    StandInServer.replyJson(exchange, answer.toString());
                }
                return;
            }
            String page;
            switch (path) {
                case "register": page = post ? register(params) : registerForm(""); break;
                case "forgotpassword": page = post ? recoverPassword(params) : recoveryForm(); break;
                case "upgrade": page = upgrade(params, post); break;
                case "group": page = manageGroup(params); break;
                case "sms":
                    String text = sms.get(params.get("gsmNumber"));
                    StandInServer.reply(exchange, text == null ? 404 : 200, "text/plain; charset=utf-8",
                            text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
                    return;
                default:
                    StandInServer.reply(exchange, 404, "text/plain; charset=utf-8", new byte[0]);
                    return;
            }
            StandInServer.reply(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    // region API

    private JsonObject api(String method, Map<String, String> params) {
        if (method.equals("login")) {
            return login(params);
        }
        Account account = session(params);
        if (account == null) {
            return invalid("Seja ni veljavna.");
        }
        switch (method) {
            case "checkcredentials": return answer(null);
            case "groups": return groupMembers(account, membership(account), false);
            case "settings": return settings(account);
            case "settings/save": return saveSettings(account, params.get("settings"));
            case "gsmvalidation": return validateGsm(account, params.get("gsmvalidation"));
            case "dashboard": return dashboard(account);
            case "groups/members": return groupMembers(account, answer(null), true);
            case "coupons": return coupons(account);
            case "coupons/create": return createCoupon(account, params.get("amount"));
            case "coupons/delete": return deleteCoupon(account, params.get("couponId"));
            case "coupons/share": return shareCoupon(account, params);
            default: return null;
        }
    }

    /** A valid answer: Success unless there is an error message. */
    private static JsonObject answer(String errorMessage) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Success", errorMessage == null);
        answer.addProperty("IsValid", true);
        answer.addProperty("ErrorMessage", errorMessage);
        return answer;
    }

    /** The answer to a request without valid credentials. */
    private static JsonObject invalid(String errorMessage) {
        JsonObject answer = answer(errorMessage);
        answer.addProperty("IsValid", false);
        return answer;
    }

    private JsonObject login(Map<String, String> params) {
        Account account = byEmail(params.get("email"));
        if (account == null || !account.Password.equals(params.get("password"))) {
            return invalid("Napačen e-poštni naslov ali geslo.");
        }
        JsonObject answer = answer(null);
        answer.addProperty("UserId", account.UserId);
        answer.addProperty("IsRegisteredOnBonus", account.OnBonus);
        if (account.OnBonus) {
            answer.addProperty("UserSessionToken", newSession(account));
        } else {
            account.UpgradeToken = UUID.randomUUID().toString();
            answer.addProperty("UpgradeToBonusToken", account.UpgradeToken);
        }
        return answer;
    }

    /** The members of the account's group in the answer, the owner first; the other members only, to share a coupon with. */
    private JsonObject groupMembers(Account account, JsonObject answer, boolean othersOnly) {
        JsonArray members = new JsonArray();
        for (Account member : members(account)) {
            if (!othersOnly || member != account) {
                JsonObject row = new JsonObject();
                row.addProperty("MemberId", member.UserId);
                row.addProperty("IsGroupOwner", member.GroupOwner);
                row.addProperty("MemberFullName", member.FullName);
                members.add(row);
            }
        }
        answer.add("Members", members);
        return answer;
    }

    private JsonObject membership(Account account) {
        JsonObject answer = answer(null);
        answer.addProperty("IsGroupMember", account.Group != null);
        answer.addProperty("IsGroupOwner", account.Group != null && account.GroupOwner);
        return answer;
    }

    /** The members of the account's group, the owner first; none without a group. */
    private List<Account> members(Account account) {
        List<Account> members = new ArrayList<>();
        if (account.Group != null) {
            for (Account other : data.Accounts) {
                if (account.Group.equals(other.Group)) {
                    members.add(other.GroupOwner ? 0 : members.size(), other);
                }
            }
        }
        return members;
    }

    private JsonObject settings(Account account) {
        JsonObject answer = answer(null);
        for (Map.Entry<String, com.google.gson.JsonElement> field : gson.toJsonTree(account.Settings).getAsJsonObject().entrySet()) {
            answer.add(field.getKey(), field.getValue());
        }
        answer.addProperty("GsmValidationRequired", account.PendingValidation != null);
        answer.add("GsmValidation", account.PendingValidation);
        return answer;
    }

    /** Saves the settings; a new GSM number is kept aside until the PIN sent to it comes back. */
    private JsonObject saveSettings(Account account, String json) {
        Settings saved = gson.fromJson(json, Settings.class);
        Settings current = account.Settings;
        String gsmNumber = saved.GsmNumber == null ? "" : saved.GsmNumber.trim();
        if (!gsmNumber.isEmpty() && !gsmNumber.equals(current.GsmNumber)) {
            account.PendingValidation = new JsonObject();
            account.PendingValidation.addProperty("GsmValidationNumber", gsmNumber);
            account.PendingValidation.addProperty("EnableGsm", saved.GsmNumberEnabled);
            account.PendingValidation.addProperty("EnableMMSCard", saved.MMSEnabled);
            account.Pin = String.format("%04d", random.nextInt(10000));
            sms.put(gsmNumber, "Bonus: vaša koda PIN je " + account.Pin);
            saved.GsmNumber = current.GsmNumber;
            saved.GsmNumberEnabled = current.GsmNumberEnabled;
            saved.MMSEnabled = current.MMSEnabled;
        } else {
            saved.GsmNumber = gsmNumber;
        }
        account.Settings = saved;
        return settings(account);
    }

    private JsonObject validateGsm(Account account, String json) {
        JsonObject validation = gson.fromJson(json, JsonObject.class);
        JsonObject pending = account.PendingValidation;
        if (pending == null
                || !pending.get("GsmValidationNumber").getAsString().equals(validation.get("GsmValidationNumber").getAsString())
                || !account.Pin.equals(validation.get("Pin").getAsString().trim())) {
            return answer("Koda PIN ni pravilna.");
        }
        account.Settings.GsmNumber = pending.get("GsmValidationNumber").getAsString();
        account.Settings.GsmNumberEnabled = validation.get("EnableGsm").getAsBoolean();
        account.Settings.MMSEnabled = validation.get("EnableMMSCard").getAsBoolean();
        account.PendingValidation = null;
        account.Pin = null;
        return answer(null);
    }

    private JsonObject dashboard(Account account) {
        JsonObject answer = membership(account);
        answer.addProperty("CustomerFullName", account.FullName);
        answer.addProperty("Points", points(account));
        answer.addProperty("DiscountAmount", points(account) / data.PointsPerUnit);
        answer.addProperty("CurrencySymbol", data.CurrencySymbol);
        answer.addProperty("MobileCardEnabled", account.Settings.MobileCardEnabled);
        answer.addProperty("MobileCardNumber", account.MobileCardNumber);
        answer.addProperty("MMSEnabled", account.Settings.MMSEnabled);
        return answer;
    }

    /** The account's coupons and the ones shared with it, and what it can buy with its points. */
    private JsonObject coupons(Account account) {
        JsonObject answer = membership(account);
        JsonArray coupons = new JsonArray();
        for (Coupon coupon : data.Coupons) {
            if (coupon.Owner.equals(account.UserId) || account.UserId.equals(coupon.SharedTo)) {
                JsonObject row = new JsonObject();
                row.addProperty("Number", coupon.Number);
                row.addProperty("Value", coupon.Amount + " " + data.CurrencySymbol);
                row.addProperty("CreatedOn", coupon.CreatedOn);
                row.addProperty("UsedOn", coupon.UsedOn);
                row.addProperty("IsUsed", coupon.UsedOn != null);
                row.addProperty("IsShared", coupon.SharedTo != null);
                coupons.add(row);
            }
        }
        answer.add("Coupons", coupons);
        answer.addProperty("DiscountAmount", points(account) / data.PointsPerUnit);
        answer.addProperty("CurrencySymbol", data.CurrencySymbol);
        answer.addProperty("AmountStep", data.AmountStep);
        answer.addProperty("GroupHasMembers", members(account).size() > 1);
        answer.addProperty("IsShareLimitHit", account.Shares >= data.ShareLimit);
        return answer;
    }

    /** A new coupon of the amount, paid with the points of the account (or of its group, by the owner). */
    private JsonObject createCoupon(Account account, String amountText) {
        int amount = amountText == null || !amountText.matches("\\d+") ? 0 : Integer.parseInt(amountText);
        if (account.Group != null && !account.GroupOwner) {
            return answer("Kupone skupine ustvarja lastnik skupine.");
        }
        if (amount <= 0 || amount % data.AmountStep != 0 || amount * data.PointsPerUnit > points(account)) {
            return answer("Za ta znesek nimate dovolj točk.");
        }
        addPoints(account, -amount * data.PointsPerUnit);
        Coupon coupon = new Coupon();
        coupon.Number = String.format("2901%09d", nextCouponNumber++);
        coupon.Owner = account.UserId;
        coupon.Amount = amount;
        coupon.CreatedOn = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        data.Coupons.add(coupon);
        return answer(null);
    }

    /** The account's own coupon, unused and not shared, or null. */
    private Coupon ownCoupon(Account account, String number) {
        for (Coupon coupon : data.Coupons) {
            if (coupon.Number.equals(number) && coupon.Owner.equals(account.UserId) && coupon.UsedOn == null && coupon.SharedTo == null) {
                return coupon;
            }
        }
        return null;
    }

    /** Deletes an unused coupon; its points come back. */
    private JsonObject deleteCoupon(Account account, String number) {
        Coupon coupon = ownCoupon(account, number);
        if (coupon == null) {
            return answer("Kupona ni mogoče izbrisati.");
        }
        data.Coupons.remove(coupon);
        addPoints(account, coupon.Amount * data.PointsPerUnit);
        return answer(null);
    }

    /** Shares a coupon by e-mail, with a group member or by MMS, as long as the account's share limit allows. */
    private JsonObject shareCoupon(Account account, Map<String, String> params) {
        Coupon coupon = ownCoupon(account, params.get("couponId"));
        String email = params.getOrDefault("email", "").trim();
        String memberId = params.getOrDefault("memberId", "");
        String gsmNumber = params.getOrDefault("gsmNumber", "").trim();
        Account member = byId(memberId);
        String target;
        if (coupon == null) {
            return answer("Kupona ni mogoče deliti.");
        } else if (account.Shares >= data.ShareLimit) {
            return answer("Dosegli ste največje število deljenih kuponov.");
        } else if (email.contains("@")) {
            target = email;
        } else if (member != null && member != account && account.Group != null && account.Group.equals(member.Group)) {
            target = member.UserId;
        } else if (gsmNumber.matches("\\+?[0-9 ]{6,}")) {
            target = gsmNumber;
        } else {
            return answer("Vpišite e-poštni naslov, člana skupine ali številko GSM.");
        }
        coupon.SharedTo = target;
        account.Shares++;
        return answer(null);
    }

    /** Points of the account, or of its group. */
    private int points(Account account) {
        Group group = group(account);
        return group != null ? group.Points : account.Points;
    }

    private void addPoints(Account account, int points) {
        Group group = group(account);
        if (group != null) {
            group.Points += points;
        } else {
            account.Points += points;
        }
    }

    private Group group(Account account) {
        for (Group group : data.Groups) {
            if (group.Id.equals(account.Group)) {
                return group;
            }
        }
        return null;
    }

    /** A barcode of the mobile card number, or of a coupon of the account; null without a session or such coupon. */
    private byte[] image(Account account, String couponNumber) throws IOException {
        String code = account == null ? null : account.MobileCardNumber;
        if (account != null && couponNumber != null) {
            code = null;
            for (Coupon coupon : data.Coupons) {
                if (coupon.Number.equals(couponNumber) && (coupon.Owner.equals(account.UserId) || account.UserId.equals(coupon.SharedTo))) {
                    code = coupon.Number;
                }
            }
        }
        if (code == null) {
            return null;
        }
        // each digit as four bars, two pixels each: black for a 1 bit, white for a 0, with a thin black guard between digits
        BufferedImage image = new BufferedImage(20 + code.length() * 10, 60, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.BLACK);
        for (int i = 0; i < code.length(); i++) {
            int digit = Character.digit(code.charAt(i), 10);
            int x = 10 + i * 10;
            graphics.fillRect(x, 5, 1, 50);
            for (int bit = 0; bit < 4; bit++) {
                if ((digit >> bit & 1) == 1) {
                    graphics.fillRect(x + 2 + bit * 2, 5, 2, 50);
                }
            }
        }
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // endregion

    // region accounts and sessions

    private Account byEmail(String email) {
        for (Account account : data.Accounts) {
            if (account.Email.equalsIgnoreCase(email == null ? "" : email.trim())) {
                return account;
            }
        }
        return null;
    }

    private Account byId(String userId) {
        for (Account account : data.Accounts) {
            if (account.UserId.equals(userId)) {
                return account;
            }
        }
        return null;
    }

    private String newSession(Account account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account.UserId);
        return token;
    }

    /** The signed-in account of a request, or null when its userId and userSessionToken don't match. */
    private Account session(Map<String, String> params) {
        String userId = sessions.get(params.get("userSessionToken"));
        return userId != null && userId.equals(params.get("userId")) ? byId(userId) : null;
    }

    // endregion

    // region pages

    private static String page(String title, String help, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>\n"
                + "<h1>" + title + "</h1>\n" + body + "\n<div id=\"helpMessage\" style=\"display:none\">" + help + "</div>\n"
                + "</body></html>\n";
    }

    /** The page that hands the new session to the app. */
    private String registerDone(String title, Account account) {
        return page(title, "Vaš račun Bonus je pripravljen.", "<p>Vaš račun Bonus je pripravljen.</p>\n"
                + "<div id=\"event\" value=\"register-done\"><span id=\"data-customer\">" + account.UserId
                + "</span><span id=\"data-sessiontoken\">" + newSession(account) + "</span></div>");
    }

    private static String registerForm(String error) {
        return page("Registracija", "Vpišite ime in priimek, e-poštni naslov in geslo. S tem naslovom in geslom se boste prijavljali v Bonus.",
                error + "<form method=\"post\" action=\"register\">\n"
                + "<p>Ime in priimek <input name=\"fullName\"></p>\n<p>E-pošta <input name=\"email\" type=\"email\"></p>\n"
                + "<p>Geslo <input name=\"password\" type=\"password\"></p>\n<p><button type=\"submit\">Registracija</button></p>\n</form>");
    }

    private String register(Map<String, String> params) {
        String fullName = params.getOrDefault("fullName", "").trim();
        String email = params.getOrDefault("email", "").trim();
        String password = params.getOrDefault("password", "");
        if (fullName.isEmpty() || !email.contains("@") || password.isEmpty()) {
            return registerForm("<p class=\"error\">Izpolnite vsa polja.</p>\n");
        }
        if (byEmail(email) != null) {
            return registerForm("<p class=\"error\">Ta e-poštni naslov je že registriran.</p>\n");
        }
        Account account = new Account();
        account.UserId = UUID.randomUUID().toString();
        account.Email = email;
        account.Password = password;
        account.FullName = fullName;
        account.OnBonus = true;
        account.Settings = new Settings();
        account.Settings.GsmNumber = "";
        account.Settings.CardNumber = "";
        data.Accounts.add(account);
        return registerDone("Registracija", account);
    }

    private static String recoveryForm() {
        return page("Pozabljeno geslo", "Vpišite e-poštni naslov, s katerim se prijavljate. Nanj vam pošljemo povezavo za novo geslo.",
                "<form method=\"post\" action=\"forgotpassword\">\n<p>E-pošta <input name=\"email\" type=\"email\"></p>\n"
                + "<p><button type=\"submit\">Pošlji</button></p>\n</form>");
    }

    private String recoverPassword(Map<String, String> params) {
        Account account = byEmail(params.get("email"));
        return page("Pozabljeno geslo", "Povezavo za novo geslo najdete v e-pošti.", account == null
                ? "<p class=\"error\">Uporabnik s tem e-poštnim naslovom ne obstaja.</p>"
                : "<p>Povezavo za novo geslo smo poslali na " + escape(account.Email) + ".</p>");
    }

    private String upgrade(Map<String, String> params, boolean post) {
        Account account = byId(params.get("customerGuid"));
        String token = params.get("upgradeToken");
        String title = "Nadgradnja v Bonus";
        if (account == null || account.OnBonus || account.UpgradeToken == null || !account.UpgradeToken.equals(token)) {
            return page(title, "Prijavite se znova.", "<p class=\"error\">Povezava za nadgradnjo ni veljavna.</p>");
        }
        if (post) {
            account.OnBonus = true;
            account.UpgradeToken = null;
            return registerDone(title, account);
        }
        return page(title, "Z nadgradnjo računa v Bonus zbirate točke ob vsakem nakupu in jih unovčite s kuponi.",
                "<p>" + escape(account.FullName) + ", vaš račun še ni v programu Bonus.</p>\n"
                + "<form method=\"post\" action=\"upgrade\">\n<input type=\"hidden\" name=\"customerGuid\" value=\"" + account.UserId + "\">\n"
                + "<input type=\"hidden\" name=\"upgradeToken\" value=\"" + token + "\">\n"
                + "<p><button type=\"submit\">Nadgradi v Bonus</button></p>\n</form>");
    }

    private String manageGroup(Map<String, String> params) {
        Account account = session(params);
        String title = "Upravljanje skupine";
        if (account == null) {
            return page(title, "", "<p class=\"error\">Seja ni veljavna. Prijavite se v aplikaciji.</p>");
        }
        if (account.Group == null) {
            return page(title, "", "<p>Niste član skupine.</p>");
        }
        StringBuilder list = new StringBuilder("<ul>\n");
        for (Account member : members(account)) {
            list.append("<li>").append(escape(member.FullName)).append(member.GroupOwner ? " (lastnik)" : "").append("</li>\n");
        }
        return page(title + ": " + escape(group(account).Name), "", list.append("</ul>").toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // endregion
}
