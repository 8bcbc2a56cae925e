/*
 * Stand-in for the brigade's server, which the app reaches through api_funktions and
 * config.send_reg. It is not the real server: it runs on this machine with the JDK alone.
 *   java stubs/AlarmServer.java <port> [data file, default stubs/alarmserver.properties]
 * It checks Dienststelle passwords and registration codes against the data file, keeps members,
 * tokens, responses, acknowledgements and error reports in memory, answers in plain text, serves
 * the info-system, calendar and alarm pages from that state, and prints a line for each request.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class AlarmServer {

    /** A registered member: its Dienststelle and the push token it reported last. */
    public static class Mitglied {
        public final String dienststelle;
        public volatile String token;

        public Mitglied(String dienststelle, String token) {
            this.dienststelle = dienststelle;
            this.token = token;
        }
    }

    private final Properties daten = new Properties();
    private final Set<String> benutzte_codes = ConcurrentHashMap.newKeySet();
    /** Members by phone number, or by e-mail where they registered with one. */
    public final Map<String, Mitglied> mitglieder = new ConcurrentHashMap<>();
    /** "member: status text" for each response. */
    public final List<String> rueckmeldungen = Collections.synchronizedList(new ArrayList<>());
    /** The acknowledged message ids. */
    public final List<String> quittungen = Collections.synchronizedList(new ArrayList<>());
    /** "error: payload" for each push the app could not handle. */
    public final List<String> fehlerberichte = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public AlarmServer(int port, Path datei) throws IOException {
        try (Reader reader = Files.newBufferedReader(datei, StandardCharsets.UTF_8)) {
            daten.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address the app's "server" setting takes to reach this stand-in. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AlarmServer server = new AlarmServer(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/alarmserver.properties"));
        System.out.println("AlarmServer: " + server.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = felder(exchange.getRequestURI().getRawQuery());
        p.putAll(felder(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        String seite = path.substring(path.lastIndexOf('/') + 1);
        Mitglied mitglied = finde(p.get("token"), p.get("rufnummer"));
        String antwort;
        boolean html = false;
        int status = 200;
        switch (seite) {
            case "registration.php":
                antwort = registrieren(p.get("passwort"), p.get("rufnummer"), p.get("token"));
                break;
            case "registration_email.php":
                antwort = registrieren(p.get("passwort"), p.get("email"), p.get("token"));
                break;
            case "registration_code.php":
                antwort = code(p.getOrDefault("code", ""), p.get("token"));
                break;
            case "update_token.php":
                Mitglied alt = finde(p.get("alter_token"), p.get("rufnummer"));
                if (alt != null) {
                    alt.token = p.get("token");
                }
                antwort = alt == null ? "Mitglied unbekannt" : "Token gespeichert";
                break;
            case "rueckmeldung.php":
                if (mitglied != null) {
                    rueckmeldungen.add(name(mitglied) + ": " + p.get("status") + " " + p.getOrDefault("text", ""));
                }
                antwort = mitglied == null ? "Mitglied unbekannt" : "Rückmeldung gespeichert: " + p.get("status");
                break;
            case "message_response.php":
                quittungen.add(p.get("message_id"));
                antwort = "Empfang bestätigt";
                break;
            case "response.php":
                fehlerberichte.add(p.get("fehler") + ": " + p.get("daten"));
                antwort = "Fehlerbericht erhalten";
                break;
            case "infosystem.php":
            case "kalender.php":
            case "einsatz.php":
                html = true;
                antwort = seite(seite, mitglied, p.get("t"));
                break;
            default:
                status = 404;
                antwort = "Unbekannte Seite";
        }
        System.out.println("AlarmServer: " + seite + " -> " + (html ? "Seite" : antwort.split("\n")[0]));
        byte[] body = antwort.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (html ? "text/html" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> felder(String text) {
        Map<String, String> result = new TreeMap<>();
        if (text == null || text.isEmpty()) {
            return result;
        }
        for (String feld : text.split("&")) {
            String[] teile = feld.split("=", 2);
            result.put(URLDecoder.decode(teile[0], StandardCharsets.UTF_8),
                    teile.length < 2 ? "" : URLDecoder.decode(teile[1], StandardCharsets.UTF_8));
        }
        return result;
    }

    private Mitglied finde(String token, String schluessel) {
        for (Mitglied m : mitglieder.values()) {
            if (token != null && token.equals(m.token)) {
                return m;
            }
        }
        return schluessel == null ? null : mitglieder.get(schluessel);
    }

    private String name(Mitglied mitglied) {
        for (Map.Entry<String, Mitglied> e : mitglieder.entrySet()) {
            if (e.getValue() == mitglied) {
                return e.getKey();
            }
        }
        return "";
    }

    /** The member's registration with its Dienststelle's password. */
    private String registrieren(String passwort, String schluessel, String token) {
        for (String key : daten.stringPropertyNames()) {
            if (key.endsWith(".passwort") && daten.getProperty(key).equals(passwort)) {
                String dienststelle = key.split("\\.")[1];
                return angemeldet(schluessel, dienststelle, token);
            }
        }
        return "Passwort der Dienststelle falsch";
    }

    private String code(String code, String token) {
        String eintrag = daten.getProperty("code." + code.trim());
        if (eintrag == null || !benutzte_codes.add(code.trim())) {
            return "Code unbekannt oder schon benutzt";
        }
        String[] teile = eintrag.split(";");
        return angemeldet(teile[1], teile[0], token);
    }

    private String angemeldet(String schluessel, String dienststelle, String token) {
        mitglieder.put(schluessel, new Mitglied(dienststelle, token));
        return "OK\n" + schluessel + "\n" + dienststelle + "\n" + daten.getProperty("dienststelle." + dienststelle + ".name");
    }

    private String seite(String seite, Mitglied mitglied, String einsatz) {
        StringBuilder html = new StringBuilder("<html><body>");
        if (seite.equals("einsatz.php")) {
            html.append("<h1>Einsatz ").append(einsatz).append("</h1><h2>Rückmeldungen</h2>");
            synchronized (rueckmeldungen) {
                rueckmeldungen.forEach(r -> html.append("<p>").append(r).append("</p>"));
            }
        } else if (mitglied == null) {
            html.append("<p>Mitglied unbekannt</p>");
        } else {
            html.append("<h1>").append(daten.getProperty("dienststelle." + mitglied.dienststelle + ".name")).append("</h1>");
            if (seite.equals("kalender.php")) {
                html.append("<h2>Termine</h2>");
                new TreeMap<>(daten).forEach((k, v) -> {
                    if (k.toString().startsWith("termin." + mitglied.dienststelle + ".")) {
                        html.append("<p>").append(v).append("</p>");
                    }
                });
            } else {
                html.append("<h2>Meine Rückmeldungen</h2>");
                String name = name(mitglied) + ": ";
                synchronized (rueckmeldungen) {
                    rueckmeldungen.stream().filter(r -> r.startsWith(name)).forEach(r -> html.append("<p>").append(r).append("</p>"));
                }
            }
        }
        return html.append("</body></html>").toString();
    }
}
