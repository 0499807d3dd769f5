// A plain stand-in for the wallbox the app talks to, for tests and tries on this machine only. It is
// not the device and not built from it: it keeps one wallbox's state in memory and answers the app
// from that state, written from what the app's own code sends and parses. JDK only.
//
// Start (only inside a loopback-only network namespace, since it answers SSDP multicast), from /work/main:
//   unshare -n sh -c 'ip link set lo up; ip link set lo multicast on; ip route add 224.0.0.0/4 dev lo;
//                     java stubs/standin/WallboxStandIn.java [options]'
// Tests: WallboxStandIn w = WallboxStandIn.start("--pin", "1234"); ... w.stop();
//
// Listens on 127.0.0.1 only (or the loopback address given with --host, for a second stand-in):
//   :25000  REST under /MHCP/1.0/ (every request needs DevKey=<pin>, else 403):
//           GET/POST DevInfo, GET/POST ChargeData, POST TariffData, POST HomeManager,
//           GET Statistics/{Day|Week|Month|Hyear|Year|Annual},
//           GET {Whitelist|ChargeRecords|ExtChargeRecords|KmReadings}?State=Open|Read|Alive|Close,
//           POST/DELETE ExtChargeRecords, KmReadings (Date=0 deletes all), Whitelist (Uid=0 deletes all).
//   :10080  /manual.json ({"url":"http://127.0.0.1:10080/manual.pdf","hash":<SHA-256 of the pdf, upper-case hex>}),
//           /manual.pdf, /demo.html, and the device description XML at every other path.
//   :1900   SSDP: joins 239.255.255.250 on the loopback interface alone and answers each M-SEARCH for
//           urn:dordatia.de:device:HC3:1 (or ssdp:all) with USN, LOCATION http://127.0.0.1:10080/description.xml
//           and a SERVER header carrying the marker the app's SSDPSearchResponse checks: by default read from
//           src/main/java/de/dordatia/homecharger/pairing/SSDPSearchResponse.java (run from the project
//           directory), or given with --server.
//
// Options and defaults:
//   --host 127.0.0.1  --pin 1234  --pin2 5678  --name Wallbox  --serial 123456 (decimal; the UDN carries it in hex)
//   --model 2.0 (modelNumber = ItemNo)  --type 3 (product type, UDN part 1)  --page 4 (entries per Read)
//   --whitelist-max 20  --lock-timeout 60 (seconds a list session lives without Open/Read/Alive)
//   --card UID:NAME (repeatable; default one card 04A1B2C3:Card 1)
//   --empty-read LIST (every Read of that list, e.g. Whitelist, answers 200 with an empty body)
//   --fail METHOD:RESOURCE (the first such request, e.g. DELETE:Whitelist, answers 500; later ones are served)
//   --record DAYS_AGO[@HOUR]:WH:TARIFF[:UID] (repeatable; tariff Solar|T1|T2; it ends a minute before this time
//            of day, or starts at the full HOUR; default 0:9200:T1:04A1B2C3, 2:15400:T2,
//            12:7000:Solar, 60:21000:T1, 200:12500:T2, 380:18000:T1:04A1B2C3)
//   Other state starts as: DevMode Remote, ChgState Idle, 3 phases, MaxCurrWb 32 A, Battery 40000 Wh,
//   Auth true, AutoChg false; T1 from 06:00 at 16 A and 300/kWh, T2 from 22:00 at 16 A and 200/kWh,
//   RemoteCurr 16 A, SolarPrice 100 (prices in thousandths); no external charges, no km readings.
//
// Behaviour: a POST changes the state that the next GET reads. ChargeData ChgState Start/Continue charges
// (energy grows with phases x 230 V x current), Pause pauses, Terminate ends the charge, stores it as a
// charge record (costs from the tariff it started in) and resets the temporary (T-prefixed) values to the
// permanent ones. Permanent:false posts change only the T-prefixed values. Statistics sum the charge records
// and external charge records in the period (Day = since local midnight, Week/Month/Hyear/Year = last
// 7/30/180/365 days, Annual = this and last calendar year); KmDiff from the km readings.
// List sessions belong to the client address: Open/Read/Alive from another address while a session lives
// gets 503 (a test can hold a list from 127.0.0.2), as do Whitelist POST/DELETE. Read pages through the
// list (Whitelist RemEntries counts this page, the others count what is left after it) and starts over
// after the last page. Whitelist requests need Pin=<pin2> (else 403); POST answers 400 for a Uid that is not
// 8, 14 or 20 hex digits and 507 when the list is full.
//
// Read accessors for tests: devInfo() and chargeData() give the JSON the GETs answer; entries(list) gives
// all stored entries of Whitelist, ChargeRecords, ExtChargeRecords or KmReadings as a JSON array.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WallboxStandIn {
    static final String SEARCH_TARGET = "urn:dordatia.de:device:HC3:1";
    static final String GROUP = "239.255.255.250";
    static final int REST_PORT = 25000, WEB_PORT = 10080, SSDP_PORT = 1900;
    static final String APP_SSDP_SOURCE = "src/main/java/de/dordatia/homecharger/pairing/SSDPSearchResponse.java";
    static final Map<String, String> KEY = Map.of("Whitelist", "Uid", "ChargeRecords", "Start",
            "ExtChargeRecords", "Date", "KmReadings", "Date");
    static final Map<String, String> ARRAY = Map.of("Whitelist", "Entries", "ChargeRecords", "Transactions",
            "ExtChargeRecords", "Transactions", "KmReadings", "Readings");
    static final List<String> ACTIONS = List.of("Start", "Continue", "Pause", "Terminate");
    static final List<String> MODES = List.of("Remote", "TempRemote", "Time", "Switch", "HomeManager");

    String host = "127.0.0.1", pin = "1234", pin2 = "5678", name = "Wallbox", model = "2.0", server;
    String emptyRead, failOnce;
    long serial = 123456;
    int type = 3, page = 4, whitelistMax = 20, lockTimeout = 60;
    volatile boolean log;

    // DevInfo state
    long clockOffset;
    boolean summer = ZoneId.systemDefault().getRules().isDaylightSavings(java.time.Instant.now());
    int tz = ZoneId.systemDefault().getRules().getOffset(java.time.Instant.now()).getTotalSeconds() / 60;
    Integer fixedVehCosts = 0, oldVehCosts = 0, battery = 40000, nrgDemand = 0, emTime = 0;
    String devMode = "Remote", chgState = "Idle";
    boolean autoChg, auth = true;
    int phases = 3, maxCurrWb = 32;
    // permanent charge settings, and the temporary ones for the next charge (sent T-prefixed)
    final Map<String, Object> plan = new LinkedHashMap<>(), next = new LinkedHashMap<>();
    // the charge in progress
    long sessionStart, lastTick;
    double sessionWh;
    String sessionUid, sessionTariff;

    final Map<String, List<Map<String, Object>>> lists = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();

    HttpServer rest, web;
    MulticastSocket ssdp;
    DatagramSocket reply;
    Thread ssdpThread;

    static final class Session {
        InetAddress holder;
        long seen;
        int cursor;
    }

    public static WallboxStandIn start(String... args) throws IOException {
        WallboxStandIn w = new WallboxStandIn(args);
        try {
            w.open();
        } catch (IOException | RuntimeException e) {
            w.stop();
            throw e;
        }
        return w;
    }

    public static void main(String[] args) throws Exception {
        WallboxStandIn w = start(args);
        w.log = true;
        System.out.println("Wallbox stand-in on " + w.host + ": REST :" + REST_PORT + ", web :" + WEB_PORT
                + ", SSDP :" + SSDP_PORT + " (PIN " + w.pin + ", PIN2 " + w.pin2 + ", serial " + w.serial + ")");
        Thread.currentThread().join();
    }

    WallboxStandIn(String... a) {
        List<String> cards = new ArrayList<>(), records = new ArrayList<>();
        for (int i = 0; i + 1 < a.length; i += 2) {
            String v = a[i + 1];
            switch (a[i]) {
                case "--host" -> host = v;
                case "--pin" -> pin = v;
                case "--pin2" -> pin2 = v;
                case "--name" -> name = v;
                case "--serial" -> serial = Long.parseLong(v);
                case "--model" -> model = v;
                case "--type" -> type = Integer.parseInt(v);
                case "--page" -> page = Integer.parseInt(v);
                case "--whitelist-max" -> whitelistMax = Integer.parseInt(v);
                case "--lock-timeout" -> lockTimeout = Integer.parseInt(v);
                case "--server" -> server = v;
                case "--empty-read" -> emptyRead = v;
                case "--fail" -> failOnce = v;
                case "--card" -> cards.add(v);
                case "--record" -> records.add(v);
                default -> throw new IllegalArgumentException("unknown option " + a[i]);
            }
        }
        if (a.length % 2 != 0) throw new IllegalArgumentException("option without value: " + a[a.length - 1]);
        Object[] settings = {"MaxCurrT1", 16, "BeginH_T1", 6, "BeginM_T1", 0, "PriceT1", 300, "MaxCurrT2", 16,
                "BeginH_T2", 22, "BeginM_T2", 0, "PriceT2", 200, "RemoteCurr", 16, "SolarPrice", 100, "ExcessNrg", false};
        for (int i = 0; i < settings.length; i += 2) plan.put((String) settings[i], settings[i + 1]);
        next.putAll(plan);
        KEY.keySet().forEach(l -> lists.put(l, new ArrayList<>()));
        if (cards.isEmpty()) cards.add("04A1B2C3:Card 1");
        for (String c : cards) {
            String[] p = c.split(":", 2);
            lists.get("Whitelist").add(obj("Name", p.length > 1 ? p[1] : p[0], "Uid", p[0], "Master", false));
        }
        if (records.isEmpty()) records.addAll(List.of("0:9200:T1:04A1B2C3", "2:15400:T2", "12:7000:Solar",
                "60:21000:T1", "200:12500:T2", "380:18000:T1:04A1B2C3"));
        for (String r : records) {
            String[] p = r.split(":"), day = p[0].split("@");
            long wh = Long.parseLong(p[1]), duration = wh * 3600 / (phases * 230L * 16), at = clock() - Long.parseLong(day[0]) * 86400;
            long start = day.length > 1 ? dayStart(at) + Long.parseLong(day[1]) * 3600 : Math.max(dayStart(at), at - 60 - duration);
            lists.get("ChargeRecords").add(obj("Start", start, "Stop", start + duration, "ChgNrg", wh,
                    "ChgCosts", wh * price(plan, p[2]) / 1000, "Uid", p.length > 3 ? p[3] : null, "Tariff", p[2]));
        }
        lists.get("ChargeRecords").sort(Comparator.comparingLong(e -> ((Number) e.get("Start")).longValue()));
    }

    void open() throws IOException {
        InetAddress lo = InetAddress.getByName(host);
        rest = HttpServer.create(new InetSocketAddress(lo, REST_PORT), 0);
        rest.createContext("/MHCP/1.0/", this::rest);
        rest.start();
        web = HttpServer.create(new InetSocketAddress(lo, WEB_PORT), 0);
        web.createContext("/", this::web);
        web.start();
        if (server == null) server = serverMarker();
        ssdp = new MulticastSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(GROUP, SSDP_PORT));
        ssdp.joinGroup(new InetSocketAddress(GROUP, 0), NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
        reply = new DatagramSocket(new InetSocketAddress(lo, 0));
        ssdpThread = new Thread(this::answerSearches, "wallbox-stand-in-ssdp");
        ssdpThread.setDaemon(true);
        ssdpThread.start();
    }

    /** Frees all ports at once. */
    public void stop() {
        if (rest != null) rest.stop(0);
        if (web != null) web.stop(0);
        if (ssdp != null) ssdp.close();
        if (reply != null) reply.close();
        if (ssdpThread != null) {
            try {
                ssdpThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // ---- read accessors for tests

    public synchronized String devInfo() {
        return json(devInfoMap());
    }

    public synchronized String chargeData() {
        tick();
        return json(chargeDataMap());
    }

    public synchronized String entries(String list) {
        return json(lists.get(list));
    }

    // ---- SSDP

    /** The marker that the app's SSDP check looks for in the SERVER header, taken from its own source. */
    static String serverMarker() {
        try {
            Matcher m = Pattern.compile("server\\.contains\\(\"([^\"]+)\"\\)").matcher(Files.readString(Path.of(APP_SSDP_SOURCE)));
            if (m.find()) return m.group(1);
        } catch (IOException e) {
            System.err.println("Wallbox stand-in: " + APP_SSDP_SOURCE + " not found, give --server");
        }
        return "StandIn";
    }

    String udn() {
        return String.format("%08X-%04X-0000-0000-%012X", serial, type, 0x020000000000L | serial);
    }

    void answerSearches() {
        byte[] buf = new byte[2048];
        while (!ssdp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                ssdp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                Matcher st = ST_HEADER.matcher(msg);
                if (!msg.startsWith("M-SEARCH") || !st.find()
                        || !(st.group(1).equals(SEARCH_TARGET) || st.group(1).equals("ssdp:all"))) continue;
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: http://" + host + ":" + WEB_PORT + "/description.xml\r\n"
                        + "SERVER: Linux/1.0 UPnP/1.0 " + server + "/" + model + "\r\n"
                        + "ST: " + SEARCH_TARGET + "\r\nUSN: uuid:" + udn() + "::" + SEARCH_TARGET + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                reply.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
            } catch (IOException e) {
                // socket closed by stop(), or one reply could not be sent
            }
        }
    }

    // ---- web server on :10080

    void web(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        byte[] body;
        String type;
        synchronized (this) {
            switch (path) {
                case "/manual.json" -> {
                    body = json(obj("url", "http://" + host + ":" + WEB_PORT + "/manual.pdf",
                            "hash", HexFormat.of().withUpperCase().formatHex(sha256(manualPdf())))).getBytes(StandardCharsets.UTF_8);
                    type = "application/json";
                }
                case "/manual.pdf" -> {
                    body = manualPdf();
                    type = "application/pdf";
                }
                case "/demo.html" -> {
                    body = ("<html><head><meta charset=\"utf-8\"><title>" + xml(name) + "</title></head><body><h1>"
                            + xml(name) + "</h1><p>Model " + xml(model) + ", serial " + serial + ", mode " + devMode
                            + ", state " + chgState + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                    type = "text/html; charset=utf-8";
                }
                default -> {
                    body = ("<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                            + "<specVersion><major>1</major><minor>0</minor></specVersion>\n<device>\n"
                            + "<deviceType>" + SEARCH_TARGET + "</deviceType>\n<friendlyName>" + xml(name) + "</friendlyName>\n"
                            + "<manufacturer>Dordatia</manufacturer>\n<modelName>" + xml(name) + "</modelName>\n"
                            + "<modelNumber>" + xml(model) + "</modelNumber>\n<serialNumber>" + serial + "</serialNumber>\n"
                            + "<UDN>uuid:" + udn() + "</UDN>\n</device>\n</root>\n").getBytes(StandardCharsets.UTF_8);
                    type = "text/xml; charset=utf-8";
                }
            }
        }
        send(x, 200, type, body);
    }

    /** A one-page PDF manual for the configured model. */
    byte[] manualPdf() {
        String text = "BT /F1 18 Tf 72 770 Td (Wallbox user manual, model " + model + ") Tj ET";
        String[] objs = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + text.length() + ">>\nstream\n" + text + "\nendstream",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.length; i++) {
            offsets.add(b.length());
            b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        offsets.forEach(o -> b.append(String.format("%010d 00000 n \n", o)));
        b.append("trailer\n<</Size ").append(objs.length + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- REST on :25000

    void rest(HttpExchange x) throws IOException {
        String method = x.getRequestMethod(), res = x.getRequestURI().getPath().substring("/MHCP/1.0/".length());
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        synchronized (this) {
            tick();
            try {
                answer = pin.equals(q.get("DevKey")) ? handle(method, res, q, body, x.getRemoteAddress().getAddress()) : 403;
            } catch (IllegalArgumentException | ClassCastException e) {
                answer = 400;
            }
        }
        if (log) System.out.println(method + " " + x.getRequestURI() + " " + body + " -> " + (answer instanceof Integer ? answer : 200));
        if (answer instanceof Integer code) send(x, code, null, new byte[0]);
        else send(x, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Answers a status code (empty body) or a 200 body. */
    Object handle(String method, String res, Map<String, String> q, String body, InetAddress who) {
        Map<String, Object> b = method.equals("POST") ? parse(body) : Map.of();
        if (res.equals("Whitelist") && !pin2.equals(q.get("Pin"))) return 403;
        if ((method + ":" + res).equals(failOnce)) {
            failOnce = null;
            return 500;
        }
        switch (method + " " + res) {
            case "GET DevInfo":
                return json(devInfoMap());
            case "GET ChargeData":
                return json(chargeDataMap());
            case "POST DevInfo":
                if (b.get("DevMode") != null && !MODES.contains((String) b.get("DevMode"))) return 400;
                if (b.get("DevName") != null) name = (String) b.get("DevName");
                if (b.get("LocTime") != null) clockOffset = num(b, "LocTime") - System.currentTimeMillis() / 1000;
                if (b.get("Summer") != null) summer = (Boolean) b.get("Summer");
                if (b.get("Tz") != null) tz = (int) num(b, "Tz");
                if (b.get("FixedVehCosts") != null) fixedVehCosts = (int) num(b, "FixedVehCosts");
                if (b.get("OldVehCosts") != null) oldVehCosts = (int) num(b, "OldVehCosts");
                if (b.get("Battery") != null) battery = (int) num(b, "Battery");
                if (b.get("DevMode") != null) devMode = (String) b.get("DevMode");
                return "";
            case "POST ChargeData":
                Object action = b.get("ChgState");
                if (action != null && !ACTIONS.contains((String) action)) return 400;
                settings(b);
                if (b.get("AutoChg") != null) autoChg = (Boolean) b.get("AutoChg");
                if (action != null) act((String) action, (String) b.get("Uid"));
                return "";
            case "POST TariffData":
                settings(b);
                return "";
            case "POST HomeManager":
                settings(b);
                if (b.get("NrgDemand") != null) nrgDemand = (int) num(b, "NrgDemand");
                if (b.get("RemTime") != null) emTime = (int) num(b, "RemTime"); // the time available for charging
                return "";
            case "POST Whitelist":
                return holder("Whitelist", who) ? postWhitelist(b) : 503;
            case "DELETE Whitelist":
                return holder("Whitelist", who) ? delete("Whitelist", q.get("Uid"), "0") : 503;
            case "POST ExtChargeRecords":
                return upsert("ExtChargeRecords", obj("Date", b.get("Date"), "ChgNrg", b.get("ChgNrg"),
                        "ChgCosts", b.get("ChgCosts"), "HybridNrg", b.get("HybridNrg"), "HybridCosts", b.get("HybridCosts")));
            case "POST KmReadings":
                return upsert("KmReadings", obj("Date", b.get("Date"), "KmRead", b.get("KmRead")));
            case "DELETE ExtChargeRecords":
            case "DELETE KmReadings":
                return delete(res, q.get("Date"), "0");
            default:
                if (method.equals("GET") && res.startsWith("Statistics/")) return statistics(res.substring(11));
                if (method.equals("GET") && KEY.containsKey(res)) return listSession(res, q, who);
                return 404;
        }
    }

    /** A posted setting changes the next charge; with Permanent:true it is kept for good as well. */
    void settings(Map<String, Object> b) {
        for (String k : plan.keySet()) {
            if (b.get(k) == null) continue;
            Object v = b.get(k) instanceof Long l ? (Object) l.intValue() : b.get(k);
            next.put(k, v);
            if (Boolean.TRUE.equals(b.get("Permanent"))) plan.put(k, v);
        }
    }

    void act(String action, String uid) {
        switch (action) {
            case "Start", "Continue" -> {
                if (sessionStart == 0) {
                    sessionStart = clock();
                    sessionWh = 0;
                    sessionTariff = tariff();
                    sessionUid = uid == null || uid.matches("0+") ? null : uid;
                }
                chgState = "Charging";
                lastTick = System.currentTimeMillis();
            }
            case "Pause" -> chgState = sessionStart == 0 ? chgState : "Paused";
            default -> {
                if (sessionStart != 0) {
                    long wh = Math.round(sessionWh);
                    lists.get("ChargeRecords").add(obj("Start", sessionStart, "Stop", clock(), "ChgNrg", wh,
                            "ChgCosts", wh * price(next, sessionTariff) / 1000, "Uid", sessionUid, "Tariff", sessionTariff));
                }
                sessionStart = 0;
                sessionWh = 0;
                sessionUid = null;
                sessionTariff = null;
                chgState = "Terminated";
                next.putAll(plan);
            }
        }
    }

    /** Adds the energy charged since the last request. */
    void tick() {
        long now = System.currentTimeMillis();
        if (chgState.equals("Charging")) sessionWh += power() * (now - lastTick) / 3_600_000.0;
        lastTick = now;
    }

    int current() {
        int a = switch (devMode) {
            case "Remote", "TempRemote" -> (int) num(next, "RemoteCurr");
            case "HomeManager" -> maxCurrWb;
            default -> (int) num(next, "T2".equals(tariff()) ? "MaxCurrT2" : "MaxCurrT1");
        };
        return Math.min(a, maxCurrWb);
    }

    int power() {
        return phases * 230 * current();
    }

    /** Solar in HomeManager mode; in Time mode T1 from its begin time until T2's; else T1. */
    String tariff() {
        if (devMode.equals("HomeManager")) return "Solar";
        if (!devMode.equals("Time")) return "T1";
        LocalDateTime t = LocalDateTime.ofEpochSecond(clock(), 0, ZoneOffset.ofTotalSeconds(tz * 60));
        long m = t.getHour() * 60L + t.getMinute();
        long b1 = num(next, "BeginH_T1") * 60 + num(next, "BeginM_T1"), b2 = num(next, "BeginH_T2") * 60 + num(next, "BeginM_T2");
        return (b1 <= b2 ? m >= b1 && m < b2 : m >= b1 || m < b2) ? "T1" : "T2";
    }

    static long price(Map<String, Object> s, String tariff) {
        return num(s, "Solar".equals(tariff) ? "SolarPrice" : "T2".equals(tariff) ? "PriceT2" : "PriceT1");
    }

    Map<String, Object> devInfoMap() {
        return obj("DevName", name, "LocTime", clock(), "Summer", summer, "Tz", tz, "ItemNo", model,
                "Sn", String.valueOf(serial), "Hcc3", "1.0.0", "Hmi", "1.0.0", "Rfid", "1.0.0", "Wifi", "1.0.0",
                "FixedVehCosts", fixedVehCosts, "OldVehCosts", oldVehCosts, "Color", 0, "DevMode", devMode,
                "ChgState", chgState, "WifiOn", true, "AutoChg", autoChg, "ChgContinue", false, "Err", 0,
                "Battery", battery, "Phases", phases, "Cable", true, "Auth", auth, "DsoEnabled", true,
                "EmEnabled", true, "MaxCurr", current() * 1000, "MaxPwr", phases * 230 * maxCurrWb, "MaxCurrWb", maxCurrWb);
    }

    Map<String, Object> chargeDataMap() {
        boolean charging = chgState.equals("Charging");
        String tariff = tariff();
        long wh = Math.round(sessionWh);
        Map<String, Object> m = obj("ChgState", chgState, "Tariff", tariff, "Price", price(next, tariff),
                "Uid", sessionUid == null ? "" : sessionUid, "ChgDuration", sessionStart == 0 ? 0 : (clock() - sessionStart) / 60,
                "ChgNrg", wh, "NrgDemand", nrgDemand, "Solar", "Solar".equals(sessionTariff) ? 100 : 0,
                "EmTime", emTime, "RemTime", nrgDemand > wh && power() > 0 ? (nrgDemand - wh) * 60 / power() : 0,
                "ActPwr", charging ? power() : 0, "ActCurr", charging ? current() * 1000 : 0);
        m.putAll(plan);
        next.forEach((k, v) -> m.put("T" + k, v));
        m.put("HCCP", (charging ? "C2" : "B2") + phases);
        return m;
    }

    // ---- statistics

    String statistics(String period) {
        long now = clock();
        if (period.equals("Annual")) {
            long thisYear = yearStart(now, 0), lastYear = yearStart(now, 1);
            return json(obj("Years", List.of(figures(thisYear, now + 1), figures(lastYear, thisYear))));
        }
        long from = switch (period) {
            case "Day" -> dayStart(now);
            case "Week" -> now - 7 * 86400L;
            case "Month" -> now - 30 * 86400L;
            case "Hyear" -> now - 180 * 86400L;
            case "Year" -> now - 365 * 86400L;
            default -> throw new IllegalArgumentException(period);
        };
        return json(figures(from, now + 1));
    }

    Map<String, Object> figures(long from, long to) {
        long nrg = 0, costs = 0, hybridNrg = 0, hybridCosts = 0, kmMin = Long.MAX_VALUE, kmMax = Long.MIN_VALUE;
        Map<String, Long> byTariff = new HashMap<>(Map.of("Solar", 0L, "T1", 0L, "T2", 0L));
        for (Map<String, Object> r : lists.get("ChargeRecords")) {
            if (num(r, "Start") < from || num(r, "Start") >= to) continue;
            nrg += num(r, "ChgNrg");
            costs += num(r, "ChgCosts");
            byTariff.merge((String) r.get("Tariff"), num(r, "ChgNrg"), Long::sum);
        }
        for (Map<String, Object> r : lists.get("ExtChargeRecords")) {
            if (num(r, "Date") < from || num(r, "Date") >= to) continue;
            nrg += num(r, "ChgNrg");
            costs += num(r, "ChgCosts");
            hybridNrg += num(r, "HybridNrg");
            hybridCosts += num(r, "HybridCosts");
        }
        for (Map<String, Object> r : lists.get("KmReadings")) {
            if (num(r, "Date") < from || num(r, "Date") >= to) continue;
            kmMin = Math.min(kmMin, num(r, "KmRead"));
            kmMax = Math.max(kmMax, num(r, "KmRead"));
        }
        long wallbox = byTariff.values().stream().mapToLong(Long::longValue).sum(), km = kmMax > kmMin ? kmMax - kmMin : 0;
        long all = costs + hybridCosts;
        return obj("ChgNrg", nrg, "HybridNrg", hybridNrg, "Solar", share(byTariff.get("Solar"), wallbox),
                "Tariff1", share(byTariff.get("T1"), wallbox), "Tariff2", share(byTariff.get("T2"), wallbox),
                "Hybrid", share(hybridCosts, all), "ChgCosts", costs, "HybridCosts", hybridCosts,
                "AvgCosts", km > 0 ? all * 1000 / km + fixedVehCosts : null, "FixCosts", fixedVehCosts,
                "OldCosts", oldVehCosts, "KmDiff", km);
    }

    static long share(long part, long whole) {
        return whole == 0 ? 0 : Math.round(part * 100.0 / whole);
    }

    // ---- lists

    /** True when no other client holds the list's session. */
    boolean holder(String list, InetAddress who) {
        Session s = sessions.get(list);
        if (s != null && System.currentTimeMillis() - s.seen > lockTimeout * 1000L) sessions.remove(list);
        s = sessions.get(list);
        return s == null || s.holder.equals(who);
    }

    Object listSession(String list, Map<String, String> q, InetAddress who) {
        String state = q.get("State");
        if (state == null || !List.of("Open", "Read", "Alive", "Close").contains(state)) return 400;
        if (!holder(list, who)) return 503;
        if (state.equals("Close")) {
            sessions.remove(list);
            return "";
        }
        Session s = sessions.get(list);
        if (s == null || state.equals("Open")) sessions.put(list, s = new Session());
        s.holder = who;
        s.seen = System.currentTimeMillis();
        if (!state.equals("Read") || list.equals(emptyRead)) return "";
        long start = Long.parseLong(q.getOrDefault("Start", "0")), end = Long.parseLong(q.getOrDefault("End", "0"));
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> e : lists.get(list)) {
            long t = list.equals("Whitelist") ? 0 : num(e, KEY.get(list));
            if ((start == 0 || t >= start) && (end == 0 || t <= end)) all.add(e);
        }
        int from = Math.min(s.cursor, all.size()), to = Math.min(from + page, all.size());
        s.cursor = to >= all.size() ? 0 : to;
        int rem = list.equals("Whitelist") ? all.size() - from : all.size() - to;
        return json(obj("RemEntries", rem, ARRAY.get(list), all.subList(from, to)));
    }

    Object postWhitelist(Map<String, Object> b) {
        String uid = (String) b.get("Uid");
        if (uid == null || !uid.matches("[0-9A-Fa-f]{8}|[0-9A-Fa-f]{14}|[0-9A-Fa-f]{20}")) return 400;
        boolean known = lists.get("Whitelist").stream().anyMatch(e -> uid.equalsIgnoreCase((String) e.get("Uid")));
        if (!known && lists.get("Whitelist").size() >= whitelistMax) return 507;
        return upsert("Whitelist", obj("Name", b.get("Name"), "Uid", uid, "Master", Boolean.TRUE.equals(b.get("Master"))));
    }

    /** Replaces the entry with the same key, or adds it; date lists stay sorted. */
    Object upsert(String list, Map<String, Object> entry) {
        String key = KEY.get(list);
        if (entry.get(key) == null) return 400;
        List<Map<String, Object>> l = lists.get(list);
        int at = indexOf(l, key, String.valueOf(entry.get(key)));
        if (at >= 0) l.set(at, entry);
        else l.add(entry);
        if (!list.equals("Whitelist")) l.sort(Comparator.comparingLong(e -> num(e, key)));
        return "";
    }

    /** Deletes one entry, or all of them for the value meaning "all"; deleting a missing entry is no error. */
    Object delete(String list, String value, String all) {
        if (value == null) return 400;
        List<Map<String, Object>> l = lists.get(list);
        if (value.equals(all)) l.clear();
        else if (list.equals("Whitelist") && !value.matches("[0-9A-Fa-f]{8}|[0-9A-Fa-f]{14}|[0-9A-Fa-f]{20}")) return 400;
        else if (indexOf(l, KEY.get(list), value) >= 0) l.remove(indexOf(l, KEY.get(list), value));
        return "";
    }

    static int indexOf(List<Map<String, Object>> l, String key, String value) {
        for (int i = 0; i < l.size(); i++) if (String.valueOf(l.get(i).get(key)).equalsIgnoreCase(value)) return i;
        return -1;
    }

    // ---- time

    long clock() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    long dayStart(long t) {
        ZoneOffset z = ZoneOffset.ofTotalSeconds(tz * 60);
        return LocalDateTime.ofEpochSecond(t, 0, z).toLocalDate().atStartOfDay().toEpochSecond(z);
    }

    long yearStart(long t, int yearsBack) {
        ZoneOffset z = ZoneOffset.ofTotalSeconds(tz * 60);
        return LocalDateTime.ofEpochSecond(t, 0, z).toLocalDate().withDayOfYear(1).minusYears(yearsBack).atStartOfDay().toEpochSecond(z);
    }

    // ---- plain JSON, query and HTTP helpers

    static final Pattern ST_HEADER = Pattern.compile("(?im)^ST:\\s*(\\S+)");
    static final Pattern PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*(null|true|false|-?\\d+|\"((?:[^\"\\\\]|\\\\.)*)\")");

    /** Parses the app's flat JSON request bodies (string, integer, boolean and null values). */
    static Map<String, Object> parse(String body) {
        String t = body.trim();
        if (!t.startsWith("{") || !t.endsWith("}")) throw new IllegalArgumentException("no JSON object");
        Map<String, Object> m = new HashMap<>();
        Matcher x = PAIR.matcher(t);
        while (x.find()) {
            String v = x.group(2);
            m.put(x.group(1), switch (v) {
                case "null" -> null;
                case "true" -> true;
                case "false" -> false;
                default -> x.group(3) != null ? x.group(3).replaceAll("\\\\(.)", "$1") : (Object) Long.valueOf(v);
            });
        }
        return m;
    }

    static long num(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? 0 : ((Number) v).longValue();
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof String s) return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        if (v instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, x) -> j.add(json(k) + ":" + json(x)));
            return j.toString();
        }
        if (v instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(x -> j.add(json(x)));
            return j.toString();
        }
        return v.toString();
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
