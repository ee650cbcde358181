/*
 * Fetches an update APK over HTTPS only. resolve turns a source address into the APK address: a
 * path ending in .apk is used as is; otherwise the page is fetched with a cache-busting query and
 * its sce-download-url meta tag is read. download streams the APK to a file with throttled
 * progress callbacks and a size check. Both go through open, which follows at most five redirects
 * by hand, and both publish the live connection in activeConnection so cancel on another thread
 * can disconnect it; reads check for cancellation between chunks.
 */
package xd.sce.game;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AndroidSelfUpdateDownload {
    interface Progress {
        void update(long downloaded, long total);
    }

    static final class UnsupportedPageException extends IOException {
        private static final long serialVersionUID = 1L;

        UnsupportedPageException() {
            super("Download page has no sce-download-url metadata");
        }
    }

    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final int METADATA_MAX_BYTES = 1024 * 1024;
    private static final int MAX_REDIRECTS = 5;
    /**
     * 250 ms, so progress callbacks fire at most four times a second.
     */
    private static final long PROGRESS_INTERVAL_NANOS = 250_000_000L;
    private static final Pattern META = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Groups are name, opening quote and value; the \2 backreference ends the value at the same
     * quote that opened it, so content="it's" keeps the apostrophe, while unquoted attributes are
     * not matched.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([\\w-]+)\\s*=\\s*([\"'])(.*?)\\2", Pattern.DOTALL);
    /**
     * volatile so cancel, running on another thread, sees the connection currently in use.
     */
    private volatile HttpURLConnection activeConnection;
    private volatile boolean cancelled;

    static URI requireHttps(String value) throws IOException {
        try {
            final URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null) {
                throw new IOException("HTTPS download address required");
            }
            return uri;
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("Invalid download address", e);
        }
    }

    static String extractDownloadUrl(String pageUrl, String html) throws IOException {
        final URI base = requireHttps(pageUrl);
        final Matcher metaMatcher = META.matcher(html);
        while (metaMatcher.find()) {
            final Matcher attribute = ATTRIBUTE.matcher(metaMatcher.group());
            String name = null;
            String content = null;
            while (attribute.find()) {
                if ("name".equalsIgnoreCase(attribute.group(1))) {
                    name = attribute.group(3);
                } else if ("content".equalsIgnoreCase(attribute.group(1))) {
                    content = attribute.group(3);
                }
            }
            if ("sce-download-url".equalsIgnoreCase(name) && content != null) {
                String value = content
                        .replace("&amp;", "&")
                        .replace("&#38;", "&")
                        .replace("&quot;", "\"")
                        .replace("&#39;", "'")
                        .trim();
                // A blank value counts as an unsupported page instead of resolving to the page
                // itself.
                if (value.isEmpty()) throw new UnsupportedPageException();
                try {
                    return requireHttps(base.resolve(value).toString()).toASCIIString();
                } catch (IllegalArgumentException e) {
                    throw new IOException("Invalid APK address", e);
                }
            }
        }
        throw new UnsupportedPageException();
    }

    String resolve(String sourceUrl) throws IOException {
        final URI source = requireHttps(sourceUrl);
        final String path = source.getPath();
        if (path != null && path.toLowerCase(Locale.ROOT).endsWith(".apk")) {
            return source.toASCIIString();
        }

        String rawUrl = source.toASCIIString();
        int fragment = rawUrl.indexOf('#');
        String withoutFragment = fragment >= 0 ? rawUrl.substring(0, fragment) : rawUrl;
        String separator = source.getRawQuery() == null ? "?" : "&";
        String metadataUrl = withoutFragment + separator + "_sce_refresh="
                + System.currentTimeMillis();
        HttpURLConnection connection = open(metadataUrl);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                checkCancelled();
                // Pages over 1 MiB are treated as unsupported instead of being buffered further.
                if (output.size() + read > METADATA_MAX_BYTES) {
                    throw new UnsupportedPageException();
                }
                output.write(buffer, 0, read);
            }
            // open returns the connection of the last hop, so relative addresses resolve against
            // the page actually served after redirects.
            return extractDownloadUrl(
                    connection.getURL().toString(),
                    new String(output.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
            // Cleared so a later cancel does not disconnect a finished connection.
            activeConnection = null;
        }
    }

    void download(String url, File destination, Progress progress) throws IOException {
        HttpURLConnection connection = open(url);
        // -1 when the server sends no length; then only the zero-byte check below applies.
        long total = connection.getContentLengthLong();
        long completed = 0;
        long lastReported = 0;
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[65_536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                checkCancelled();
                output.write(buffer, 0, read);
                completed += read;
                long now = System.nanoTime();
                if (now - lastReported > PROGRESS_INTERVAL_NANOS) {
                    progress.update(completed, total);
                    lastReported = now;
                }
            }
            // Checked again after the stream ends so a cancel that arrives as the final read
            // returns is not reported as success.
            checkCancelled();
            // E.g. total 1000 with 998 read throws, and an empty body throws even when the length
            // is unknown.
            if (completed == 0 || total >= 0 && completed != total) {
                throw new IOException("Incomplete APK download");
            }
            // Flushes the file to storage before the final callback reports completion.
            output.getFD().sync();
            progress.update(completed, total);
        } finally {
            connection.disconnect();
            activeConnection = null;
        }
    }

    private HttpURLConnection open(String initialUrl) throws IOException {
        URI current = requireHttps(initialUrl);
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            checkCancelled();
            HttpURLConnection connection = (HttpURLConnection) current.toURL().openConnection();
            activeConnection = connection;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Redirects are followed by hand so every hop passes requireHttps, which blocks a
            // switch to plain http.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            // Asks for an unencoded body so the Content-Length checked in download matches the
            // bytes written.
            connection.setRequestProperty("Accept-Encoding", "identity");
            try {
                int status = connection.getResponseCode();
                checkCancelled();
                if (status == HttpURLConnection.HTTP_OK) return connection;
                if (status != HttpURLConnection.HTTP_MOVED_PERM
                        && status != HttpURLConnection.HTTP_MOVED_TEMP
                        && status != HttpURLConnection.HTTP_SEE_OTHER
                        && status != 307
                        && status != 308) {
                    throw new IOException("HTTP " + status);
                }
                String location = connection.getHeaderField("Location");
                if (location == null) throw new IOException("Redirect address missing");
                current = requireHttps(current.resolve(location).toString());
            } catch (IOException | RuntimeException e) {
                connection.disconnect();
                activeConnection = null;
                throw e;
            }
            // A redirect response is closed before the next hop opens.
            connection.disconnect();
            activeConnection = null;
        }
        throw new IOException("Too many download redirects");
    }

    private void checkCancelled() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Download cancelled");
        }
    }

    boolean isCancelled() {
        return cancelled;
    }

    /**
     * Sets the flag, then disconnects any live connection so a blocked connect or read fails at
     * once; cancelled is never reset, so the instance stays cancelled.
     */
    void cancel() {
        cancelled = true;
        HttpURLConnection connection = activeConnection;
        if (connection != null) connection.disconnect();
    }

    /**
     * E.g. installed 10, candidate 12, minimum 11 gives true; candidate 10 gives false because it
     * is not newer.
     */
    static boolean isInstallableVersion(long installed, long candidate, long minimum) {
        return candidate > installed && candidate >= minimum;
    }

}
