// Stand-in for the app's REST backend, for running and testing the app on this machine. It serves
// every POST endpoint of com.caldetra.rest.api.NetworkApi under /API/v1/ on 127.0.0.1, keeps all
// state in memory and starts from seed.json (a classpath resource beside this class). This file
// holds the HTTP side, the request envelope, sessions and the user accounts; Shop.java holds the
// venues, carts, payments and bookings.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Pattern;

import backend.Models.Referral;
import backend.Models.RedeemCode;
import backend.Models.User;

public class BackendStub {

    static final ZoneId EET = ZoneId.of("EET");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    static final int SUCCESS = 10;
    static final int BAD_REQUEST = -5;
    static final int AUTHORIZATION_ERROR = -30;
    static final int CREDENTIALS_MISMATCH = -35;
    static final int NOT_FOUND = -60;
    static final int UNVERIFIED = -80;
    static final int CART_EXPIRED = -95;
    static final int ACTION_FAILED = -100;
    static final int INCOMPLETE_DATA = -121;
    static final int PASSWORD_PATTERN = -123;
    static final int INVALID_EMAIL = -124;

    /** Who may call an endpoint: anyone, any session (a guest one is made when none is sent), a logged-in user. */
    private static final int PUBLIC = 0, CART = 1, USER = 2;

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern PASSWORD = Pattern.compile("(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).{6,12}");

    /** An e-mail or SMS that the backend "sent". */
    public static class Message {
        public final String type;
        public final String to;
        public final String subject;
        public final String body;
        /** The link the message carries, or null. */
        public final String link;

        Message(String type, String to, String subject, String body, String link) {
            this.type = type;
            this.to = to;
            this.subject = subject;
            this.body = body;
            this.link = link;
        }

        @Override
        public String toString() {
            return type + " to " + to + (subject == null ? "" : " [" + subject + "]") + ": " + body;
        }
    }

    /** Ends a request with a ResponseCode and ResponseMsg. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    static class Session {
        final String id = UUID.randomUUID().toString();
        Integer userId;
        boolean replaced;
        Models.Cart cart = new Models.Cart();
    }

    /** One request: its Data (or any JSON object in it) and the session and user it was resolved to. */
    static class Call {
        final JsonObject data;
        final String language;
        Session session;
        User user;

        Call(JsonObject data, String language) {
            this.data = data;
            this.language = language;
        }

        /** The object under a key, as a Call of its own; empty when missing. */
        Call part(String key) {
            JsonElement e = data.get(key);
            if (e != null && !e.isJsonNull() && !e.isJsonObject()) {
                throw new Fail(BAD_REQUEST, "Malformed request: " + key);
            }
            return new Call(e == null || e.isJsonNull() ? new JsonObject() : e.getAsJsonObject(), language);
        }

        String str(String key) {
            JsonElement e = data.get(key);
            if (e != null && !e.isJsonNull() && !e.isJsonPrimitive()) {
                throw new Fail(BAD_REQUEST, "Malformed request: " + key);
            }
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        /** The trimmed text of a key, "" when missing. */
        String text(String key) {
            return str(key) == null ? "" : str(key).trim();
        }

        Double dbl(String key) {
            try {
                return text(key).isEmpty() ? null : Double.valueOf(text(key));
            } catch (NumberFormatException e) {
                throw new Fail(BAD_REQUEST, "Malformed request: " + key);
            }
        }

        Integer num(String key) {
            return dbl(key) == null ? null : dbl(key).intValue();
        }

        boolean flag(String key) {
            return "true".equalsIgnoreCase(text(key));
        }
    }

    interface Handler {
        Object handle(Call call);
    }

    /** Writes answers; transient (backend-only) fields are left out. */
    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /** Reads the seed, transient fields included. */
    final Gson seedGson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create();
    final Models.Seed seed;
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Random random = new Random();
    final Shop shop;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Integer> access = new HashMap<>();
    /** Tokens of the links sent by e-mail: token to {"verify" or "reset", e-mail}. */
    private final Map<String, String[]> links = new HashMap<>();
    private final List<Message> outbox = new ArrayList<>();
    private volatile boolean gatewayPays;
    private int nextId = 1000;
    private HttpServer server;

