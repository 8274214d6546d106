// Stand-in for the linked training services that the app's own code calls over Apache HttpClient
// (linkedApps/WebView*Activity): TrainingPeaks, SportTracks, GeneTrainer, Final Surge, Today's Plan
// and TrainAsOne, served by WebStandIn at their hosts and ports. For each service:
// - its authorize page (what the sign-in WebView loads) sends the browser on to the redirect URI it
//   is given, with a new one-time code (the user signs in and allows);
// - its token endpoint exchanges only a code it issued, for the same client id and redirect URI,
//   or a refresh token it issued, for an access token and a refresh token; anything else gets 400;
// - its push endpoints take only an access token it issued (else 401) and a JSON body (else 400),
//   keep each request (path and body, see received()) and answer the way the app reads them.
// TrainingPeaks also serves the workouts a run or test gives it (putWorkout) whose StartTime falls
// in the days asked for; Today's Plan tells the account's user id and takes days only at that id.
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

public final class LinkedServices {

    static final String TODAYS_PLAN_USER_ID = "31415";

    private static final class Service {
        final Map<String, String> codes = new HashMap<>(); // code -> client id + " " + redirect URI
        final Set<String> accessTokens = new HashSet<>();
        final Set<String> refreshTokens = new HashSet<>();
        final List<String> received = new ArrayList<>();
        final List<JSONObject> workouts = new ArrayList<>();
    }

    private static final Map<String, Service> services = new HashMap<>();

    private LinkedServices() {
    }

    static synchronized void register() throws IOException {
        services.clear();
        Service tp = service("TrainingPeaks", "oauth.trainingpeaks.com", "/oauth/authorize", "/oauth/token");
        push(tp, "api.trainingpeaks.com", 443, "/v1/metrics", body -> body); // the metric as stored
        WebStandIn.endpoint("api.trainingpeaks.com", 443, "/v1/workouts/", e -> workouts(tp, e));
        Service st = service("SportTracks", "api.sporttracks.mobi", "/oauth2/authorize", "/oauth2/token");
        push(st, "api.sporttracks.mobi", 443, "/api/v2/metrics", body -> "{\"uris\":[\"/api/v2/metrics/1\"]}");
        Service gt = service("GeneTrainer", "genetrainer.eu.auth0.com", "/authorize", "/oauth/token");
        push(gt, "science-api-staging.genetrainer.com", 443, "/v1/athletes/measurements/hrv", body -> "{}");
        Service fs = service("FinalSurge", "log.finalsurge.com", "/oauth/authorize", "/oauth/token");
        push(fs, "log.finalsurge.com", 443, "/api/v1/HRVUpdate", body -> "{\"Success\":true}");
        Service tpl = service("TodaysPlan", "whats.todaysplan.com.au", "/authorize/", "/rest/oauth/access_token");
        WebStandIn.endpoint("whats.todaysplan.com.au", 443, "/rest/users/me", e -> {
            if (authorized(tpl, e)) WebStandIn.respond(e, 200, "application/json", "{\"id\":\"" + TODAYS_PLAN_USER_ID + "\"}");
        });
        push(tpl, "whats.todaysplan.com.au", 443, "/rest/users/day/set/" + TODAYS_PLAN_USER_ID + "/", body -> "true");
        Service tao = service("TrainAsOne", "beta.trainasone.com", "/oauth/authorise", "/oauth/token");
        push(tao, "beta.trainasone.com", 443, "/api/sync/metrics", body -> "{\"result\":\"OK\"}");
    }

    /** What the service was sent, oldest first: each request's path, a space, and its body. */
    public static synchronized List<String> received(String service) {
        return new ArrayList<>(services.get(service).received);
    }

    /** A TrainingPeaks workout (JSON object with its StartTime) that the account holds. */
    public static synchronized void putWorkout(String workout) throws JSONException {
        services.get("TrainingPeaks").workouts.add(new JSONObject(workout));
    }

    /** Forgets every code, token, request and workout. */
    public static synchronized void reset() {
        for (Service s : services.values()) {
            s.codes.clear();
            s.accessTokens.clear();
            s.refreshTokens.clear();
            s.received.clear();
            s.workouts.clear();
        }
    }

