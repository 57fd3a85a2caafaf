// Stand-in for the Wi-Fi camera (a device that is not here), used by the tests and the start command.
// It serves the camera's HTTP interface on the camera.host address (127.0.0.1 when unset), port 80
// (settings pages, commands, web page) and port 8899 (MJPEG stream, control commands), answering
// from in-memory state.
package camera;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class CameraStandIn {
    /** Where it listens: the address the app is pointed at. */
    static final String HOST = System.getProperty("camera.host", "127.0.0.1");

    private record Control(String name, String var, int id, int min, int max, int def) {
    }

    private static final List<Control> CONTROLS = List.of(
            new Control("Brightness", "vbright", 9963776, -64, 64, 0),
            new Control("Contrast", "vcontrast", 9963777, 0, 64, 32),
            new Control("Saturation", "vsaturation", 9963778, 0, 128, 64),
            new Control("Hue", "vhue", 9963779, -40, 40, 0),
            new Control("Gamma", "vgamma", 9963792, 72, 500, 100),
            new Control("White Balance Temperature", "vwb", 9963802, 2800, 6500, 4600),
            new Control("Sharpness", "vsharpness", 9963803, 0, 6, 3),
            new Control("Exposure (Absolute)", "vexposure", 10094850, 1, 5000, 157));

    private static final int[][] SIZES = {{640, 480}, {320, 240}, {1280, 720}};
    private static final String[] DEVICE1_FLAGS = {"1", "1", "0"};
    private static final String BOUNDARY = "boundarydonotcross";

    public final int deviceType;
    public volatile int resolutionIndex = 0;
    public volatile int fps = 25;
    public volatile int photoCount = 0;
    public final Map<Integer, Integer> controls = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, byte[]> jpegCache = new HashMap<>();
    private volatile boolean running = true;
    private HttpServer web;
    private HttpServer stream;
    private ExecutorService executor;

    private CameraStandIn(int deviceType) {
        this.deviceType = deviceType;
        for (Control c : CONTROLS) {
            controls.put(c.id, c.def);
        }
    }

    public static CameraStandIn start(int deviceType) throws IOException {
        CameraStandIn cam = new CameraStandIn(deviceType);
        cam.executor = Executors.newCachedThreadPool();
        cam.web = HttpServer.create(new InetSocketAddress(HOST, 80), 0);
        cam.web.createContext("/", cam::handleWeb);
        cam.web.setExecutor(cam.executor);
        cam.stream = HttpServer.create(new InetSocketAddress(HOST, 8899), 0);
        cam.stream.createContext("/", cam::handleStream);
        cam.stream.setExecutor(cam.executor);
        cam.web.start();
        cam.stream.start();
        return cam;
    }

    public void stop() {
        running = false;
        web.stop(0);
        stream.stop(0);
        executor.shutdownNow();
    }

    /**
     * The count only grows when a test or caller invokes this method, in place of the press of the
     * device's physical photo button that a real camera counts.
     */
    public void pressPhotoButton() {
        photoCount++;
    }

    public int width() {
        return SIZES[resolutionIndex][0];
    }

    public int height() {
        return SIZES[resolutionIndex][1];
    }

    private void handleWeb(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = record(ex);
        if (path.equals("/wizardvideo.asp") && deviceType == 1) {
            send(ex, 200, "text/plain", wizardVideo());
        } else if (path.equals("/get_camera_params.cgi") && deviceType == 2) {
            send(ex, 200, "text/plain", cameraParams());
        } else if (path.equals("/apply.cgi") && deviceType == 1) {
            setResolution(number(q.get("video_idx_sel")));
            setFps(number(q.get("video_frame_sel")));
            send(ex, 200, "text/plain", "OK\n");
        } else if (path.equals("/camera_control.cgi") && deviceType == 2) {
            Integer param = number(q.get("param"));
            Integer value = number(q.get("value"));
            if (param != null && param == 0) {
                setResolution(value);
            } else if (param != null && param == 6) {
                setFps(value);
            }
            send(ex, 200, "text/plain", "ok.\n");
        } else if (path.equals("/")) {
            send(ex, 200, "text/html", "<html><head><title>Wi-Fi Camera</title></head><body>\n"
                    + "<h1>Wi-Fi Camera</h1>\n<p>Device type: " + deviceType + "</p>\n"
                    + "<p>Resolution: " + width() + "x" + height() + "</p>\n"
                    + "<p>Frame rate: " + fps + " fps</p>\n</body></html>\n");
        } else {
            send(ex, 404, "text/plain", "Not Found\n");
        }
    }

    private void handleStream(HttpExchange ex) throws IOException {
        Map<String, String> q = record(ex);
        String action = q.getOrDefault("action", "");
        if (action.equals("command")) {
            Integer id = number(q.get("id"));
            Integer value = number(q.get("value"));
            if (id != null && value != null && controls.containsKey(id)) {
                controls.put(id, value);
            }
            send(ex, 200, "text/plain", "OK\n");
        } else if (action.equals("stream")) {
            ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=" + BOUNDARY);
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                while (running) {
                    byte[] jpeg = frame(width(), height());
                    String head = "--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\n"
                            + "Content-Length: " + jpeg.length + "\r\n"
                            + (deviceType == 2 ? "photo_cnt: " + photoCount + "\r\n" : "") + "\r\n";
                    out.write(head.getBytes(StandardCharsets.US_ASCII));
                    out.write(jpeg);
                    out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(1000 / Math.max(fps, 1));
                }
            } catch (IOException | InterruptedException e) {
                // client gone or stand-in stopped: end the stream
            }
        } else {
            send(ex, 404, "text/plain", "Not Found\n");
        }
    }

    private String wizardVideo() {
        StringBuilder sb = new StringBuilder("var cameraList = \"");
        for (int i = 0; i < SIZES.length; i++) {
            sb.append(i == 0 ? "" : "#").append(i).append(',').append(DEVICE1_FLAGS[i])
                    .append(',').append(SIZES[i][0]).append(',').append(SIZES[i][1]);
        }
        sb.append("\";\nvar video_idx_save = \"").append(resolutionIndex).append("\";\n");
        sb.append("var video_frame_save = \"").append(fps).append("\";\n[\n{\n");
        for (int i = 0; i < CONTROLS.size(); i++) {
            Control c = CONTROLS.get(i);
            sb.append(i == 0 ? "" : "},\n{\n");
            sb.append("\"name\": \"").append(c.name).append("\",\n");
            sb.append("\"id\": \"").append(c.id).append("\",\n");
            sb.append("\"min\": \"").append(c.min).append("\",\n");
            sb.append("\"max\": \"").append(c.max).append("\",\n");
            sb.append("\"default_v\": \"").append(c.def).append("\",\n");
            sb.append("\"value\": \"").append(controls.get(c.id)).append("\"\n");
        }
        return sb.append("}\n]\n").toString();
    }

    private String cameraParams() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SIZES.length; i++) {
            sb.append("var resolution[").append(i).append("]=\"")
                    .append(SIZES[i][0]).append('x').append(SIZES[i][1]).append("\";\n");
        }
        sb.append("var resolution=\"").append(width()).append('x').append(height()).append("\";\n");
        for (Control c : CONTROLS) {
            sb.append("var ").append(c.var).append('=').append(controls.get(c.id)).append(";\n");
            sb.append("var ").append(c.var).append("_def=").append(c.def).append(";\n");
            sb.append("var ").append(c.var).append("_min=").append(c.min).append(";\n");
            sb.append("var ").append(c.var).append("_max=").append(c.max).append(";\n");
        }
        sb.append("var photo_cnt=").append(photoCount).append(";\n");
        return sb.append("var enc_framerate=").append(fps).append(";\n").toString();
    }

    private void setResolution(Integer index) {
        if (index != null && index >= 0 && index < SIZES.length) {
            resolutionIndex = index;
        }
    }

    private void setFps(Integer value) {
        if (value != null) {
            fps = value;
        }
    }

    /**
     * Each frame is one solid blue JPEG per resolution, built on the first request for that size
     * and cached, so every part of the stream is the same picture, unlike a real camera, whose
     * stream carries live images.
     */
    private synchronized byte[] frame(int w, int h) throws IOException {
        String key = w + "x" + h;
        byte[] jpeg = jpegCache.get(key);
        if (jpeg == null) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(40, 90, 160));
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", bytes);
            jpeg = bytes.toByteArray();
            jpegCache.put(key, jpeg);
        }
        return jpeg;
    }

    private Map<String, String> record(HttpExchange ex) {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static Integer number(String text) {
        try {
            return text == null ? null : Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int type = args.length > 0 ? Integer.parseInt(args[0]) : 1;
        start(type);
        System.out.println("Camera stand-in (device type " + type
                + ") listening on http://" + HOST + ":80 and http://" + HOST + ":8899");
        Thread.currentThread().join();
    }
}
