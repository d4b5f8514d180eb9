/*
 * Stand-in for the meteo.pl weather service, for runs and tests on machines that cannot reach it.
 * A small HTTP server, meant to be used as the app's HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT): it routes on the path of each request and
 * works every answer out from the request itself.
 *   /um/php/mgram_search.php?NALL=..&EALL=..  redirect to the meteogram page of the grid cell
 *   /um/php/meteorogram_id_um.php?row=..&col=.. that page
 *   /um/metco/mgram_pict.php?ntype=..&row=..&col=..&lang=..  the meteogram picture (0u: 60 h, else 84 h)
 *   /um/metco/leg_um_pl.png                     the legend picture
 *   /miasta/NAME                                the page of a city in the table below, or 404
 * Start on its own: java stubs/meteopl/MeteoPlStub.java [port]
 */
package meteopl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public final class MeteoPlStub {
    // Grid: 52.12 N 21.21 E is cell row 406, col 250; rows grow southwards, cols eastwards.
    static final double ROWS_PER_DEGREE = 28, COLS_PER_DEGREE = 17;

    // Cities the stand-in has a page for, by the name their address carries: latitude, longitude.
    static final Map<String, double[]> CITIES = Map.of(
            "warszawa", new double[]{52.23, 21.01},
            "krakow", new double[]{50.06, 19.94},
            "gdansk", new double[]{54.35, 18.65},
            "wroclaw", new double[]{51.11, 17.03},
            "poznan", new double[]{52.41, 16.93},
            "lodz", new double[]{51.76, 19.46},
            "zielona_gora", new double[]{51.94, 15.51},
            "bialystok", new double[]{53.13, 23.16},
            "szczecin", new double[]{53.43, 14.55},
            "rzeszow", new double[]{50.04, 22.00});

    // Bands of the meteogram: top row, height, name, colour (the header strip is rows 28-54).
    static final Object[][] BANDS = {
            {55, 85, "Temperatura", new Color(0xF4A6A6)},
            {140, 85, "Opady", new Color(0x9EC5F0)},
            {225, 85, "Cisnienie", new Color(0xA8DCA8)},
            {310, 122, "Wiatr", new Color(0xD2B4E8)},
            {435, 85, "Chmury", new Color(0xF0E08C)},
            {520, 85, "Zachmurzenie", new Color(0xC8C8C8)}};

    // Strips of the legend that the band screens cut: top row, height, name, colour.
    static final Object[][] LEGEND = {
            {35, 100, "Temperatura", new Color(0xC00000)},
            {135, 92, "Opady", new Color(0x0050C0)},
            {238, 72, "Cisnienie", new Color(0x008000)},
            {310, 114, "Wiatr", new Color(0x7030A0)},
            {532, 73, "Zachmurzenie", new Color(0x505050)}};

    public static String row(double lat) {
        return String.format("%03d", Math.round(406 + (52.12 - lat) * ROWS_PER_DEGREE));
    }

    public static String col(double lon) {
        return String.format("%03d", Math.round(250 + (lon - 21.21) * COLS_PER_DEGREE));
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", MeteoPlStub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("meteo.pl stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/um/php/mgram_search.php")) {
                String page = "http://www.meteo.pl/um/php/meteorogram_id_um.php?ntype=0u&row="
                        + row(Double.parseDouble(query.get("NALL"))) + "&col=" + col(Double.parseDouble(query.get("EALL"))) + "&lang=pl";
                exchange.getResponseHeaders().set("Location", page);
                send(exchange, 302, "text/html", new byte[0]);
            } else if (path.equals("/um/php/meteorogram_id_um.php")) {
                send(exchange, 200, "text/html; charset=utf-8", html(picture("0u", query.get("row"), query.get("col"))));
            } else if (path.equals("/um/metco/mgram_pict.php")) {
                send(exchange, 200, "image/png", png(meteogram(query.get("ntype"), Integer.parseInt(query.get("row")), Integer.parseInt(query.get("col")))));
            } else if (path.equals("/um/metco/leg_um_pl.png")) {
                send(exchange, 200, "image/png", png(legend()));
            } else if (path.startsWith("/miasta/") && CITIES.containsKey(path.substring(8))) {
                double[] city = CITIES.get(path.substring(8));
                String row = row(city[0]), col = col(city[1]);
                send(exchange, 200, "text/html; charset=utf-8", html(picture("0u", row, col) + picture("84", row, col)));
            } else {
                send(exchange, 404, "text/html", html("brak strony"));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/html", html(String.valueOf(e)));
        }
    }

    static String picture(String ntype, String row, String col) {
        return "<img alt=\"miasto\" src=\"http://www.meteo.pl/um/metco/mgram_pict.php?ntype=" + ntype
                + "&amp;row=" + row + "&amp;col=" + col + "&amp;lang=pl\">";
    }

    /**
     * Paints only a white image with a grey header strip and the fixed coloured bands of BANDS,
     * each labelled with its name, row and col, and no forecast values at all, unlike meteo.pl,
     * whose meteogram plots the actual forecast; the same ntype, row and col therefore always give
     * the same picture here.
     */
    static BufferedImage meteogram(String ntype, int row, int col) {
        String hours = "0u".equals(ntype) ? "60 h" : "84 h";
        BufferedImage image = new BufferedImage("0u".equals(ntype) ? 540 : 660, 660, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.drawString("Meteogram " + hours + "  row " + row + "  col " + col, 10, 20);
        g.setColor(new Color(0xE0E0E0));
        g.fillRect(0, 28, image.getWidth(), 27);
        g.setColor(Color.BLACK);
        g.drawString("czas (UTC)", 10, 46);
        for (Object[] band : BANDS) {
            g.setColor((Color) band[3]);
            g.fillRect(0, (int) band[0], image.getWidth(), (int) band[1]);
            g.setColor(Color.BLACK);
            g.drawString(band[2] + "  row " + row + " col " + col, 10, (int) band[0] + 20);
        }
        g.dispose();
        return image;
    }

    static BufferedImage legend() {
        BufferedImage image = new BufferedImage(280, 620, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 280, 620);
        g.setColor(Color.BLACK);
        g.drawString("Legenda", 10, 20);
        for (Object[] strip : LEGEND) {
            g.setColor((Color) strip[3]);
            g.fillRect(0, (int) strip[0], 20, (int) strip[1]);
            g.drawString((String) strip[2], 30, (int) strip[0] + 20);
        }
        g.dispose();
        return image;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    static String html(String body) {
        return "<html><body>" + body + "</body></html>";
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
