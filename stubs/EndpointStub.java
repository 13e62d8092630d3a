/*
 * Stand-in for the two remote servers that the app calls and that can't be had here: the image
 * generator and the chat endpoint. JDK only; run with `java stubs/EndpointStub.java PORT` and point
 * the app's "flow" preferences at it: imageApi = http://127.0.0.1:PORT/prompt/ and
 * chatApi = http://127.0.0.1:PORT/chat.
 *  - GET /prompt/<url-encoded prompt>?width=W&height=H&seed=S: a W x H JPEG whose colours come
 *    from the prompt and the seed.
 *  - POST /chat with JSON {"userPrompt": …}: JSON {"response": …}, numbered lines built from the
 *    idea inside userPrompt; 400 without userPrompt.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class EndpointStub {

    public static void main(String[] args) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 16);
        s.createContext("/prompt/", EndpointStub::image);
        s.createContext("/chat", EndpointStub::chat);
        s.start();
        System.out.println("stub endpoints on http://127.0.0.1:" + args[0]);
    }

    static void image(HttpExchange x) throws IOException {
        String prompt = URLDecoder.decode(x.getRequestURI().getRawPath().substring("/prompt/".length()), StandardCharsets.UTF_8);
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) { String[] p = kv.split("=", 2); q.put(p[0], p.length > 1 ? p[1] : ""); }
        int w = Integer.parseInt(q.getOrDefault("width", "540")), h = Integer.parseInt(q.getOrDefault("height", "960"));
        int hash = (prompt + "#" + q.getOrDefault("seed", "")).hashCode();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(hash & 0xFFFFFF), 0, h, new Color(Integer.rotateLeft(hash, 12) & 0xFFFFFF)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(Integer.rotateLeft(hash, 24) & 0xFFFFFF));
        g.fillOval(w / 4, h / 3, w / 2, w / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        send(x, 200, "image/jpeg", out.toByteArray());
    }

    static void chat(HttpExchange x) throws IOException {
        String prompt = stringField(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "userPrompt");
        if (prompt == null) { send(x, 400, "text/plain", "userPrompt missing".getBytes(StandardCharsets.UTF_8)); return; }
        // The app asks for lines "for this short film idea: <idea>" followed by a new line.
        int at = prompt.lastIndexOf("idea: ");
        String idea = at < 0 ? prompt : prompt.substring(at + 6).split("\n")[0].trim();
        StringBuilder r = new StringBuilder();
        for (int i = 1; i <= 8; i++) r.append(i).append(". ").append(idea).append(" — اللقطة رقم ").append(i).append('\n');
        send(x, 200, "application/json", ("{\"response\":" + quote(r.toString()) + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the JSON string value of a top-level key, or null when the key is missing. */
    static String stringField(String json, String key) {
        int k = json.indexOf("\"" + key + "\"");
        if (k < 0) return null;
        int i = json.indexOf('"', json.indexOf(':', k) + 1) + 1;
        StringBuilder b = new StringBuilder();
        for (char c; (c = json.charAt(i)) != '"'; i++) {
            if (c != '\\') { b.append(c); continue; }
            char e = json.charAt(++i);
            if (e == 'u') { b.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; }
            else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
        }
        return b.toString();
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
        x.close();
    }
}
