/*
 * Stand-in for the district's server, written from the app's own calls (the app's DAOs, its
 * model classes and the call list in shared/notes/rest.md). The real server is not available
 * here; this one answers the same calls from data held in memory (DistrictData).
 *
 *   HTTP  127.0.0.1:8360  GET /discovery/{districtKey} and the REST calls under /api
 *   HTTPS 127.0.0.1:8361  the OpenID Connect sign-in service (OidcProvider)
 *
 * System properties (defaults in brackets):
 *   districtserver.baseUrl   the District's dataUrl; its port is the HTTP port and its path the
 *                            prefix of the REST calls [http://127.0.0.1:8360/api]
 *   districtserver.issuer    the OIDC issuer; its port is the HTTPS port [https://127.0.0.1:8361]
 *   districtserver.data      the data file [stubs/data/district.json]
 *   districtserver.keystore  the HTTPS key store, password "changeit" [stubs/data/server.p12]
 *
 * The key store and the trust store for clients were made, from /work/main, with:
 *   keytool -genkeypair -alias districtserver -keyalg RSA -keysize 2048 -validity 7300 \
 *     -dname "CN=127.0.0.1, OU=District server stand-in" -ext "SAN=ip:127.0.0.1,dns:localhost" \
 *     -keystore stubs/data/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
 *   keytool -exportcert -rfc -alias districtserver -keystore stubs/data/server.p12 \
 *     -storetype PKCS12 -storepass changeit -file /tmp/districtserver.crt
 *   keytool -importcert -noprompt -alias districtserver -file /tmp/districtserver.crt \
 *     -keystore stubs/data/truststore.p12 -storetype PKCS12 -storepass changeit
 */
package districtserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class DistrictServer {

    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8360/api";
    public static final String DEFAULT_ISSUER = "https://127.0.0.1:8361";
    static final String JSON = "application/json; charset=UTF-8";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A signed-in user; expiresAt 0 = until logout. */
    private record Session(String user, long expiresAt) {
        boolean valid() {
            return expiresAt == 0 || System.currentTimeMillis() < expiresAt;
        }
    }

    private final String baseUrl;
    private final String apiPrefix;
    final DistrictData data;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer http;
    private final OidcProvider oidc;

    private DistrictServer(String baseUrl, String issuer, Path dataFile, Path keyStore) throws IOException {
        this.baseUrl = baseUrl;
        URI base = URI.create(baseUrl);
        apiPrefix = base.getPath();
        data = new DistrictData(dataFile, issuer);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        try {
            oidc = new OidcProvider(this, issuer, keyStore, pool);
        } catch (IOException | RuntimeException e) {
            http.stop(0);
            throw e;
        }
        http.start();
    }

    /** Starts the server as the system properties say (defaults above) and returns it running. */
    public static DistrictServer start() {
        try {
            return new DistrictServer(System.getProperty("districtserver.baseUrl", DEFAULT_BASE_URL),
                    System.getProperty("districtserver.issuer", DEFAULT_ISSUER),
                    Path.of(System.getProperty("districtserver.data", "stubs/data/district.json")),
                    Path.of(System.getProperty("districtserver.keystore", "stubs/data/server.p12")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        oidc.stop();
        pool.shutdownNow();
    }

    /** The device token the app last sent for this user with POST /user/pushToken, or null. */
    public String pushTokenOf(String user) {
        return pushTokens.get(user);
    }

    /** What the server holds, as the app's GET calls return it (for tests): a student's incidents and notes, a user's notifications. */
    public String incidentsOf(String studentId) {
        return GSON.toJson(data.incidents(studentId));
    }

    public String notesOf(String studentId) {
        return GSON.toJson(data.notes(studentId));
    }

    public String notificationsOf(String user) {
        return GSON.toJson(data.notifications(user, 0, 200));
    }

    public static void main(String[] args) {
        DistrictServer server = start();
        System.out.println("District server: discovery " + server.baseUrl.replace(server.apiPrefix, "") + "/discovery/"
                + server.data.code + ", data " + server.baseUrl + ", OIDC " + server.oidc.issuer);
    }

    static String newToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Issues an access token for the user, valid for the given seconds (0 = until logout). */
    String issueToken(String user, long seconds) {
        String token = newToken();
        sessions.put(token, new Session(user, seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000));
        return token;
    }

    // ---- HTTP plumbing ------------------------------------------------------------------------

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, JSON, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static JsonObject body(HttpExchange ex) {
        JsonElement e = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
        if (!e.isJsonObject()) {
            throw new HttpError(400, "A JSON object body is required");
        }
        return e.getAsJsonObject();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/discovery/") && ex.getRequestMethod().equals("GET")) {
                sendJson(ex, 200, discovery(path.substring("/discovery/".length())));
            } else if (path.startsWith(apiPrefix + "/")) {
                Object result = api(ex, ex.getRequestMethod(), path.substring(apiPrefix.length() + 1).split("/"));
                if (result instanceof byte[] png) {
                    send(ex, 200, "image/png", png);
                } else {
                    sendJson(ex, 200, result);
                }
            } else {
                throw new HttpError(404, "No such path");
            }
        } catch (HttpError e) {
            sendJson(ex, e.status, error(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, error(e.toString()));
        } finally {
            ex.close();
        }
    }

    private JsonObject discovery(String code) {
        if (!code.equals(data.code)) {
            throw new HttpError(404, "Unknown district key");
        }
        JsonObject o = new JsonObject();
        o.addProperty("dataUrl", baseUrl);
        o.addProperty("districtGuid", data.guid);
        o.addProperty("districtName", data.name);
        return o;
    }

    /** The access token of the call: "OAuth <token>" after a password sign-in, "Bearer <token>" after OIDC. */
    private String token(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        String token = null;
        if (h != null && h.startsWith("OAuth ")) {
            token = h.substring(6).trim();
        } else if (h != null && h.startsWith("Bearer ")) {
            String district = ex.getRequestHeaders().getFirst("districtGuid");
            if (district != null && !district.isEmpty() && !district.equals(data.guid)) {
                throw new HttpError(401, "Unknown districtGuid");
            }
            token = h.substring(7).trim();
        }
        Session s = token == null ? null : sessions.get(token);
        if (s == null || !s.valid()) {
            throw new HttpError(401, "Missing, unknown or expired access token");
        }
        return token;
    }

    private static void need(String[] p, int n) {
        if (p.length != n) {
            throw new HttpError(404, "No such call");
        }
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new HttpError(400, "Not a number: " + s);
        }
    }

    /** The REST calls; p is the path below the prefix, split at "/". */
    private Object api(HttpExchange ex, String method, String[] p) {
        String route = method + " " + p[0] + (p.length > 1 ? "/" + p[1] : "");
        // calls made before sign-in
        switch (route) {
            case "GET district/authentication": {
                need(p, 4);
                if (!p[2].equals("type") || !p[3].equals(data.guid)) {
                    throw new HttpError(404, "Unknown district");
                }
                JsonObject configs = new JsonObject(), o = new JsonObject();
                configs.add("authConfigs", data.authConfigs.deepCopy());
                o.add("data", configs);
                return o;
            }
            case "POST user/auth": {
                need(p, 2);
                JsonObject b = body(ex);
                String user = DistrictData.str(b, "u");
                if (!data.guid.equals(DistrictData.str(b, "districtGuid")) || !data.checkPassword(user, DistrictData.str(b, "p"))) {
                    throw new HttpError(401, "Invalid user name or password");
                }
                JsonObject o = data.userSettings(user);
                o.addProperty("accessToken", issueToken(user, 0));
                return o;
            }
            default:
                break;
        }
        String token = token(ex);
        String user = sessions.get(token).user();
        switch (route) {
            case "GET user/init": {
                need(p, 2);
                JsonObject o = new JsonObject();
                o.add("user", data.userSettings(user));
                return o;
            }
            case "GET user/ping":
                need(p, 2);
                return Map.of("user", user);
            case "POST user/logout":
                need(p, 2);
                sessions.remove(token);
                return Map.of("loggedOut", user);
            case "GET user/resource":
                need(p, 3);
                return data.permissions(user, num(p[2]));
            case "POST user/pushToken": {
                need(p, 2);
                String device = DistrictData.str(body(ex), "token");
                if (device == null || device.isEmpty()) {
                    throw new HttpError(400, "token is required");
                }
                pushTokens.put(user, device);
                return Map.of("token", device);
            }
            case "GET user/getAlertMessages":
                need(p, 4);
                return data.notifications(user, num(p[2]), num(p[3]));
            case "PUT user/changeAlertStatus":
                need(p, 4);
                data.changeNotificationStatus(user, num(p[2]), p[3]);
                return Map.of("PAMU_ID", num(p[2]), "PAMU_UserStatus", p[3]);
            case "GET district/disciplineValidation":
                need(p, 2);
                return data.disciplineValidation();
            case "GET district/validation":
                need(p, 3);
                return data.validation(num(p[2]));
            case "GET building/buildings":
                need(p, 2);
                return data.buildings();
            case "GET building/calendar":
                need(p, 3);
                return data.calendar(num(p[2]));
            case "GET building/attendance":
                need(p, 3);
                return data.buildingAttendance(num(p[2]));
            case "GET student/students":
                need(p, 3);
                return data.students(num(p[2]));
            case "GET student/student":
                need(p, 3);
                return data.studentDetail(p[2]);
            case "GET student/contact":
                need(p, 3);
                return data.contacts(p[2]);
            case "GET student/scheduleToday":
            case "GET student/scheduleFull":
                need(p, 3);
                return data.schedule(p[2], p[1].equals("scheduleToday"));
            case "GET student/rc":
            case "GET student/ipr":
                need(p, 3);
                return data.grades(p[2], p[1].equals("rc"));
            case "GET student/attendance":
                need(p, 3);
                return data.attendance(p[2]);
            case "GET student/note":
                need(p, 3);
                return data.notes(p[2]);
            case "POST student/note":
            case "PUT student/note":
                need(p, 2);
                data.saveNote(body(ex), user, method.equals("POST"));
                return Map.of("saved", true);
            case "DELETE student/note":
                need(p, 5);
                data.deleteNote(p[2], p[3], p[4].trim());
                return Map.of("deleted", true);
            case "GET student/discipline":
                need(p, 3);
                return data.incidents(p[2]);
            case "POST student/discipline":
                need(p, 2);
                data.addIncident(body(ex));
                return Map.of("saved", true);
            case "GET student/photo":
                need(p, 4);
                if (!data.hasStudent(p[2])) {
                    throw new HttpError(404, "No student " + p[2]);
                }
                return photos.computeIfAbsent(p[2], DistrictServer::photo);
            case "GET offline/building":
                need(p, 3);
                return new Object[] {data.calendar(num(p[2]))};
            case "GET offline/student":
                if (p.length == 4 && p[2].equals("summary")) {
                    return data.offlineSummary(num(p[3]));
                }
                need(p, 5);
                if (!p[2].equals("detail")) {
                    throw new HttpError(404, "No such call");
                }
                return data.offlinePage(num(p[3]), num(p[4]));
            default:
                throw new HttpError(404, "No such call: " + route);
        }
    }

    /** A student's photo: a square PNG in a colour of its own. */
    private static byte[] photo(String studentId) {
        BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((studentId.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 160; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
