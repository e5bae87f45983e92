/*
 * Stand-in for the server's web site and Prism's metadata server, which this machine cannot reach.
 * It serves the plain files under stubs/site on 127.0.0.1: "$BASE" in a .json file becomes this
 * server's own address, and a request for NAME.mrpack is answered with the folder NAME zipped.
 *
 *   java stubs/SiteStub.java [port]      (default 8765; 0 picks a free one)
 */

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SiteStub {

    public static void main(String[] args) throws IOException {
        Path root = Paths.get("stubs/site").toAbsolutePath();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            Path folder = Paths.get(file.toString().replaceFirst("\\.mrpack$", ""));
            byte[] body = null;
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                body = read(file, base);
            } else if (file.startsWith(root) && file.toString().endsWith(".mrpack") && Files.isDirectory(folder)) {
                body = zip(folder, base);
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + (body == null ? 404 : 200));
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("Stand-in site on " + base + "/ (manifest " + base + "/manifest.json, Prism metadata "
                + base + "/meta/)");
    }

    /** The folder as a zip, with "$BASE" replaced in its .json files. */
    private static byte[] zip(Path folder, String base) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path f : files) {
                zip.putNextEntry(new ZipEntry(folder.relativize(f).toString().replace('\\', '/')));
                zip.write(read(f, base));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] read(Path file, String base) throws IOException {
        byte[] data = Files.readAllBytes(file);
        if (!file.toString().endsWith(".json")) return data;
        return new String(data, StandardCharsets.UTF_8).replace("$BASE", base).getBytes(StandardCharsets.UTF_8);
    }
}
