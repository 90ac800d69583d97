/*
 * Stand-in for the anime video site and the app's config server (the real ones can't be reached
 * from here). One JDK HttpServer on 127.0.0.1 generates every page from catalogue.tsv:
 *   /                           home cards
 *   /media/{id}.html            detail page with .slide-info lines and /bangumi/ episode links
 *   /bangumi/{id}-2-{n}.html    play page with var player_aaaa (or without it, per catalogue)
 *   /index.php/ajax/suggest     suggestion JSON, the catalogue filtered by wd
 *   /cover/{id}.png             a plain cover image
 *   /video/{id}-{n}.mp4         a silent 16-bit PCM WAV; .m3u8 a playlist of silent MP3 segments
 *   /config.json                the config file given at start, read on every request
 * Media answers 403 without a Referer header, honours Range and streams at a bounded rate.
 * Run: java stubs/site/SiteStub.java [port]   (from the project folder; port 18080 by default)
 */
package site;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class SiteStub {
    /** One request as the stand-in received it. */
    public record Hit(String path, Headers headers) {
    }

    private static final Pattern DETAIL = Pattern.compile("/media/(\\d+)\\.html");
    private static final Pattern PLAY = Pattern.compile("/bangumi/(\\d+)-2-(\\d+)\\.html");
    private static final Pattern COVER = Pattern.compile("/cover/(\\d+)\\.png");
    private static final Pattern MEDIA = Pattern.compile("/video/(\\d+)-(\\d+)(?:-(\\d+))?\\.(mp4|m3u8|mp3)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final int SEGMENTS = 2;

    public final List<Hit> hits = new CopyOnWriteArrayList<>();
    private final List<String[]> catalogue = new ArrayList<>();
    private final HttpServer server;
    private final String base;
    private final Path config;

    public SiteStub(int port, Path catalogueFile, Path config) throws IOException {
        for (String line : Files.readAllLines(catalogueFile)) {
            if (!line.isBlank() && !line.startsWith("#")) catalogue.add(line.split("\t", -1));
        }
        this.config = config;
        base = "http://127.0.0.1:" + port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        new SiteStub(port, Path.of("stubs/site/catalogue.tsv"), Path.of("stubs/site/config.json"));
        System.out.println("stand-in site on http://127.0.0.1:" + port);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.add(new Hit(path, exchange.getRequestHeaders()));
        try {
            Matcher m;
            if (path.equals("/")) {
                send(exchange, 200, "text/html; charset=utf-8", utf8(home()));
            } else if (path.equals("/config.json")) {
                send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(config));
            } else if (path.equals("/index.php/ajax/suggest")) {
                send(exchange, 200, "application/json; charset=utf-8", utf8(suggest(query(exchange, "wd"))));
            } else if ((m = DETAIL.matcher(path)).matches()) {
                send(exchange, 200, "text/html; charset=utf-8", utf8(detail(anime(m.group(1)))));
            } else if ((m = PLAY.matcher(path)).matches()) {
                send(exchange, 200, "text/html; charset=utf-8", utf8(play(anime(m.group(1)), Integer.parseInt(m.group(2)))));
            } else if ((m = COVER.matcher(path)).matches()) {
                send(exchange, 200, "image/png", cover(Integer.parseInt(m.group(1))));
            } else if ((m = MEDIA.matcher(path)).matches()) {
                media(exchange, m);
            } else {
                send(exchange, 404, "text/plain", utf8("not found"));
            }
        } catch (NoSuchElementException | NoSuchFileException | IndexOutOfBoundsException missing) {
            send(exchange, 404, "text/plain", utf8("not found"));
        } finally {
            exchange.close();
        }
    }

    private String[] anime(String id) {
        return catalogue.stream().filter(a -> a[0].equals(id)).findFirst().orElseThrow();
    }

    private static String[] episodes(String[] anime) {
        return anime[8].isBlank() ? new String[0] : anime[8].trim().split(" ");
    }

    private String home() {
        StringBuilder html = new StringBuilder("<html><head><title>橘子动漫</title></head><body><ul>");
        for (String[] a : catalogue) {
            int count = episodes(a).length;
            html.append("<li><a href=\"/media/").append(a[0]).append(".html\" title=\"").append(a[1]).append("\">")
                    .append("<img data-src=\"/cover/").append(a[0]).append(".png\" alt=\"").append(a[1]).append("封面图\">")
                    .append("<span class=\"public-list-prb\">").append(count == 0 ? "即将上线" : "全 " + count + " 集")
                    .append("</span></a></li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    private String suggest(String word) {
        StringBuilder list = new StringBuilder();
        for (String[] a : catalogue) {
            if (!a[1].contains(word)) continue;
            if (list.length() > 0) list.append(',');
            list.append("{\"id\":").append(a[0]).append(",\"name\":\"").append(a[1])
                    .append("\",\"pic\":\"/cover/").append(a[0]).append(".png\"}");
        }
        return "{\"code\":1,\"msg\":\"数据列表\",\"list\":[" + list + "]}";
    }

    private String detail(String[] a) {
        StringBuilder html = new StringBuilder("<html><head><title>《").append(a[1]).append("》在线观看</title>")
                .append("<meta name=\"description\" content=\"").append(a[7]).append("\"></head><body>")
                .append("<div class=\"detail-pic\"><img data-src=\"/cover/").append(a[0]).append(".png\"></div>")
                .append("<div class=\"deployment\"><span>").append(a[2]).append("</span></div>")
                .append("<div class=\"slide-info\">地区：").append(a[3]).append("</div>")
                .append("<div class=\"slide-info\">类型：").append(a[4]).append("</div>")
                .append("<div class=\"slide-info\">导演：").append(a[5]).append("</div>")
                .append("<div class=\"slide-info\">演员：").append(a[6]).append("</div><ul>");
        for (int n = 1; n <= episodes(a).length; n++) {
            html.append(String.format("<li><a href=\"/bangumi/%s-2-%d.html\">第%02d集</a></li>", a[0], n, n));
        }
        return html.append("</ul></body></html>").toString();
    }

    private String play(String[] a, int n) {
        String kind = episodes(a)[n - 1];
        String media = base + "/video/" + a[0] + "-" + n + (kind.equals("hls") ? ".m3u8" : ".mp4");
        String data;
        if (kind.equals("none")) {
            data = "var player_data = null;";
        } else {
            boolean encrypt = kind.equals("enc");
            data = "var player_aaaa={\"flag\":\"play\",\"encrypt\":" + (encrypt ? 1 : 0)
                    + ",\"link\":\"/bangumi/" + a[0] + "-2-" + n + ".html\",\"link_next\":\"\",\"link_pre\":\"\""
                    + ",\"url\":\"" + (encrypt ? URLEncoder.encode(media, StandardCharsets.UTF_8) : media)
                    + "\",\"from\":\"" + (kind.equals("route") ? "9_" : "2_") + "\",\"id\":\"" + a[0]
                    + "\",\"sid\":2,\"nid\":" + n + "}";
        }
        return "<html><head><title>" + a[1] + " 第" + n + "集</title></head><body><div class=\"player\"></div>"
                + "<script type=\"text/javascript\">" + data + "</script></body></html>";
    }

    private void media(HttpExchange exchange, Matcher m) throws IOException {
        if (exchange.getRequestHeaders().getFirst("Referer") == null) {
            send(exchange, 403, "text/plain", utf8("forbidden"));
            return;
        }
        String kind = episodes(anime(m.group(1)))[Integer.parseInt(m.group(2)) - 1];
        byte[] body;
        String type;
        if (m.group(4).equals("m3u8")) {
            StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int k = 0; k < SEGMENTS; k++) {
                list.append("#EXTINF:2.0,\n").append(m.group(1)).append('-').append(m.group(2)).append('-').append(k).append(".mp3\n");
            }
            body = utf8(list.append("#EXT-X-ENDLIST\n").toString());
            type = "application/vnd.apple.mpegurl";
        } else if (m.group(4).equals("mp3")) {
            body = silentMp3(2);
            type = "audio/mpeg";
        } else {
            body = silentWav(kind.equals("long") ? 60 : 1);
            type = "video/mp4";
        }
        int start = 0;
        int end = body.length - 1;
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (range.matches()) {
            start = Integer.parseInt(range.group(1));
            if (!range.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(range.group(2)));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(range.matches() ? 206 : 200, end - start + 1);
        // About 400 KB a second, so that a long download can be watched, paused and resumed.
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = start; at <= end; at += 4096) {
                out.write(body, at, Math.min(4096, end + 1 - at));
                out.flush();
                Thread.sleep(10);
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
    }

    /** 8 kHz mono 16-bit PCM silence in a RIFF/WAVE file. */
    private static byte[] silentWav(int seconds) {
        int data = 8000 * 2 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        wav.put(utf8("RIFF")).putInt(36 + data).put(utf8("WAVEfmt ")).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put(utf8("data")).putInt(data);
        return wav.array();
    }

    /** MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz mono, with empty side info: silence. */
    private static byte[] silentMp3(int seconds) {
        int frames = seconds * 44100 / 1152 + 1;
        byte[] mp3 = new byte[frames * 417];
        for (int i = 0; i < frames; i++) {
            mp3[i * 417] = (byte) 0xFF;
            mp3[i * 417 + 1] = (byte) 0xFB;
            mp3[i * 417 + 2] = (byte) 0x90;
            mp3[i * 417 + 3] = (byte) 0xC0;
        }
        return mp3;
    }

    private static byte[] cover(int id) throws IOException {
        BufferedImage image = new BufferedImage(90, 128, BufferedImage.TYPE_INT_RGB);
        int colour = new int[]{0xFF8C1A, 0x3D7DD8, 0x3DAA6A}[id % 3];
        for (int y = 0; y < 128; y++) for (int x = 0; x < 90; x++) image.setRGB(x, y, colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static String query(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name) && parts.length == 2) return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
        }
        return "";
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