    private BackendStub() throws IOException {
        InputStream in = BackendStub.class.getResourceAsStream("seed.json");
        if (in == null) {
            throw new IOException("seed.json is not on the classpath beside BackendStub.class");
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = seedGson.fromJson(reader, Models.Seed.class);
        }
        for (User u : seed.Users) {
            users.put(u.Id, u);
        }
        shop = new Shop(this);

        route("User/GetSystemStatus", PUBLIC, this::systemStatus);
        route("User/Register", PUBLIC, this::register);
        route("User/Login", PUBLIC, this::login);
        route("User/ResetPassword", PUBLIC, this::resetPassword);
        route("User/SendVerificationEmail", PUBLIC, this::sendVerificationEmail);
        route("User/SendVerificationSMS", PUBLIC, this::sendVerificationSms);
        route("User/VerifyPhone", PUBLIC, this::verifyPhone);
        route("User/Feedback", PUBLIC, this::feedback);
        route("User/Logout", USER, this::logout);
        route("User/GetUserInfo", USER, c -> c.user);
        route("User/UpdateUser", USER, this::updateUser);
        route("User/GiftCredits", USER, this::giftCredits);
        route("User/RedeemCredits", USER, this::redeemCredits);
        route("User/Refer", USER, this::refer);
        route("User/GetReferrals", USER, this::referrals);
        route("User/GetUserCreditCards", USER, c -> c.user.cards);
        route("User/RemoveUserCreditCard", USER, this::removeCard);
        route("User/CallButler", USER, shop::callButler);
        route("User/CheckedIn", USER, shop::checkedIn);
        route("Venue/GetVenue", PUBLIC, shop::venue);
        route("Venue/GetVenuesPromotionMobile", PUBLIC, shop::promotedVenues);
        route("Venue/GetVenueServices", PUBLIC, shop::venueServices);
        route("Venue/GetVenueMap", PUBLIC, shop::venueMap);
        route("Search/GetSearchFilters", PUBLIC, shop::searchFilters);
        route("Search/GetSearchResults", PUBLIC, shop::search);
        route("ShoppingCart/AddShoppingCartItem", CART, shop::addItem);
        route("ShoppingCart/RemoveShoppingCartItem", CART, shop::removeItem);
        route("ShoppingCart/GetShoppingCart", CART, c -> shop.cartOut(c.session));
        route("ShoppingCart/AddShoppingCartService", CART, shop::addService);
        route("ShoppingCart/RemoveShoppingCartService", CART, shop::removeService);
        route("ShoppingCart/AddShoppingCartBundle", CART, shop::addBundle);
        route("ShoppingCart/RemoveShoppingCartBundle", CART, shop::removeBundle);
        route("ShoppingCart/GetShoppingCartAnalysis", CART, shop::cartAnalysis);
        route("ShoppingCart/SetCoupon", CART, shop::setCoupon);
        route("ShoppingCart/RemoveCoupon", CART, shop::removeCoupon);
        route("ShoppingCart/CleanShoppingCart", CART, shop::cleanCart);
        route("ShoppingCart/SetTime", CART, shop::setTime);
        route("ShoppingCart/Checkout", USER, shop::checkout);
        route("ShoppingCart/NextDayBookingResourcesAvailable", USER, shop::nextDayAvailable);
        route("ShoppingCart/AddNextDayBookingResources", USER, shop::addNextDay);
        route("Booking/GetBookings", USER, shop::bookings);
        route("Booking/CancelBooking", USER, shop::cancelBooking);
        route("Booking/getBookingAnalysis", USER, shop::bookingAnalysis);
        route("Booking/GiftBooking", USER, shop::giftBooking);
    }

    private void route(String path, int who, Handler handler) {
        handlers.put(path.toLowerCase(Locale.ROOT), handler);
        access.put(path.toLowerCase(Locale.ROOT), who);
    }

