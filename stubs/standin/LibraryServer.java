// Stand-in for the two outside services the app talks to, which cannot be had here: the library's
// web services (catalogue search and browse, MARC records, holdings, loans, reservations,
// membership, news) and the app's JSON API (SMS login, publishers and their rooms, purchase
// requests, feedback, digital documents). Own code written from the app's callers: every answer is
// computed from the data in stubs/data and the request. It binds 127.0.0.1 on the port of
// main.json's urlApi; run it alone with `mvn -q compile exec:java`, or start it from a test.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

public final class LibraryServer {

    private static final File DATA = new File("stubs/data");
    private static LibraryServer running;

    private final int port;
    private final HttpServer server;
    private final Random random = new Random();
    private Catalogue catalogue;
    private JSONObject data;
    private Map<String, String> captchas;
    private Map<String, String> smsKeys;
    private List<String[]> outbox;
    private List<JSONObject> buys;
    private List<JSONObject> feedback;
    private List<Map<String, String>> corrections;
    private List<JSONObject> registrations;
    private int nextId;
    private int lastCaptcha;

    public static void main(String[] args) throws Exception {
        LibraryServer server = start();
        System.out.println("Stand-in library and API server on http://127.0.0.1:" + server.port);
    }

    /** Starts the server once per process; each call restores its data to the files' state. */
    public static synchronized LibraryServer start() throws Exception {
        if (running == null) {
            String urlApi = new JSONObject(new String(Files.readAllBytes(new File("src/main/assets/main.json").toPath()),
                    StandardCharsets.UTF_8)).optString("urlApi");
            running = new LibraryServer(URI.create(urlApi.replaceAll("[{}]", "")).getPort());
        }
        running.reset();
        return running;
    }

