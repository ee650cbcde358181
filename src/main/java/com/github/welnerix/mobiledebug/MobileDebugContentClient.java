/*
 * Fetches JSON manifests and single content files over HTTP(S), building every URL from a
 * normalized server root, the fixed API prefix and an encoded content id. fetchManifest reads a
 * size-capped body and hands it to the manifest parser. downloadFile streams one manifest entry to
 * disk, resumes from an existing partial file with a Range request when it can, and checks the
 * length and SHA-256 against the entry. Both requests go through open, which applies timeouts, the
 * bearer token and the Accept and Range headers. An instance holds only the base URL and token,
 * fixed at construction, so calls share no mutable state.
 */
package com.github.welnerix.mobiledebug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * HTTP client for the MobileDebug content API. Resumes interrupted downloads
 * via Range and verifies sha256 once a file is complete.
 */
public final class MobileDebugContentClient {

    public static final String API_PREFIX = "/mobile-debug/v1/content/";

    /**
     * Polled once per received chunk, after the read returns, so a blocked read is ended only by
     * the read timeout, not by cancellation.
     */
    public interface Cancellation {
        boolean isCancelled();
    }

    /**
     * Progress callback. {@link #onNetworkBytes} reports every chunk received;
     * {@link #onProgress} reports progress about every 256 KiB and once the
     * file has been verified.
     */
    public interface Progress {
        void onProgress(long downloadedBytes, long totalBytes);

        default void onNetworkBytes(long deltaBytes) {
        }
    }

    /**
     * 262144 bytes; with 64 KiB reads, onProgress fires on every fourth full chunk.
     */
    private static final long PROGRESS_STEP = 256L * 1024L;
    private static final int COPY_BUFFER = 64 * 1024;
    /**
     * Manifest bodies over 8388608 bytes are rejected by readAll before they are fully buffered.
     */
    private static final int MAX_MANIFEST_BYTES = 8 * 1024 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private final String baseUrl;
    private final String token;

    public MobileDebugContentClient(String baseUrl, String token)
            throws MobileDebugError {
        this.baseUrl = normalizeBaseUrl(baseUrl);
        // A null or blank token becomes empty, and open then sends no Authorization header at all.
        this.token = token == null ? "" : token.trim();
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** Normalizes and validates the server root, stripping trailing '/'. */
    public static String normalizeBaseUrl(String baseUrl)
            throws MobileDebugError {
        if (baseUrl == null) {
            throw new MobileDebugError("bad_url", "Server address is empty");
        }
        String url = baseUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new MobileDebugError("bad_url",
                    "Server address must start with http:// or https://");
        }
        // The address must be longer than its scheme prefix.
        if (url.length() <= (url.startsWith("https://") ? "https://" : "http://").length()) {
            throw new MobileDebugError("bad_url", "Server address has no host");
        }
        // Spaces or commas inside the address are rejected; the surrounding whitespace is already
        // gone after the trim.
        if (url.indexOf(',') >= 0 || url.indexOf(' ') >= 0) {
            throw new MobileDebugError("bad_url",
                    "Server address must not contain spaces or commas");
        }
        return url;
    }

    public String manifestUrl(String contentId) throws MobileDebugError {
        // The content id is checked before encoding, so a rejected id never reaches the network.
        if (!MobileDebugPaths.isSafeContentId(contentId)) {
            throw new MobileDebugError("bad_content_id", "Invalid content_id");
        }
        return baseUrl + API_PREFIX
                + MobileDebugPaths.encodeSegment(contentId) + "/manifest";
    }

    public String fileUrl(String contentId, String relativePath)
            throws MobileDebugError {
        if (!MobileDebugPaths.isSafeContentId(contentId)) {
            throw new MobileDebugError("bad_content_id", "Invalid content_id");
        }
        // Unlike the content id, the relative path is not checked here; it is only passed through
        // encodeRelativePath.
        return baseUrl + API_PREFIX
                + MobileDebugPaths.encodeSegment(contentId) + "/files/"
                + MobileDebugPaths.encodeRelativePath(relativePath);
    }