    public static BackendStub start(int port) throws IOException {
        BackendStub stub = new BackendStub();
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        stub.server.createContext("/", stub::exchange);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String apiUrl() {
        return baseUrl() + "API/v1/";
    }

    String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Where the pictures are served: the placeholders that the seed names (images/ beside this class). */
    public String imagesUrl() {
        return baseUrl() + "images/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The payment gateway (card and PayPal) declines every payment unless this is set to true. */
    public void setGatewayPays(boolean pays) {
        gatewayPays = pays;
    }

    boolean gatewayPays() {
        return gatewayPays;
    }

    /** The operator's switch: GetSystemStatus answers InMaintenance with this. */
    public void setInMaintenance(boolean inMaintenance) {
        seed.System.InMaintenance = inMaintenance;
    }

    /** The operator's setting: app versions below this one must update. */
    public void setMinVersion(String minVersion) {
        seed.System.MinVersion = minVersion;
    }

    /** The e-mails and SMS sent so far, oldest first. */
    public synchronized List<Message> outbox() {
        return new ArrayList<>(outbox);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8089);
        BackendStub stub = start(port);
        System.out.println("Caldetra backend stub: " + stub.apiUrl());
    }

    // ---- HTTP ----

    private synchronized void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/API/v1/")) {
                String route = path.substring(8).toLowerCase(Locale.ROOT);
                if (!handlers.containsKey(route)) {
                    send(ex, 404, "text/plain", "No such endpoint");
                } else if (!"POST".equals(ex.getRequestMethod())) {
                    send(ex, 405, "text/plain", "Use POST");
                } else {
                    send(ex, 200, "application/json", gson.toJson(answer(route, readBody(ex))));
                }
            } else {
                page(ex, path, ex.getRequestURI().getRawQuery());
            }
        } finally {
            ex.close();
        }
    }

    private JsonObject answer(String route, String body) {
        Call call = null;
        int code = SUCCESS;
        String message = "Success";
        Object data = null;
        try {
            JsonElement parsed = JsonParser.parseString(body);
            if (!parsed.isJsonObject()) {
                throw new Fail(BAD_REQUEST, "Malformed request");
            }
            Call envelope = new Call(parsed.getAsJsonObject(), null);
            call = new Call(envelope.part("Data").data, envelope.str("Language"));
            resolveSession(call, envelope.str("Session"), access.get(route));
            data = handlers.get(route).handle(call);
        } catch (JsonParseException e) {
            code = BAD_REQUEST;
            message = "Malformed request";
        } catch (Fail f) {
            code = f.code;
            message = f.getMessage();
        }
        JsonObject out = new JsonObject();
        out.addProperty("ResponseCode", code);
        out.addProperty("ResponseMsg", message);
        out.addProperty("Session", call != null && call.session != null ? call.session.id : null);
        out.addProperty("ServerDateTime", LocalDateTime.now(EET).format(STAMP));
        if (code == SUCCESS && data != null) {
            out.add("Data", gson.toJsonTree(data));
        }
        return out;
    }

    private void resolveSession(Call call, String id, int access) {
        Session s = id == null ? null : sessions.get(id);
        boolean live = s != null && !s.replaced;
        if (access == CART && (id == null || id.isEmpty())) {
            s = newSession(null);
            live = true;
        }
        if ((access == CART && !live) || (access == USER && (!live || s.userId == null))) {
            throw new Fail(AUTHORIZATION_ERROR, "Session expired");
        }
        if (live) {
            call.session = s;
            call.user = s.userId == null ? null : users.get(s.userId);
        }
    }

    Session newSession(Integer userId) {
        Session s = new Session();
        s.userId = userId;
        sessions.put(s.id, s);
        return s;
    }

    /**
     * GET pages: the links sent by e-mail, the PayPal approval, the pictures that the seed names
     * (beach maps, venues, facilities) and the bookings' QR codes. Anything else is 404.
     */
    private void page(HttpExchange ex, String path, String query) throws IOException {
        String token = param(query, "token");
        String[] link = token == null ? null : links.get(token);
        InputStream image = path.matches("/images/(hd/)?[\\w-]+\\.(png|jpg)") ? BackendStub.class.getResourceAsStream(path.substring(1)) : null;
        byte[] qr = path.matches("/qr/[\\w-]+\\.png") ? shop.qrCode(path.substring(4, path.length() - 4)) : null;
        if (image != null) {
            try (InputStream in = image) {
                send(ex, 200, path.endsWith(".jpg") ? "image/jpeg" : "image/png", in.readAllBytes());
            }
        } else if (qr != null) {
            send(ex, 200, "image/png", qr);
        } else if ("/verify".equals(path) && link != null && "verify".equals(link[0])) {
            links.remove(token);
            userByEmail(link[1]).EmailVerified = true;
            send(ex, 200, "text/html", html("E-mail verified", "The e-mail address " + link[1] + " is verified. You can log in now."));
        } else if ("/reset".equals(path) && link != null && "reset".equals(link[0])) {
            links.remove(token);
            User u = userByEmail(link[1]);
            u.Password = "Reset" + String.format("%04d", random.nextInt(10000));
            send(ex, 200, "text/html", html("Password reset", "The new password of " + u.Email + " is " + u.Password));
        } else if ("/paypal".equals(path) && shop.payPalApproval(param(query, "paymentId")) != null) {
            ex.getResponseHeaders().set("Location", shop.payPalApproval(param(query, "paymentId")));
            ex.sendResponseHeaders(302, -1);
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    private static String html(String title, String text) {
        return "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h3>" + title + "</h3><p>"
                + text + "</p></body></html>";
    }

    /** A query parameter; the stub's own tokens and ids need no decoding. */
    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static String readBody(HttpExchange ex) {
        Scanner scanner = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- helpers shared with Shop ----

    int newId() {
        return nextId++;
    }

    String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
    }

    /** Copies an object into another (or the same) class through its JSON, without backend-only fields. */
    <T> T convert(Object from, Class<T> to) {
        return gson.fromJson(gson.toJsonTree(from), to);
    }

    User userByEmail(String email) {
        return users.values().stream().filter(u -> u.Email.equalsIgnoreCase(email == null ? "" : email.trim())).findFirst().orElse(null);
    }

    static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    synchronized void deliver(String type, String to, String subject, String body, String link) {
        Message m = new Message(type, to, subject, body, link);
        outbox.add(m);
        System.out.println("[outbox] " + m);
    }

    void mail(String to, String subject, String body) {
        deliver("email", to, subject, body, null);
    }

    // ---- users ----

    private Object systemStatus(Call c) {
        Models.SystemSettings s = seed.System;
        String version = c.str("Version");
        JsonObject o = new JsonObject();
        o.addProperty("ImagesUpdateKey", s.ImagesUpdateKey);
        o.addProperty("InMaintenance", s.InMaintenance);
        o.addProperty("MandatoryUpdate", version != null && versionKey(version).compareTo(versionKey(s.MinVersion)) < 0);
        o.addProperty("OptionalUpdate", version != null && versionKey(version).compareTo(versionKey(s.LatestVersion)) < 0);
        o.addProperty("ImagesUrl", imagesUrl());
        o.addProperty("MapRefreshSetting", s.MapRefreshSetting);
        return o;
    }

    /** "2.3.5" as "000002000003000005000000": versions compare as these texts. */
    static String versionKey(String version) {
        StringBuilder key = new StringBuilder();
        String[] parts = (version + ".0.0.0.0").split("\\.");
        for (int i = 0; i < 4; i++) {
            key.append(String.format("%6s", parts[i].replaceAll("\\D", "")).replace(' ', '0'));
        }
        return key.toString();
    }

    private Object register(Call c) {
        String email = c.text("Email");
        boolean social = !c.text("FacebookID").isEmpty() || !c.text("GoogleID").isEmpty();
        if (c.text("FirstName").isEmpty() || (!social && c.text("LastName").isEmpty())) {
            throw new Fail(INCOMPLETE_DATA, "First and last name are required");
        }
        if (!EMAIL.matcher(email).matches() || userByEmail(email) != null) {
            throw new Fail(INVALID_EMAIL, "Invalid or already registered e-mail");
        }
        if (!social && !PASSWORD.matcher(c.text("Password")).matches()) {
            throw new Fail(PASSWORD_PATTERN, "The password needs 6-12 characters with upper- and lower-case letters and a digit");
        }
        User u = new User();
        u.Id = newId();
        u.FirstName = c.text("FirstName");
        u.LastName = c.text("LastName");
        u.Email = email;
        u.Password = social ? null : c.str("Password");
        u.FacebookID = c.text("FacebookID").isEmpty() ? null : c.text("FacebookID");
        u.GoogleID = c.text("GoogleID").isEmpty() ? null : c.text("GoogleID");
        u.ContactConsent = c.flag("ContactConsent");
        u.AppLanguage = c.str("AppLanguage") != null ? c.str("AppLanguage") : c.language;
        u.Status = "Active";
        u.EmailVerified = social;
        users.put(u.Id, u);
        if (!social) {
            sendVerificationMail(u);
        }
        return u;
    }

    private void sendVerificationMail(User u) {
        String token = token();
        links.put(token, new String[] {"verify", u.Email});
        String link = baseUrl() + "verify?token=" + token;
        deliver("email", u.Email, "Verify your e-mail", "Hello " + u.FirstName + ", open " + link + " to verify your e-mail address.", link);
    }

    private Object login(Call c) {
        String facebook = c.text("FacebookID");
        String google = c.text("GoogleID");
        User u = userByEmail(c.str("Email"));
        boolean match = u != null && (!facebook.isEmpty() ? facebook.equals(u.FacebookID)
                : !google.isEmpty() ? google.equals(u.GoogleID) : u.Password != null && u.Password.equals(c.str("Password")));
        if (!match) {
            throw new Fail(CREDENTIALS_MISMATCH, "Log in failed");
        }
        if (u.Banned) {
            throw new Fail(UNVERIFIED, "Banned User");
        }
        if (!u.EmailVerified) {
            throw new Fail(UNVERIFIED, "Unverified User Email");
        }
        if ((u.FacebookID != null || u.GoogleID != null) && !u.PhoneVerified) {
            throw new Fail(UNVERIFIED, "Unverified User Phone");
        }
        // The new session takes the cart of the request's guest session, else the one of the
        // user's previous session; every earlier session of the user is replaced.
        Models.Cart cart = null;
        if (c.session != null && (c.session.userId == null || c.session.userId.equals(u.Id))
                && !c.session.cart.ShoppingCartItems.isEmpty()) {
            cart = c.session.cart;
            c.session.cart = new Models.Cart();
        }
        for (Session s : sessions.values()) {
            if (u.Id.equals(s.userId) && !s.replaced) {
                if (cart == null && !s.cart.ShoppingCartItems.isEmpty()) {
                    cart = s.cart;
                }
                s.replaced = true;
                s.cart = new Models.Cart();
            }
        }
        c.session = newSession(u.Id);
        if (cart != null) {
            c.session.cart = cart;
        }
        c.user = u;
        return u;
    }

    private Object logout(Call c) {
        c.session.userId = null;
        return null;
    }

    private User knownUser(Call c) {
        User u = userByEmail(c.str("Email"));
        if (u == null) {
            throw new Fail(NOT_FOUND, "No user has this e-mail");
        }
        return u;
    }

    private Object resetPassword(Call c) {
        User u = knownUser(c);
        String token = token();
        links.put(token, new String[] {"reset", u.Email});
        String link = baseUrl() + "reset?token=" + token;
        deliver("email", u.Email, "Reset your password", "Open " + link + " to get a new password.", link);
        return null;
    }

    private Object sendVerificationEmail(Call c) {
        sendVerificationMail(knownUser(c));
        return null;
    }

    private Object sendVerificationSms(Call c) {
        User u = knownUser(c);
        String phone = c.text("Phone").replaceAll("[\\s()-]", "");
        if (!phone.matches("\\+?\\d{8,15}")) {
            throw new Fail(ACTION_FAILED, "Invalid phone number");
        }
        u.smsCode = String.format("%04d", random.nextInt(10000));
        u.smsPhone = phone;
        deliver("sms", phone, null, "Your Caldetra verification code is " + u.smsCode, null);
        return null;
    }

    private Object verifyPhone(Call c) {
        User u = knownUser(c);
        if (u.smsCode == null) {
            throw new Fail(ACTION_FAILED, "Ask for a verification code first");
        }
        if (!u.smsCode.equals(c.text("Code"))) {
            throw new Fail(ACTION_FAILED, "The verification code is wrong");
        }
        u.Phone = u.smsPhone;
        u.PhoneVerified = true;
        u.smsCode = null;
        return null;
    }

    private Object feedback(Call c) {
        if (c.text("Body").isEmpty()) {
            throw new Fail(ACTION_FAILED, "The feedback text is missing");
        }
        System.out.println("[feedback] from " + c.str("Email") + ": " + c.str("Body"));
        return null;
    }

    private Object updateUser(Call c) {
        User u = c.user;
        if (c.str("FirebaseID") != null) {
            u.FirebaseID = c.str("FirebaseID");
        }
        if (c.str("HMSID") != null) {
            u.HMSID = c.str("HMSID");
        }
        if (c.str("AppLanguage") != null) {
            u.AppLanguage = c.str("AppLanguage");
        }
        return u;
    }

    private Object giftCredits(Call c) {
        Double amount = c.dbl("CreditsAmount");
        User to = userByEmail(c.str("Email"));
        if (amount == null || amount <= 0) {
            throw new Fail(ACTION_FAILED, "Enter an amount above zero");
        }
        if (to == null || to == c.user) {
            throw new Fail(ACTION_FAILED, "No other registered user has this e-mail");
        }
        if (round(amount) > c.user.CreditAmount) {
            throw new Fail(ACTION_FAILED, "Not enough credits");
        }
        c.user.CreditAmount = round(c.user.CreditAmount - round(amount));
        to.CreditAmount = round(to.CreditAmount + round(amount));
        mail(to.Email, "You received credits", c.user.FirstName + " " + c.user.LastName + " gave you "
                + round(amount) + " credits. You now have " + to.CreditAmount + ".");
        return null;
    }

    private Object redeemCredits(Call c) {
        RedeemCode code = seed.RedeemCodes.stream().filter(r -> r.Code.equalsIgnoreCase(c.text("Code"))).findFirst()
                .orElseThrow(() -> new Fail(ACTION_FAILED, "Unknown code"));
        if (!c.user.redeemedCodes.add(code.Code)) {
            throw new Fail(ACTION_FAILED, "This code was already redeemed");
        }
        c.user.CreditAmount = round(c.user.CreditAmount + code.Credits);
        return null;
    }

    private Object refer(Call c) {
        String email = c.text("Email");
        if (!EMAIL.matcher(email).matches()) {
            throw new Fail(INVALID_EMAIL, "Invalid e-mail");
        }
        Referral r = new Referral();
        r.Id = newId();
        r.SenderUserId = c.user.Id;
        r.RecipientMail = email;
        r.Date = LocalDateTime.now(EET).format(STAMP);
        c.user.referrals.add(r);
        mail(email, "An invitation to Caldetra", c.user.FirstName + " " + c.user.LastName
                + " invites you to book your beach with Caldetra.");
        return referrals(c);
    }

    private Object referrals(Call c) {
        c.user.referrals.forEach(r -> r.RecipientRegistered = userByEmail(r.RecipientMail) != null);
        return c.user.referrals;
    }

    /** Removes a saved card; when the default one goes, the first card left becomes the default. */
    private Object removeCard(Call c) {
        if (!c.user.cards.removeIf(card -> card.Id.equals(c.num("Id")))) {
            throw new Fail(NOT_FOUND, "Unknown card");
        }
        if (c.user.cards.stream().noneMatch(card -> Boolean.TRUE.equals(card.Default))) {
            c.user.cards.stream().findFirst().ifPresent(card -> card.Default = true);
        }
        return null;
    }

    static LocalDate today() {
        return LocalDate.now(EET);
    }
}