    private LibraryServer(int port) throws Exception {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void reset() throws Exception {
        catalogue = new Catalogue(DATA);
        data = new JSONObject(new String(Files.readAllBytes(new File(DATA, "library.json").toPath()), StandardCharsets.UTF_8));
        captchas = new HashMap<>();
        smsKeys = new HashMap<>();
        outbox = new ArrayList<>();
        buys = new ArrayList<>();
        feedback = new ArrayList<>();
        corrections = new ArrayList<>();
        registrations = new ArrayList<>();
        nextId = 100;
    }

    /** The texts of the SMS messages sent to a phone, oldest first. */
    public synchronized List<String> sms(String phone) {
        List<String> texts = new ArrayList<>();
        for (String[] message : outbox)
            if (message[0].equals(phone))
                texts.add(message[1]);
        return texts;
    }

    /** The code that the newest captcha image shows. */
    public synchronized String newestCaptcha() {
        return captchas.get(String.valueOf(lastCaptcha));
    }

    /** The device token the app last sent for a user, or "" if none. */
    public synchronized String deviceToken(String userId) {
        for (JSONObject user : list(data.optJSONArray("users")))
            if (user.optString("id").equals(userId))
                return user.optString("deviceToken");
        return "";
    }

    public synchronized List<JSONObject> buys() {
        return buys;
    }

    public synchronized List<JSONObject> feedback() {
        return feedback;
    }

    public synchronized List<Map<String, String>> corrections() {
        return corrections;
    }

    public synchronized List<JSONObject> registrations() {
        return registrations;
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer json(Object value) {
            return new Answer(200, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Answer text(int status, String type, String text) {
            return new Answer(status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) {
        Answer answer;
        try {
            String body = read(exchange.getRequestBody());
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/api/"))
                    answer = api(path.substring(5), query, body, exchange.getRequestHeaders().getFirst("token"));
                else
                    answer = library(path, query, body);
            }
        } catch (Exception e) {
            answer = Answer.text(500, "text/plain", String.valueOf(e));
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", answer.type);
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            exchange.getResponseBody().write(answer.body);
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String raw) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (raw != null && !raw.isEmpty())
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return values;
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"));
    }

    private String digits(int count) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < count; i++)
            code.append(random.nextInt(10));
        return code.toString();
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
            items.add(array.optJSONObject(i));
        return items;
    }

    private static JSONArray where(List<JSONObject> items, String key, String value) {
        JSONArray found = new JSONArray();
        for (JSONObject item : items)
            if (item.optString(key).equals(value))
                found.put(item);
        return found;
    }

    // ---------------------------------------------------------------- the app's JSON API

    private static Answer ok(JSONObject response) throws Exception {
        return Answer.json(new JSONObject().put("Result", "OK").put("ErrorMessage", JSONObject.NULL).put("Response", response));
    }

    private static Answer error(String message) throws Exception {
        return Answer.json(new JSONObject().put("Result", "Error").put("ErrorMessage", message).put("Response", JSONObject.NULL));
    }

    private JSONObject user(String token) {
        for (JSONObject user : list(data.optJSONArray("users")))
            if (token != null && token.equals(user.optString("token")))
                return user;
        return null;
    }

    private JSONObject document(String key, String value) {
        for (JSONObject document : list(data.optJSONArray("digital")))
            if (document.optString(key).equals(value))
                return document;
        return null;
    }

    private Answer api(String task, Map<String, String> query, String body, String token) throws Exception {
        JSONObject in = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        JSONObject user = user(token);
        switch (task) {
            case "Authentication/Captcha/generate": {
                lastCaptcha = nextId++;
                String id = String.valueOf(lastCaptcha);
                captchas.put(id, digits(4));
                return ok(new JSONObject().put("id", id));
            }
            case "Authentication/Captcha/getImage": {
                String code = captchas.get(query.get("id"));
                return code == null ? Answer.text(404, "text/plain", "no captcha") : new Answer(200, "image/png", Png.digits(code, 0xfff3c4));
            }
            case "Authentication/Login/requestSmsKey": {
                String phone = in.optString("phone").trim();
                String code = captchas.remove(in.optString("id"));
                if (phone.isEmpty())
                    return error("شماره موبایل را وارد کنید");
                if (code == null || !code.equals(in.optString("captcha")))
                    return error("کد امنیتی نادرست است");
                String key = digits(5);
                smsKeys.put(phone, key);
                outbox.add(new String[]{phone, "کد ورود شما: " + key});
                System.out.println("SMS to " + phone + ": " + key);
                return ok(new JSONObject());
            }
            case "Authentication/Login/signupForgot": {
                String phone = in.optString("phone").trim();
                String key = smsKeys.get(phone);
                if (key == null || !key.equals(in.optString("smsKey")))
                    return error("کد ورود نادرست است");
                smsKeys.remove(phone);
                JSONObject account = null;
                for (JSONObject known : list(data.optJSONArray("users")))
                    if (known.optString("phone").equals(phone))
                        account = known;
                if (account == null) {
                    account = new JSONObject().put("id", String.valueOf(nextId++)).put("phone", phone).put("publisherId", "");
                    data.optJSONArray("users").put(account);
                }
                account.put("token", "tok-" + digits(12));
                return ok(new JSONObject().put("id", account.optString("id")).put("token", account.optString("token")));
            }
            case "Common/User/getByPublisherName": {
                JSONArray items = new JSONArray();
                for (JSONObject publisher : list(data.optJSONArray("publishers")))
                    if (publisher.optString("publisherName").contains(in.optString("publisherName")))
                        items.put(publisher);
                return ok(new JSONObject().put("items", items));
            }
            case "Common/Room/getAllByPublisherId":
                return ok(new JSONObject().put("items", where(list(data.optJSONArray("rooms")), "publisherId", in.optString("publisherId"))));
            case "Common/Feedback/add":
                feedback.add(in);
                return ok(new JSONObject());
            case "Library/Digital/documentId": {
                JSONObject document = document("recordId", in.optString("searchKey"));
                return document == null ? error("فایلی برای این منبع وجود ندارد") : ok(new JSONObject().put("documentId", document.optString("documentId")));
            }
            case "Library/Digital/documentPages": {
                JSONObject document = document("documentId", in.optString("documentId"));
                return document == null ? error("سند یافت نشد") : ok(new JSONObject()
                        .put("pageCount", document.optJSONArray("pages").length()).put("pages", document.optJSONArray("pages")));
            }
            case "Library/Digital/pageImage": {
                String page = in.optString("pageId");
                for (JSONObject document : list(data.optJSONArray("digital")))
                    for (int i = 0; i < document.optJSONArray("pages").length(); i++)
                        if (document.optJSONArray("pages").optString(i).equals(page))
                            return new Answer(200, "image/png", Png.digits(String.valueOf(i + 1), 0xf5ecd7));
                return Answer.text(404, "text/plain", "no page");
            }
            default:
                break;
        }
        if (user == null)
            return new Answer(401, "application/json", error("لطفا دوباره وارد شوید").body);
        switch (task) {
            case "Authentication/Login/setDeviceToken":
                user.put("deviceToken", in.optString("deviceToken"));
                return ok(new JSONObject());
            case "Common/Buy/add": {
                JSONObject buy = new JSONObject().put("id", String.valueOf(nextId++)).put("userId", user.optString("id"))
                        .put("phone", user.optString("phone")).put("createDate", now()).put("updateDate", now())
                        .put("state", "در انتظار ارسال").put("side", "1");
                for (String key : new String[]{"name", "email", "count", "address", "bookId", "bookName", "publisherId", "descr"})
                    buy.put(key, in.optString(key));
                buys.add(buy);
                return ok(new JSONObject().put("id", buy.optString("id")));
            }
            case "Common/Buy/getAllResearch":
                return ok(new JSONObject().put("items", sideOf(where(buys, "userId", user.optString("id")), in.optString("side"))));
            case "Common/Buy/getAllPublisher":
                return ok(new JSONObject().put("items", sideOf(where(buys, "publisherId", user.optString("publisherId")), in.optString("side"))));
            case "Common/Buy/updateResearch":
            case "Common/Buy/updatePublisher": {
                boolean publisher = task.endsWith("Publisher");
                for (JSONObject buy : buys)
                    if (buy.optString("id").equals(in.optString("id")) && (publisher
                            ? buy.optString("publisherId").equals(user.optString("publisherId"))
                            : buy.optString("userId").equals(user.optString("id")))) {
                        if (in.optString("descr").trim().isEmpty())
                            return error("توضیحات لازم است");
                        buy.put("side", in.optString("side")).put("state", in.optString("state"))
                                .put("descr", in.optString("descr")).put("updateDate", now());
                        return ok(new JSONObject());
                    }
                return error("درخواست خرید یافت نشد");
            }
            default:
                return Answer.text(404, "text/plain", "unknown task " + task);
        }
    }

    private static JSONArray sideOf(JSONArray items, String side) {
        return where(list(items), "side", side);
    }

    // ---------------------------------------------------------------- the library's web services

    private static final String[][] TYPES = {{"BF", "کتاب"}, {"MF", "نسخه خطی"}, {"DF", "سند"}, {"HF", "تاریخ شفاهی"}};

    private JSONObject summary(Catalogue.Record record) throws Exception {
        String type = record.type();
        for (String[] known : TYPES)
            if (known[0].equals(type))
                type = known[1];
        List<String> titles = record.values("200"), authors = record.values("700");
        return new JSONObject().put("id", record.id).put("title", titles.isEmpty() ? "" : titles.get(0))
                .put("author", authors.isEmpty() ? "" : authors.get(0)).put("documentType", type)
                .put("publisherDate", record.first("210", "d")).put("publishPlace", record.first("210", "a"))
                .put("publisher", record.first("210", "c"));
    }

    /** searchText, searchField and textType, then each numbered set joined by the operator before it. */
    private static List<Catalogue.Criterion> criteria(Map<String, String> query) {
        List<Catalogue.Criterion> criteria = new ArrayList<>();
        for (int i = 0; query.containsKey("searchText" + (i == 0 ? "" : i)); i++) {
            String n = i == 0 ? "" : String.valueOf(i);
            criteria.add(new Catalogue.Criterion(query.get("searchText" + n), query.get("searchField" + n), query.get("textType" + n),
                    i == 0 ? null : query.get("operator" + (i == 1 ? "" : String.valueOf(i - 1)))));
        }
        return criteria;
    }

    private Predicate<Catalogue.Record> extras(Map<String, String> query) {
        return record -> {
            if ("true".equals(query.get("hasLendable"))
                    && where(list(data.optJSONObject("holdings").optJSONArray(record.id)), "availability", "موجود").length() == 0)
                return false;
            if ("true".equals(query.get("hasDigital")) && document("recordId", record.id) == null)
                return false;
            return !query.containsKey("docType") || query.get("docType").equals(record.type());
        };
    }

    private JSONArray documents(List<String> ids) throws Exception {
        JSONArray documents = new JSONArray();
        for (String id : ids)
            if (catalogue.record(id) != null)
                documents.put(summary(catalogue.record(id)));
        return documents;
    }

    private static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
            values.add(array.optString(i));
        return values;
    }

    private Answer library(String path, Map<String, String> query, String body) throws Exception {
        String[] part = path.substring(1).split("/");
        String id = part.length > 2 ? part[2] : "";
        switch (part[0] + "/" + (part.length > 1 ? part[1] : "")) {
            case "library/search": {
                List<Catalogue.Criterion> criteria = criteria(query);
                List<Catalogue.Record> found = criteria.isEmpty() ? new ArrayList<>() : catalogue.search(Catalogue.join(criteria).and(extras(query)));
                if (id.equals("count"))
                    return Answer.json(new JSONObject().put("count", found.size()));
                int from = Integer.parseInt(query.getOrDefault("from", "0")), size = Integer.parseInt(query.getOrDefault("pageSize", "30"));
                JSONArray page = new JSONArray();
                for (Catalogue.Record record : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size())))
                    page.put(summary(record));
                return Answer.json(new JSONObject().put("count", found.size()).put("documents", page));
            }
            case "library/browse": {
                List<Catalogue.Criterion> criteria = criteria(query);
                Predicate<Catalogue.Record> filter = criteria.size() > 1 ? Catalogue.join(criteria.subList(1, criteria.size())) : record -> true;
                JSONArray terms = new JSONArray();
                for (String term : catalogue.browse(query.get("searchField"), query.get("searchText"), filter.and(extras(query)),
                        Integer.parseInt(query.getOrDefault("pageSize", "30"))))
                    terms.put(new JSONObject().put("term", term));
                return Answer.json(terms);
            }
            case "library/marc":
            case "library/authority": {
                Catalogue.Record record = part[1].equals("marc") ? catalogue.record(id) : catalogue.authority(id);
                return record == null ? Answer.text(404, "text/plain", "no record " + id) : Answer.text(200, "text/xml", record.xml);
            }
            case "library/holding": {
                JSONArray copies = data.optJSONObject("holdings").optJSONArray(id);
                return Answer.json(copies == null ? new JSONArray() : copies);
            }
            case "library/publisher": {
                Catalogue.Record record = catalogue.record(id);
                String publisherId = "0";
                for (JSONObject publisher : list(data.optJSONArray("publishers")))
                    if (record != null && publisher.optString("publisherName").equals(record.first("210", "c")))
                        publisherId = publisher.optString("publisherId");
                return Answer.json(new JSONObject().put("fipaMembershipNo", publisherId));
            }
            case "library/fipa":
            case "library/fapa":
                return Answer.json(new JSONObject().put("documents", documents(strings(data.optJSONArray(part[1])))));
            case "library/news": {
                if (id.equals("image"))
                    return new Answer(200, "image/png", Png.digits(part[3].replace(".png", ""), 0xd7ecf5));
                JSONArray news = new JSONArray();
                List<JSONObject> items = list(data.optJSONArray("news"));
                for (int i = 0; i < items.size(); i++)
                    news.put(new JSONObject(items.get(i).toString()).put("image", "http://127.0.0.1:" + port + "/library/news/image/" + (i + 1) + ".png"));
                return Answer.json(news);
            }
            case "library/login": {
                for (JSONObject member : list(data.optJSONArray("members")))
                    if (member.optString("username").equals(query.get("username")) && member.optString("password").equals(query.get("password")))
                        return Answer.json(new JSONObject().put("loanMembershipNo", member.optString("loanMembershipNo")).put("title", member.optString("title")));
                return Answer.json(new JSONObject().put("loanMembershipNo", "0"));
            }
            case "library/current":
            case "library/history":
            case "library/reserve": {
                JSONArray items = data.optJSONObject(part[1].equals("reserve") ? "reservations" : part[1]).optJSONArray(id);
                return Answer.json(items == null ? new JSONArray() : items);
            }
            case "library/registration":
                return Answer.json(register(new JSONObject(body)));
            case "library/correction":
                corrections.add(form(body));
                return Answer.text(200, "text/html", "<html><body>ok</body></html>");
            case "pages/about.html":
                return Answer.text(200, "text/html", "<html><body><h1>درباره مرکز پژوهشی</h1><p>مرکز پژوهشی کتابخانه ملی</p></body></html>");
            case "pages/rules.html":
                return Answer.text(200, "text/html", "<html><body><h1>آیین نامه عضویت</h1><p>عضویت با مدارک شناسایی معتبر انجام می شود.</p></body></html>");
            default:
                return Answer.text(404, "text/plain", "not found: " + path);
        }
    }

    /** Error codes as the signup page reads them: 0 done, 2 user name taken, 3 national code taken, 4 bad birth date, 8 bad user name. */
    private JSONObject register(JSONObject form) throws Exception {
        JSONObject person = form.optJSONObject("person");
        String userName = form.optString("userName");
        List<JSONObject> known = list(data.optJSONArray("members"));
        for (JSONObject registration : registrations)
            known.add(new JSONObject().put("username", registration.optString("userName"))
                    .put("nationalCode", registration.optJSONObject("person").optString("nationalCode")));
        int error = 0;
        if (!userName.matches("[A-Za-z0-9_.]+"))
            error = 8;
        else if (where(known, "username", userName).length() > 0)
            error = 2;
        else if (where(known, "nationalCode", person.optString("nationalCode")).length() > 0)
            error = 3;
        else if (!person.optString("birthDate").matches("\\d{4}/\\d{2}/\\d{2}"))
            error = 4;
        if (error == 0)
            registrations.add(form);
        return new JSONObject().put("error", error).put("waitingDays", error == 0 ? "3" : "-");
    }
}