    public MobileDebugManifest fetchManifest(String contentId,
            Cancellation cancellation) throws MobileDebugError {
        String url = manifestUrl(contentId);
        HttpURLConnection connection = null;
        try {
            connection = open(url, -1, false);
            int code = connection.getResponseCode();
            if (code != 200) {
                throw new MobileDebugError("manifest_http",
                        "Manifest request failed with HTTP " + code);
            }
            // The stream is read under the byte cap and the cancellation check, and readAll closes
            // it.
            byte[] body = readAll(connection.getInputStream(),
                    MAX_MANIFEST_BYTES, cancellation);
            // An UnsupportedEncodingException from this call is an IOException and is reported as
            // manifest_io.
            String json = new String(body, "UTF-8");
            return MobileDebugManifest.parse(json, contentId);
        } catch (MobileDebugError e) {
            throw e;
        } catch (IOException e) {
            throw new MobileDebugError("manifest_io",
                    "Manifest request failed: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Downloads one entry with resume. Content-Range is cross-checked against
     * the manifest size; size and sha256 are verified before returning. Any
     * failed transfer removes the file so the next call restarts clean.
     */
    public void downloadFile(String contentId, MobileDebugManifest.Entry entry,
            File destinationFile, Progress progress, Cancellation cancellation)
            throws MobileDebugError {
        File parent = destinationFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new MobileDebugError("storage_failed",
                    "Cannot create " + parent);
        }

        // A zero-length entry makes no request: the file is recreated empty, its hash is compared
        // with the manifest, and progress reports 0 of 0.
        if (entry.size == 0) {
            if (destinationFile.exists() && !destinationFile.delete()) {
                throw new MobileDebugError("storage_failed",
                        "Cannot reset file " + destinationFile);
            }
            try {
                new FileOutputStream(destinationFile, false).close();
            } catch (IOException e) {
                throw new MobileDebugError("storage_failed",
                        "Cannot create empty file " + destinationFile
                                + ": " + e.getMessage());
            }
            String empty = MobileDebugContentStore.sha256File(destinationFile);
            if (!entry.sha256.equals(empty)) {
                destinationFile.delete();
                throw new MobileDebugError("sha256_mismatch",
                        "sha256 mismatch for empty file " + entry.path);
            }
            if (progress != null) {
                progress.onProgress(0, 0);
            }
            return;
        }

        // A file that already exists is treated as the prefix of a partial download. Because the
        // finally block below deletes the file on any failure, a partial file survives only if
        // this method exits without reaching that block.
        long existing = destinationFile.isFile() ? destinationFile.length() : 0;
        if (existing > entry.size) {
            // Oversized partial cannot be a resume prefix; restart.
            if (!destinationFile.delete()) {
                throw new MobileDebugError("storage_failed",
                        "Cannot reset oversized file " + destinationFile);
            }
            existing = 0;
        }
        boolean resuming = existing > 0;
        // A file with the full length makes no request; verify deletes it and throws if the hash
        // differs.
        if (existing == entry.size) {
            // File already has the full size; only verify it.
            verify(entry, destinationFile);
            if (progress != null) {
                progress.onProgress(entry.size, entry.size);
            }
            return;
        }

        String url = fileUrl(contentId, entry.path);
        HttpURLConnection connection = null;
        boolean completed = false;
        try {
            // -1 means a fresh download; open adds a Range header only for a positive start.
            long rangeStart = resuming ? existing : -1;
            connection = open(url, rangeStart, true);
            int code = connection.getResponseCode();
            // A 206 is accepted only when a range was asked for; an unrequested 206 reaches the
            // HTTP-error branch.
            if (code == HttpURLConnection.HTTP_PARTIAL && resuming) {
                String range = connection.getHeaderField("Content-Range");
                if (!contentRangeMatches(range, existing, entry.size)) {
                    throw new MobileDebugError("range_mismatch",
                            "Invalid Content-Range for " + entry.path);
                }
            } else if (code == HttpURLConnection.HTTP_OK) {
                // The server ignored the Range and sent the whole body, so writing restarts at
                // zero and the output stream below truncates instead of appending.
                resuming = false;
                existing = 0;
            } else if (code == 416 && resuming) {
                // The server rejected the resume range; drop the partial file.
                if (!destinationFile.delete()) {
                    throw new MobileDebugError("storage_failed",
                            "Cannot reset file " + destinationFile);
                }
                // The partial file is already gone, so the retry this error asks for starts with a
                // full request.
                throw new MobileDebugError("range_restart",
                        "Server rejected the resume range; retry the download");
            } else {
                throw new MobileDebugError("file_http",
                        "File request failed with HTTP " + code
                                + " for " + entry.path);
            }

            MessageDigest digestState = newDigest();
            long written = existing;
            long reported = existing;
            // The bytes already on disk are hashed first, so the final digest covers the whole
            // file and not just the resumed tail.
            if (resuming) {
                digestExisting(destinationFile, digestState);
            }
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(destinationFile, resuming);
            byte[] buffer = new byte[COPY_BUFFER];
            try {
                int count;
                while ((count = input.read(buffer)) > 0) {
                    // A cancelled chunk is dropped unwritten, and the finally block then deletes
                    // the file.
                    if (cancellation != null && cancellation.isCancelled()) {
                        throw new MobileDebugError("cancelled", "Download cancelled");
                    }
                    output.write(buffer, 0, count);
                    digestState.update(buffer, 0, count);
                    if (progress != null) {
                        progress.onNetworkBytes(count);
                    }
                    written += count;
                    // Example: size 1000 and 600 bytes resumed; a 500-byte chunk makes written
                    // 1100 and throws. The chunk has already been written, but the file is deleted
                    // in finally.
                    if (written > entry.size) {
                        throw new MobileDebugError("size_mismatch",
                                "Server sent more bytes than declared for " + entry.path);
                    }
                    // Example: reported is 0 and reads are 64 KiB; at 262144 bytes written the
                    // difference reaches the step, so onProgress fires and reported moves up.
                    if (progress != null && written - reported >= PROGRESS_STEP) {
                        progress.onProgress(written, entry.size);
                        reported = written;
                    }
                }
            } finally {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }

            // Catches a body that ended early, such as a closed connection before entry.size
            // bytes.
            if (written != entry.size) {
                throw new MobileDebugError("size_mismatch",
                        "Expected " + entry.size + " bytes but received " + written
                                + " for " + entry.path);
            }
            String digest = toHex(digestState.digest());
            // toHex yields lower-case hex and equals is case-sensitive, so only a lower-case
            // manifest hash can match.
            if (!digest.equals(entry.sha256)) {
                throw new MobileDebugError("sha256_mismatch",
                        "sha256 mismatch for " + entry.path);
            }
            if (progress != null) {
                progress.onProgress(written, entry.size);
            }
            // Set only after the size and hash checks pass; every earlier exit leaves it false, so
            // the file is removed.
            completed = true;
        } catch (MobileDebugError e) {
            throw e;
        } catch (IOException e) {
            throw new MobileDebugError("file_io",
                    "Download failed for " + entry.path + ": " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!completed) {
                destinationFile.delete();
            }
        }
    }

    // bytes START-END/TOTAL where START=expected, END=TOTAL-1.
    private static boolean contentRangeMatches(String value, long expectedStart,
            long expectedTotal) {
        if (value == null) {
            return false;
        }
        String text = value.trim();
        // The prefix check is case-sensitive, so "Bytes 600-999/1000" is rejected.
        if (!text.startsWith("bytes ")) {
            return false;
        }
        String spec = text.substring("bytes ".length()).trim();
        int slash = spec.indexOf('/');
        // A slash at index 0 means an empty range part.
        if (slash <= 0) {
            return false;
        }
        String range = spec.substring(0, slash).trim();
        String total = spec.substring(slash + 1).trim();
        int dash = range.indexOf('-');
        // A dash at index 0, as in a suffix form like "-400", is rejected because the start must
        // be explicit.
        if (dash <= 0) {
            return false;
        }
        try {
            long start = Long.parseLong(range.substring(0, dash).trim());
            long end = Long.parseLong(range.substring(dash + 1).trim());
            if (start != expectedStart || end != expectedTotal - 1) {
                return false;
            }
            // An unparsable total throws NumberFormatException, caught below as a mismatch.
            return total.equals("*") || Long.parseLong(total) == expectedTotal;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void verify(MobileDebugManifest.Entry entry, File file)
            throws MobileDebugError {
        try {
            MessageDigest digest = newDigest();
            digestExisting(file, digest);
            String actual = toHex(digest.digest());
            if (!actual.equals(entry.sha256)) {
                // Only a hash mismatch deletes the file; on a read error the file is kept and
                // file_io is thrown.
                file.delete();
                throw new MobileDebugError("sha256_mismatch",
                        "sha256 mismatch for " + entry.path);
            }
        } catch (IOException e) {
            throw new MobileDebugError("file_io",
                    "Cannot verify " + entry.path + ": " + e.getMessage());
        }
    }

    private HttpURLConnection open(String url, long rangeStart, boolean binary)
            throws IOException {
        // Opening creates no network traffic yet; the request goes out at the caller's
        // getResponseCode.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestMethod("GET");
        if (token.length() > 0) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (binary) {
            connection.setRequestProperty("Accept", "application/octet-stream");
            // An open-ended range such as "bytes=600-" asks for everything from the resume offset
            // to the end.
            if (rangeStart > 0) {
                connection.setRequestProperty("Range",
                        "bytes=" + rangeStart + "-");
            }
        } else {
            connection.setRequestProperty("Accept", "application/json");
        }
        return connection;
    }

    private static byte[] readAll(InputStream input, int limit,
            Cancellation cancellation) throws IOException, MobileDebugError {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[COPY_BUFFER];
        int total = 0;
        try {
            int count;
            while ((count = input.read(buffer)) > 0) {
                if (cancellation != null && cancellation.isCancelled()) {
                    throw new MobileDebugError("cancelled", "Request cancelled");
                }
                // total is checked before the write, so the buffer never holds more than limit
                // bytes, and total cannot overflow int because it stops just past the limit.
                total += count;
                if (total > limit) {
                    throw new MobileDebugError("manifest_too_large",
                            "Manifest exceeds " + limit + " bytes");
                }
                output.write(buffer, 0, count);
            }
        } finally {
            input.close();
        }
        return output.toByteArray();
    }

    private static void digestExisting(File file, MessageDigest digest)
            throws IOException {
        InputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[COPY_BUFFER];
            int count;
            // The whole file is read; verify uses this alone, and downloadFile uses it to seed the
            // digest of a resumed prefix.
            while ((count = input.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
        } finally {
            input.close();
        }
    }

    private static MessageDigest newDigest() throws MobileDebugError {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // The missing-algorithm exception is turned into a coded error so callers handle one
            // exception type.
            throw new MobileDebugError("sha256_unavailable",
                    "SHA-256 is not available: " + e.getMessage());
        }
    }

    private static String toHex(byte[] bytes) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; ++i) {
            // Masking undoes sign extension; for example byte -85 becomes 171, which gives 'a'
            // (171 >>> 4 = 10) and 'b' (171 & 0xf = 11).
            int value = bytes[i] & 0xff;
            out[i * 2] = alphabet[value >>> 4];
            out[i * 2 + 1] = alphabet[value & 0xf];
        }
        return new String(out);
    }
}
