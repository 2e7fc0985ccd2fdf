/*
 * Stand-in for the app's backend and photo server, which can't be had here. On a loopback port it
 * serves, from the data folder read anew at each request:
 *   /getrecetas.html                the static feed: every approved recipe
 *   /getrecetas?...&timestamp=N     the sync feed: those whose "timestamp" is greater than N
 *                                   (aprobadas=1: approved only)
 *   /.../timthumb.php?src=URL&w&h   the photo named by the last segment of src, scaled to w by h
 * The app is pointed at it with the system properties caltafen.url.static, caltafen.url.sync and
 * caltafen.url.fotos.
 */
package servidor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ServidorRecetas {

    private final File mDatos;
    private final HttpServer mServer;

    /**
     * Starts serving datos (recetas.json and fotos/) on the given port, 0 for any free one.
     */
    public ServidorRecetas(File datos, int puerto) throws IOException {
        mDatos = datos;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        mServer.createContext("/getrecetas.html", ex -> responde(ex, "application/json", recetas(true, -1)));
        mServer.createContext("/getrecetas", ex -> {
            Map<String, String> q = parametros(ex);
            responde(ex, "application/json", recetas("1".equals(q.get("aprobadas")),
                    Long.parseLong(q.getOrDefault("timestamp", "0"))));
        });
        mServer.createContext("/wp-content/themes/Calypso/timthumb.php", this::foto);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Points the app's three addresses at this server. */
    public void apuntaApp() {
        System.setProperty("caltafen.url.static", getUrl());
        System.setProperty("caltafen.url.sync", getUrl());
        System.setProperty("caltafen.url.fotos", getUrl());
    }

    public void para() {
        mServer.stop(0);
    }

    /**
     * Recipes whose timestamp is greater than the one given (-1 takes them all).
     */
    private byte[] recetas(boolean aprobadasSolo, long timestamp) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode todas = (ArrayNode) mapper.readTree(new File(mDatos, "recetas.json"));
        ArrayNode res = mapper.createArrayNode();
        todas.forEach(r -> {
            if ((!aprobadasSolo || r.path("aprobada").asBoolean()) && r.path("timestamp").asLong() > timestamp) {
                res.add(r);
            }
        });
        return mapper.writeValueAsBytes(res);
    }

    private void foto(HttpExchange ex) throws IOException {
        Map<String, String> q = parametros(ex);
        String src = q.getOrDefault("src", "");
        File f = new File(new File(mDatos, "fotos"), src.substring(src.lastIndexOf('/') + 1));
        BufferedImage original = f.isFile() ? ImageIO.read(f) : null;
        if (original == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        int w = Integer.parseInt(q.getOrDefault("w", "" + original.getWidth()));
        int h = Integer.parseInt(q.getOrDefault("h", "" + original.getHeight()));
        BufferedImage escalada = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        escalada.createGraphics().drawImage(original, 0, 0, w, h, null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(escalada, "png", png);
        responde(ex, "image/png", png.toByteArray());
    }

    private static Map<String, String> parametros(HttpExchange ex) {
        Map<String, String> res = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String par : query.split("&")) {
                int i = par.indexOf('=');
                if (i > 0) {
                    res.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return res;
    }

    private static void responde(HttpExchange ex, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(200, cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    /** Runs the server alone: ServidorRecetas [port] [data folder]. */
    public static void main(String[] args) throws IOException {
        ServidorRecetas s = new ServidorRecetas(new File(args.length > 1 ? args[1] : "stubs/backend/datos"),
                args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Servidor de recetas en " + s.getUrl());
    }
}
