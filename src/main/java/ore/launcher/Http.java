/*
 * The launcher's two kinds of request: a small text document (manifest, status, metadata) and a
 * file download that is digested while it streams into a temporary file beside its destination,
 * and only moved over the destination when the digest matches. Both follow redirects and send a
 * User-Agent naming the launcher's version.
 */
package ore.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.function.LongConsumer;

/** HTTP GETs for documents and checked downloads. */
public final class Http {

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(20))
            .build();

    private Http() {
    }

    public static String getString(String url, int timeoutMs) throws IOException {
        return send(url, Duration.ofMillis(timeoutMs), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Streams url into dest; a digest other than expectedHex (when given) deletes the file and throws. */
    public static void download(String url, Path dest, String algorithm, String expectedHex, LongConsumer total)
            throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        Path dir = Files.createDirectories(dest.toAbsolutePath().getParent());
        Path tmp = Files.createTempFile(dir, dest.getFileName() + ".", ".part");
        try {
            try (InputStream in = send(url, Duration.ofSeconds(60), HttpResponse.BodyHandlers.ofInputStream()).body();
                 OutputStream out = Files.newOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                long got = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    digest.update(buf, 0, n);
                    got += n;
                    total.accept(got);
                }
            }
            String actual = HexFormat.of().formatHex(digest.digest());
            if (expectedHex != null && !expectedHex.equalsIgnoreCase(actual)) {
                throw new IOException("Download of " + url + " is damaged: " + algorithm + " " + actual
                        + ", expected " + expectedHex + ".");
            }
            Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private static <T> HttpResponse<T> send(String url, Duration timeout, HttpResponse.BodyHandler<T> body)
            throws IOException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(timeout)
                .header("User-Agent", "OreClientLauncher/" + Version.LAUNCHER).GET().build();
        HttpResponse<T> response;
        try {
            response = CLIENT.send(request, body);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted");
        }
        if (response.statusCode() / 100 != 2) {
            if (response.body() instanceof InputStream) ((InputStream) response.body()).close();
            throw new IOException("HTTP " + response.statusCode() + " from " + url);
        }
        return response;
    }
}
