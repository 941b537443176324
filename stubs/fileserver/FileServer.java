// Stand-in for the file server (UPLOAD_FILE_URL .../UploadFile.jsp, DOWNLOAD_FILE_URL .../DownloadFile.jsp) on 127.0.0.1.
package fileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the files in one folder, one sub-folder per type: an upload (multipart/form-data, its
 * fields or query params username, password, terminalId, type and the file part, named
 * storeId-terminalId-file) lands in folder/type/name; a download (?filename=&type=&username=
 * &password=) answers folder/type/filename whole with its Content-Length, or 404.
 */
public class FileServer {
    protected final File folder;
    protected HttpServer http;

    public FileServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8767");
        FileServer server = new FileServer(new File(args.length > 1 ? args[1] : "fileserver-files"));
        server.start(port);
        System.out.println("File server on http://127.0.0.1:" + port + "/UploadFile.jsp and /DownloadFile.jsp, files in " + server.folder.getAbsolutePath());
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/UploadFile.jsp", this::upload);
        http.createContext("/DownloadFile.jsp", this::download);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** Where a file of the given type is kept. */
    public File file(String type, String name) {
        return new File(new File(folder, type), name);
    }

    protected void upload(HttpExchange exchange) throws IOException {
        Map<String, String> fields = query(exchange);
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String delimiter = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String name = null;
        String data = null;
        // each part: --boundary CRLF headers CRLF CRLF value CRLF --boundary
        for (int start = text.indexOf(delimiter.substring(2)); start >= 0; ) {
            int value = text.indexOf("\r\n\r\n", start);
            int end = value < 0 ? -1 : text.indexOf(delimiter, value);
            if (end < 0) {
                break;
            }
            String headers = text.substring(start, value);
            int filename = headers.indexOf("filename=\"");
            if (filename >= 0) {
                name = headers.substring(filename + 10, headers.indexOf('"', filename + 10));
                data = text.substring(value + 4, end);
            } else {
                int field = headers.indexOf("name=\"") + 6;
                fields.put(headers.substring(field, headers.indexOf('"', field)), text.substring(value + 4, end));
            }
            start = end + 2;
        }
        int status = 400;
        if (name != null) {
            File file = file(fields.get("type"), name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data.getBytes(StandardCharsets.ISO_8859_1));
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    protected void download(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        File file = file(query.get("type"), query.get("filename"));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    protected static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