    private static Service service(String name, String host, String authorizePath, String tokenPath) throws IOException {
        Service s = new Service();
        services.put(name, s);
        WebStandIn.endpoint(host, 443, authorizePath, e -> authorize(s, e));
        WebStandIn.endpoint(host, 443, tokenPath, e -> token(s, e));
        return s;
    }

    /**
     * Redirects at once with a code for any client id and redirect URI; the real services first
     * show their sign-in page and take only redirect URIs registered for the client.
     */
    private static void authorize(Service s, HttpExchange e) throws IOException {
        Map<String, String> q = WebStandIn.query(e);
        String client = q.get("client_id"), redirect = q.get("redirect_uri");
        if (client == null || redirect == null || !"code".equals(q.get("response_type"))) {
            WebStandIn.respond(e, 400, "text/plain", "client_id, redirect_uri and response_type=code are needed");
            return;
        }
        String code = UUID.randomUUID().toString();
        synchronized (LinkedServices.class) {
            s.codes.put(code, client + " " + redirect);
        }
        String state = q.get("state");
        e.getResponseHeaders().set("Location", redirect + "?code=" + code + (state == null ? "" : "&state=" + state));
        e.sendResponseHeaders(302, -1);
        e.close();
    }

    private static void token(Service s, HttpExchange e) throws IOException {
        Map<String, String> form = form(new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean granted;
        synchronized (LinkedServices.class) {
            if ("authorization_code".equals(form.get("grant_type"))) {
                String issuedTo = s.codes.remove(String.valueOf(form.get("code")));
                granted = issuedTo != null && issuedTo.equals(form.get("client_id") + " " + form.get("redirect_uri"));
            } else {
                granted = "refresh_token".equals(form.get("grant_type")) && s.refreshTokens.contains(form.get("refresh_token"));
            }
            if (!granted) {
                WebStandIn.respond(e, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                return;
            }
            // These tokens never lapse here, though the answer says expires_in 3600; the real
            // services stop taking an access token after that time.
            String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
            s.accessTokens.add(access);
            s.refreshTokens.add(refresh);
            WebStandIn.respond(e, 200, "application/json", "{\"access_token\":\"" + access
                    + "\",\"token_type\":\"bearer\",\"expires_in\":3600,\"refresh_token\":\"" + refresh + "\"}");
        }
    }

    private static void push(Service s, String host, int port, String path, UnaryOperator<String> answer) throws IOException {
        HttpHandler handler = e -> {
            if (!authorized(s, e)) return;
            String body = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                new JSONObject(body);
            } catch (JSONException bad) {
                WebStandIn.respond(e, 400, "application/json", "{\"error\":\"malformed JSON\"}");
                return;
            }
            synchronized (LinkedServices.class) {
                s.received.add(e.getRequestURI().getPath() + " " + body);
            }
            WebStandIn.respond(e, 200, "application/json", answer.apply(body));
        };
        WebStandIn.endpoint(host, port, path, handler);
    }

    private static void workouts(Service tp, HttpExchange e) throws IOException {
        if (!authorized(tp, e)) return;
        String[] days = e.getRequestURI().getPath().substring("/v1/workouts/".length()).split("/");
        if (days.length != 2) {
            WebStandIn.respond(e, 404, "application/json", "{\"message\":\"not found\"}");
            return;
        }
        JSONArray found = new JSONArray();
        synchronized (LinkedServices.class) {
            for (JSONObject w : tp.workouts) {
                String day = w.optString("StartTime", "");
                day = day.length() < 10 ? "" : day.substring(0, 10);
                if (day.compareTo(days[0]) >= 0 && day.compareTo(days[1]) <= 0) found.put(w);
            }
        }
        WebStandIn.respond(e, 200, "application/json", found.toString());
    }

    private static boolean authorized(Service s, HttpExchange e) throws IOException {
        String header = e.getRequestHeaders().getFirst("Authorization");
        boolean ok;
        synchronized (LinkedServices.class) {
            ok = header != null && header.startsWith("Bearer ") && s.accessTokens.contains(header.substring(7));
        }
        if (!ok) WebStandIn.respond(e, 401, "application/json", "{\"error\":\"invalid_token\"}");
        return ok;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
