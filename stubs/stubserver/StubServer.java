/*
 * Stand-in for the app's backend server, for tests and local runs only (the real one cannot be
 * had here). It serves the beacon (/ovey/beacon_android.json, from beacon.json beside this file),
 * every call of api/v2/PanelApi (/v2/panels/..., the ticket in the ALRARIX-SSOTICKET header) and
 * plain HTML for the web pages the app opens (PNG for notice previews). State lives in memory
 * per instance, starting from accounts.json beside this file. Verification codes, temporary
 * passwords and reset mails that a user would get by SMS or e-mail are printed to stdout instead
 * of being sent.
 * Start: java -cp <classes>:<gson> stubserver.StubServer [port]   (from the project folder)
 */
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final Gson GSON = new Gson();
    /** The service name that marks a panel member; any other service is one of the group's. */
    private static final String PANEL = "ovey-kr";
    private static final String CELL = "01[016789]\\d{7,8}", EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    private static final List<String> METHODS = Arrays.asList("ALRARIX", "FACEBOOK", "GOOGLE_PLUS");
    private static final Pattern NOTICE_PAGE = Pattern.compile("/v2/panels/([^/]+)/notices/(\\d+)");
    /** Page functions the app's survey screen calls (jQuery-like $ for #reward included). */
    private static final String SCRIPT = "<script>var q=1;function $(s){return{val:function(){"
            + "var e=document.querySelector(s);return e?e.value:'';}};}function getCurQuestionNo(){return q;}"
            + "function surveyStart(){document.getElementById('state').innerHTML='설문 시작';}"
            + "function changeCheckExtLinkState(notWatched,url){document.getElementById('state').innerHTML="
            + "(notWatched?'미확인 ':'확인 ')+url;}</script>";

    static class Activity {
        int cash, totalSaving, totalPurchase, totalAnswer, totalGreatAnswer, totalRecommendee;
    }

    static class Notice {
        long no;
        String type, title, summary, previewImgUrl, linkUrl, registerAt, endAt;
    }

    static class Survey {
        int no, reward;
        String title, extLink, extType, app;
    }

    /** One account of the group; a panel member when services holds "ovey-kr". */
    static class Account {
        String panelId, email, cellphone, userId, password, name, birth, area, signUpAt, deviceToken;
        int gender, accrualRate, activityScore, codeRequests;
        boolean verified, migrated, passwordInitialized;
        Activity activity = new Activity();
        List<String> authMethods = new ArrayList<>(), services = new ArrayList<>(), coupons = new ArrayList<>();
        List<Integer> answered = new ArrayList<>();
        List<Notice> notices = new ArrayList<>();
    }

    static class Data {
        List<Account> accounts;
        List<Notice> notices;
        List<Survey> surveys;
    }

    /** A refusal, answered with its status and an AuthResponse body (userInfo when known). */
    private static class Refusal extends RuntimeException {
        final int status;
        final String code;
        final Account account;

        Refusal(int status, String code, Account account) {
            super(code, null, false, false);
            this.status = status;
            this.code = code;
            this.account = account;
        }
    }

    private static Refusal fail(int status, String code) {
        return new Refusal(status, code, null);
    }

    private final HttpServer server;
    private final Data data;
    private final Map<String, Account> tickets = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(), lastCodes = new HashMap<>(), tempPasswords = new HashMap<>();
    private final Random random = new SecureRandom();
    private int nextPanelNo = 2001;
    private String beacon;

    private StubServer(int port) throws IOException {
        Path file = Paths.get(System.getProperty("stubserver.accounts", "stubs/stubserver/accounts.json"));
        data = GSON.fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Data.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 takes a free port) with the initial accounts. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Beacon JSON served instead of the data file; null goes back to the file. */
    public synchronized void setBeacon(String json) {
        beacon = json;
    }

    /** The last verification code "sent" by SMS to this cellphone, or null. */
    public synchronized String lastVerificationCode(String cellphone) {
        return lastCodes.get(cellphone);
    }

    /** The last temporary password "sent" by SMS to this cellphone, or null. */
    public synchronized String lastTemporaryPassword(String cellphone) {
        return tempPasswords.get(cellphone);
    }

    /** The push device token last sent for this panel (login, validation, renew), or null. */
    public synchronized String deviceToken(String panelId) {
        for (Account a : data.accounts) if (panelId.equals(a.panelId)) return a.deviceToken;
        return null;
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[stubserver] listening on " + s.getUrl());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            // The raw target: a path starting with "//" (base URL + "/path") would read as a host.
            String[] target = ex.getRequestURI().toString().split("\\?", 2);
            String m = ex.getRequestMethod(), path = URLDecoder.decode(target[0].replace("+", "%2B"), "UTF-8").replaceAll("/{2,}", "/");
            Map<String, String> f = form(target.length > 1 ? target[1] : null);
            Scanner body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
            if (!"GET".equals(m) && body.hasNext()) f.putAll(form(body.next()));
            // A number is known by its digits: the app also accepts it typed with hyphens (cellphone_pattern).
            if (f.containsKey("cellphone")) f.put("cellphone", f.get("cellphone").replace("-", ""));
            if (path.equals("/ovey/beacon_android.json")) beacon(ex);
            else if (path.startsWith("/v2/panels") && !NOTICE_PAGE.matcher(path).matches()) api(ex, m, path.split("/"), f);
            else if ("GET".equals(m)) page(ex, path, f);
            else throw fail(405, "INVALID_PARAMETER");
        } catch (Refusal r) {
            answer(ex, r.status, r.code, r.account, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void beacon(HttpExchange ex) throws IOException {
        String json = beacon;
        if (json == null) {
            Path file = Paths.get(System.getProperty("stubserver.beacon", "stubs/stubserver/beacon.json"));
            if (!Files.exists(file)) {
                send(ex, 404, "text/plain", "no beacon file " + file);
                return;
            }
            json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        }
        send(ex, 200, "application/json; charset=UTF-8", json);
    }

    private void api(HttpExchange ex, String m, String[] p, Map<String, String> f) throws IOException {
        String s = p.length > 3 ? p[3] : "";
        if (p.length <= 4 && "POST".equals(m)) {
            switch (s) {
                case "":
                    signUp(ex, f);
                    return;
                case "login":
                    login(ex, f, byEmail(need(f, "email")), method(f));
                    return;
                case "login-cellphone":
                    loginCellphone(ex, f);
                    return;
                case "login-legacy":
                    login(ex, f, byUserId(need(f, "userId")), "ALRARIX");
                    return;
                case "validation-legacy":
                    validation(ex, owner(ex, null), f);
                    return;
                case "find-email":
                    findEmail(ex, f);
                    return;
                case "temp-code-for-password":
                    tempPassword(ex, f);
                    return;
                case "email-for-resetting-password":
                    Account r = byEmail(need(f, "email"));
                    if (r == null) throw fail(404, "NO_USER");
                    System.out.println("[stubserver] mail sent to " + r.email + ": 비밀번호 재설정 링크 "
                            + "http://" + ex.getRequestHeaders().getFirst("Host") + "/reset-password?email=" + enc(r.email));
                    send(ex, 200, null, null);
                    return;
                default:
                    break;
            }
        }
        if (p.length != 5) throw fail(404, "INVALID_PARAMETER");
        Account a = owner(ex, s);
        switch (m + " " + p[4]) {
            case "POST logout":
                tickets.remove(ticket(ex, null));
                break;
            case "POST validation":
                validation(ex, a, f);
                return;
            case "POST renew":
                device(a, f);
                break;
            case "POST migration":
                migration(ex, a, f);
                return;
            case "POST testpush":
                System.out.println("[stubserver] push sent to " + need(f, "deviceToken") + ": " + f.get("message"));
                break;
            case "PUT password":
                a.password = password(f, true);
                a.passwordInitialized = false;
                if (!a.authMethods.contains("ALRARIX")) a.authMethods.add("ALRARIX");
                break;
            case "POST request-verification-code":
                requestCode(a, f);
                break;
            case "POST verification":
                String cp = need(f, "cellphone");
                if (!need(f, "verificationCode").equals(codes.get(a.panelId + "/" + cp)))
                    throw fail(400, "VERIFICATION_NOT_MATCH_CODE");
                codes.remove(a.panelId + "/" + cp);
                a.cellphone = cp;
                a.verified = true;
                a.codeRequests = 0;
                json(ex, 200, map("cellphone", cp));
                return;
            case "POST verify-password":
                if (!s(f, "password").equals(a.password)) throw fail(400, "BAD_CREDENTIAL");
                break;
            case "GET badge-info":
                int fresh = 0;
                for (Survey v : data.surveys) if (!a.answered.contains(v.no)) fresh++;
                json(ex, 200, map("newSurveysCount", fresh, "availableCouponsCount", a.coupons.size()));
                return;
            case "GET accrual-rate":
                json(ex, 200, map("accrualRate", a.accrualRate));
                return;
            case "GET activity-factor":
                json(ex, 200, map("score", a.activityScore));
                return;
            case "GET mypage-info":
                json(ex, 200, map("profileInfo", profile(a), "activityInfo", a.activity));
                return;
            case "GET notices":
                json(ex, 200, notices(a, f.get("lastTime"), "http://" + ex.getRequestHeaders().getFirst("Host")));
                return;
            default:
                throw fail(404, "INVALID_PARAMETER");
        }
        send(ex, 200, null, null);
    }

    // ---- accounts and tickets

    /** A login with an account found by email, cellphone or legacy id. */
    private void login(HttpExchange ex, Map<String, String> f, Account a, String method) throws IOException {
        if (a == null) throw fail(404, "NO_USER");
        credential(a, method, f);
        if (!a.services.contains(PANEL)) throw new Refusal(403, "NEED_REGISTRATION_SERVICE", a);
        device(a, f);
        issue(ex, a, state(a, "LOGIN_COMPLETE"));
    }

    private void loginCellphone(HttpExchange ex, Map<String, String> f) throws IOException {
        String cp = need(f, "cellphone");
        List<Account> found = new ArrayList<>();
        for (Account b : data.accounts) if (cp.equals(b.cellphone)) found.add(b);
        // A number shared by several accounts, or held by an account not yet migrated, needs the ID login.
        if (found.size() > 1 || found.size() == 1 && !found.get(0).migrated) throw fail(409, "NEED_LOGIN_LEGACY");
        login(ex, f, found.isEmpty() ? null : found.get(0), "ALRARIX");
    }

    /**
     * The account must link the method used, then the password must match (ALRARIX) or a sign-in
     * token come along (Google/Facebook: any non-empty token, the sign-in stand-ins make them up).
     * A Google/Facebook method not linked yet is linked by a login that also gives the password;
     * a wrong password given for it is a BAD_CREDENTIAL.
     */
    private void credential(Account a, String method, Map<String, String> f) {
        if (!a.authMethods.contains(method)) {
            if (!method.equals("ALRARIX") && !s(f, "password").isEmpty() && !s(f, "password").equals(a.password))
                throw new Refusal(400, "BAD_CREDENTIAL", a);
            if (method.equals("ALRARIX") || !s(f, "password").equals(a.password) || s(f, "authToken").isEmpty())
                throw new Refusal(403, "NEED_REGISTRATION_AUTH_METHOD", a);
            a.authMethods.add(method);
        }
        if (method.equals("ALRARIX") ? !need(f, "password").equals(a.password) : s(f, "authToken").isEmpty())
            throw new Refusal(400, method.equals("ALRARIX") ? "BAD_CREDENTIAL" : "INVALID_PARAMETER", a);
    }

    private void signUp(HttpExchange ex, Map<String, String> f) throws IOException {
        String email = need(f, "email"), method = method(f);
        Account a = byEmail(email);
        for (Account b : data.accounts) // a group account may also be named by its cellphone
            if (a == null && email.equals(b.cellphone) && !b.services.contains(PANEL)) a = b;
        if (a != null) {
            if (a.services.contains(PANEL)) throw new Refusal(409, "DUPLICATE_EMAIL", a);
            credential(a, method, f);
            if (!"true".equals(f.get("linkageSignUpAgreed"))) throw new Refusal(403, "NEED_REGISTRATION_SERVICE", a);
        } else {
            boolean social = !method.equals("ALRARIX");
            if (!email.matches(EMAIL) || social && s(f, "authToken").isEmpty())
                throw fail(400, "INVALID_PARAMETER");
            a = new Account();
            a.email = email;
            a.password = password(f, !social);
            a.migrated = true;
            a.authMethods.add(method);
            if (social && a.password != null) a.authMethods.add("ALRARIX");
            data.accounts.add(a);
        }
        a.services.add(PANEL);
        if (a.panelId == null) a.panelId = "P" + nextPanelNo++;
        a.signUpAt = day().format(new Date());
        device(a, f);
        issue(ex, a, state(a, "SIGNUP_COMPLETE"));
    }

    private void validation(HttpExchange ex, Account a, Map<String, String> f) throws IOException {
        device(a, f);
        answer(ex, 200, state(a, "TICKET_VALIDATION_SUCCESS"), a, ticket(ex, null));
    }

    private void migration(HttpExchange ex, Account a, Map<String, String> f) throws IOException {
        String email = need(f, "email"), method = method(f);
        if (a.migrated || !email.matches(EMAIL) || !method.equals("ALRARIX") && s(f, "authToken").isEmpty())
            throw new Refusal(400, "INVALID_PARAMETER", a);
        Account b = byEmail(email);
        if (b != null && b != a) throw new Refusal(409, "DUPLICATE_EMAIL", a);
        a.email = email;
        a.migrated = true;
        if (!a.authMethods.contains(method)) a.authMethods.add(method);
        answer(ex, 200, a.verified ? "MIGRATION_COMPLETE" : "UNVERIFIED", a, ticket(ex, null));
    }

    private void requestCode(Account a, Map<String, String> f) {
        String cp = need(f, "cellphone");
        if (!cp.matches(CELL)) throw fail(400, "INVALID_PARAMETER");
        for (Account b : data.accounts)
            if (b != a && b.verified && cp.equals(b.cellphone)) throw fail(409, "VERIFICATION_EXIST_IN_A_MONTH");
        if (++a.codeRequests > 5) throw fail(429, "VERIFICATION_EXCEED_LIMIT");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(a.panelId + "/" + cp, code);
        lastCodes.put(cp, code);
        System.out.println("[stubserver] SMS sent to " + cp + ": [오베이] 인증번호 [" + code + "]");
    }

    private void findEmail(HttpExchange ex, Map<String, String> f) throws IOException {
        String cp = s(f, "cellphone"), id = s(f, "userId"), name = need(f, "name");
        for (Account b : data.accounts)
            if (b.email != null && name.equals(b.name)
                    && (!cp.isEmpty() && cp.equals(b.cellphone) || !id.isEmpty() && id.equalsIgnoreCase(b.userId))) {
                json(ex, 200, map("email", b.email));
                return;
            }
        throw fail(404, "NO_USER");
    }

    /** Replaces the password by a temporary one sent to the account's cellphone. */
    private void tempPassword(HttpExchange ex, Map<String, String> f) throws IOException {
        String cp = need(f, "cellphone");
        Account a = s(f, "email").isEmpty() ? byUserId(s(f, "userId")) : byEmail(s(f, "email"));
        if (a == null || !cp.equals(a.cellphone)) throw fail(404, "NO_USER");
        a.password = token(6, "abcdefghjkmnpqrstuvwxyz") + token(2, "23456789");
        a.passwordInitialized = true;
        if (!a.authMethods.contains("ALRARIX")) a.authMethods.add("ALRARIX");
        tempPasswords.put(cp, a.password);
        System.out.println("[stubserver] SMS sent to " + cp + ": [오베이] 임시 비밀번호 [" + a.password + "]");
        send(ex, 200, null, null);
    }

    private String state(Account a, String done) {
        return a.passwordInitialized ? "PASSWORD_INITIALIZED" : !a.migrated ? "NEED_MIGRATION"
                : !a.verified ? "UNVERIFIED" : done;
    }

    private void issue(HttpExchange ex, Account a, String code) throws IOException {
        String t = token(32, "0123456789abcdef");
        tickets.put(t, a);
        answer(ex, 200, code, a, t);
    }

    /** The panel of the request's ticket; 401 without a known ticket, 403 for another panel. */
    private Account owner(HttpExchange ex, String panelId) {
        Account a = tickets.get(ticket(ex, null));
        if (a == null) throw fail(401, "TICKET_VALIDATION_FAIL");
        if (panelId != null && !panelId.equals(a.panelId)) throw fail(403, "TICKET_VALIDATION_FAIL");
        return a;
    }

    private String ticket(HttpExchange ex, Map<String, String> q) {
        String t = ex.getRequestHeaders().getFirst("ALRARIX-SSOTICKET");
        if ((t == null || t.isEmpty()) && q != null) t = q.get("ticket");
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if ((t == null || t.isEmpty()) && cookie != null)
            for (String kv : cookie.split(";\\s*")) if (kv.startsWith("ALRARIX-SSOTICKET=")) t = kv.substring(18);
        return t == null || t.isEmpty() ? null : t;
    }

    private Account byEmail(String email) {
        for (Account a : data.accounts) if (email.equalsIgnoreCase(a.email)) return a;
        return null;
    }

    private Account byUserId(String id) {
        for (Account a : data.accounts) if (id.equalsIgnoreCase(a.userId)) return a;
        return null;
    }

    private void device(Account a, Map<String, String> f) {
        if (!s(f, "deviceToken").isEmpty()) a.deviceToken = f.get("deviceToken");
    }

    private String method(Map<String, String> f) {
        String m = s(f, "authenticationMethod");
        if (m.isEmpty()) return "ALRARIX";
        if (!METHODS.contains(m)) throw fail(400, "INVALID_PARAMETER");
        return m;
    }

    /** The password field, at least 6 characters; when not required an empty one gives null. */
    private String password(Map<String, String> f, boolean required) {
        String pw = s(f, "password");
        if (!required && pw.isEmpty()) return null;
        if (pw.length() < 6) throw fail(400, "INVALID_PARAMETER");
        return pw;
    }

    // ---- answers

    private void answer(HttpExchange ex, int status, String code, Account a, String ticket) throws IOException {
        Map<String, Object> more = null;
        if (a != null) {
            more = map("userInfo", map("supportedAuthentications", a.authMethods, "services", a.services));
            if (ticket != null) {
                more.put("panelInfo", map("email", a.email, "panelId", a.panelId, "signUpAt", ms(a.signUpAt),
                        "cellphone", a.cellphone, "accrualRate", a.accrualRate, "monitoringTicket", "m" + ticket.substring(0, 16),
                        "profileInfo", profile(a)));
                more.put("ticketInfo", map("ticket", ticket));
            }
        }
        json(ex, status, map("message", code, "moreInfo", more));
    }

    private Map<String, Object> profile(Account a) {
        return a.name == null ? null : map("name", a.name, "birth", ms(a.birth), "area", a.area, "gender", a.gender);
    }

    /** General notices and the panel's own, newer than lastTime and not ended, newest first; paths made absolute. */
    private List<Map<String, Object>> notices(Account a, String lastTime, String host) {
        long since = lastTime == null ? 0 : Long.parseLong(lastTime);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Notice n : noticesOf(a)) {
            long reg = ms(n.registerAt), end = ms(n.endAt);
            if (reg > since && (end == 0 || end > System.currentTimeMillis()))
                out.add(map("no", n.no, "type", n.type, "title", n.title, "summary", n.summary, "previewImgUrl",
                        n.previewImgUrl == null ? null : host + n.previewImgUrl, "linkUrl", n.linkUrl == null ? null : host + n.linkUrl,
                        "registerAt", reg, "endAt", end));
        }
        out.sort((x, y) -> Long.compare((Long) y.get("registerAt"), (Long) x.get("registerAt")));
        return out;
    }

    private List<Notice> noticesOf(Account a) {
        List<Notice> all = new ArrayList<>(data.notices);
        all.addAll(a.notices);
        return all;
    }

    // ---- web pages

    /**
     * Any other GET: a page naming its path and the panel of the ticket (header, "ticket" query
     * parameter or cookie), with the survey, shop and notice content the app's screens lead to.
     */
    private void page(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.startsWith("/img/")) { // a notice's preview image: a small solid PNG
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            return;
        }
        String t = ticket(ex, q);
        Account a = tickets.get(t);
        StringBuilder b = new StringBuilder();
        Survey sv = null;
        for (Survey v : data.surveys) if (String.valueOf(v.no).equals(q.get("surveyNo"))) sv = v;
        Matcher nm = NOTICE_PAGE.matcher(path);
        if (nm.matches()) {
            for (Account o : data.accounts)
                if (nm.group(1).equals(o.panelId))
                    for (Notice n : noticesOf(o))
                        if (String.valueOf(n.no).equals(nm.group(2)))
                            b.append("<h2>").append(esc(n.title)).append("</h2><p id=summary>").append(esc(n.summary)).append("</p>");
        } else if (path.contains("profile")) { // a profile survey: the form records the profile, done ends it (profileSurveyNo=1 is the coach-mark step)
            if (a != null && !s(q, "name").isEmpty()) {
                a.name = q.get("name");
                a.birth = s(q, "birth");
                a.area = s(q, "area");
                a.gender = "2".equals(q.get("gender")) ? 2 : 1;
                b.append("<p id=saved>프로필이 저장되었습니다.</p>");
            }
            b.append("<form id=profile action='").append(esc(path)).append("'>");
            if (t != null) b.append("<input type=hidden name=ticket value='").append(esc(t)).append("'>");
            if (q.get("profileSurveyNo") != null)
                b.append("<input type=hidden name=profileSurveyNo value='").append(esc(q.get("profileSurveyNo"))).append("'>");
            b.append("이름 <input name=name value='").append(a == null ? "" : esc(a.name)).append("'> 생년월일 <input type=date name=birth value='")
                    .append(a == null ? "" : esc(a.birth)).append("'> 지역 <input name=area value='").append(a == null ? "" : esc(a.area))
                    .append("'> 성별 <select name=gender><option value=1>남성<option value=2").append(a != null && a.gender == 2 ? " selected" : "")
                    .append(">여성</select> <button>저장</button></form> <a id=done href='ovey://done'>완료</a> <a id=exit href='ovey://exit'>나가기</a>");
        } else if (sv != null && path.contains("complete.action")) {
            if (a != null && !a.answered.contains(sv.no)) {
                a.answered.add(sv.no);
                a.activity.cash += sv.reward;
                a.activity.totalSaving += sv.reward;
                a.activity.totalAnswer++;
                b.append("<input type=hidden id=reward value=").append(sv.reward).append("><p>").append(sv.reward).append("원 적립</p>");
            }
            b.append("<a id=done href='ovey://done'>완료</a>");
        } else if (sv != null && path.contains("survey.action")) {
            b.append("<h2>").append(esc(sv.title)).append("</h2>"); // #reward only once earned (complete page)
            if (sv.extLink != null)
                b.append("<a id=ext href='ovey://checkReliability?link=http://").append(ex.getRequestHeaders().getFirst("Host"))
                        .append(sv.extLink).append("&type=").append(sv.extType).append("'>내용 보기</a> ");
            if (sv.app != null) b.append("<a id=install href='ovey://checkInstall?android=").append(sv.app).append("'>앱 확인</a> ");
            b.append("<p id=state></p>").append(link("/survey/complete.action?surveyNo=" + sv.no, "제출", t))
                    .append(" <a id=exit href='ovey://exit'>나가기</a>");
        } else if (path.startsWith("/survey")) { // the survey list, or with "history" the answered ones
            boolean history = path.contains("history");
            b.append("<ul>");
            for (Survey v : data.surveys)
                if (a != null && a.answered.contains(v.no) == history)
                    b.append("<li>").append(history ? esc(v.title) : link("/survey/survey.action?surveyNo=" + v.no, v.title, t));
            b.append("</ul>").append(link("/survey/history", "참여 내역", t)).append(" ")
                    .append(link("/survey/profile.action?profileSurveyNo=1", "프로필 설문", t));
        } else if (path.startsWith("/shop") && !path.contains("coupon") && !path.contains("buylist")) {
            b.append("<p id=keyword>").append(esc(s(q, "keyword"))).append("</p>").append(link("/shop/?keyword=" + enc("커피"), "검색", t))
                    .append(" ").append(link("/shop/couponlist", "쿠폰함", t)).append(" ").append(link("/shop/buylist", "구매 내역", t));
        } else if (path.startsWith("/ext")) {
            b.append("<div style='height:3000px'>끝까지 읽어 주세요.</div>");
        }
        if (a != null)
            b.append("<p id=account>적립금 ").append(a.activity.cash).append("원, 총 적립 ").append(a.activity.totalSaving)
                    .append("원, 총 사용 ").append(a.activity.totalPurchase).append("원, 참여 ").append(a.activity.totalAnswer)
                    .append("건, 추천 ").append(a.activity.totalRecommendee).append("명, 쿠폰 ").append(esc(String.valueOf(a.coupons))).append("</p>");
        String who = a == null ? "로그인 정보 없음" : esc(a.name) + " " + esc(a.email != null ? a.email : a.userId) + " (" + a.panelId + ")";
        send(ex, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=utf-8><title>" + esc(path)
                + "</title>" + SCRIPT + "</head><body><h1 id=path>" + esc(path) + "</h1><p id=owner>" + who + "</p>" + b + "</body></html>");
    }

    /** A link that keeps the page's ticket, so following pages still know the panel. */
    private static String link(String href, String text, String ticket) {
        if (ticket != null) href += (href.contains("?") ? "&" : "?") + "ticket=" + enc(ticket);
        return "<a href='" + esc(href) + "'>" + esc(text) + "</a>";
    }

    // ---- helpers

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String s(Map<String, String> f, String key) {
        String v = f.get(key);
        return v == null ? "" : v;
    }

    private static String need(Map<String, String> f, String key) {
        if (s(f, key).isEmpty()) throw fail(400, "INVALID_PARAMETER");
        return f.get(key);
    }

    private String token(int n, String alphabet) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return b.toString();
    }

    private static SimpleDateFormat day() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return f;
    }

    /** A yyyy-MM-dd date of the data file as epoch milliseconds (0 when absent or unreadable). */
    private static long ms(String date) {
        try {
            return date == null || date.isEmpty() ? 0 : day().parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (!kv.isEmpty()) m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", GSON.toJson(body));
    }
}
