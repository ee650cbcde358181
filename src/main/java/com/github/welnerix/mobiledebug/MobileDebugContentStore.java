/*
 * Manages content generations under filesDir/Update. A caller calls beginStaging to get a staging
 * directory with an empty Res folder, fills Res, and calls prepareRuntimeMetadata when the
 * manifest lists map_pak_version.json; commit then writes the marker JSON and renames staging into
 * the generation directory. A generation passes verify only when the content_id in its marker
 * matches, every manifest entry under Res matches in size and SHA-256, and the root metadata copy
 * matches when the manifest lists one. The cleanup methods delete leftover staging directories and
 * older generations, but only those whose canonical parent is the update root. All state is on
 * disk; the only field is the update root.
 */
package com.github.welnerix.mobiledebug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Generation directory/marker/manifest lifecycle, staging, commit and cleanup.
 */
public final class MobileDebugContentStore {
    /**
     * These names are shared by staging, commit, verify and cleanup. Cleanup recognises
     * directories only by these prefixes, so existing directories with a changed prefix would no
     * longer be matched.
     */
    public static final String RES_DIR_NAME = "Res";
    public static final String MARKER_NAME = "mobile_debug_content.json";
    public static final String GENERATION_PREFIX = "mobiledebug-";
    public static final String STAGING_PREFIX = ".mobiledebug-staging-";
    public static final String RUNTIME_METADATA_ENTRY = "map_pak_version.json";

    private final File updateRoot;

    public MobileDebugContentStore(File filesDir) {
        // Every generation and staging directory sits directly under this root, and isDirectChild
        // compares candidates against its canonical form.
        updateRoot = new File(filesDir, "Update");
    }

    public File updateRoot() {
        return updateRoot;
    }

    /**
     * Ids that fail MobileDebugPaths.isSafeContentId are rejected before they become a path
     * component; a valid id abc yields mobiledebug-abc.
     */
    public String generationName(String contentId) throws MobileDebugError {
        if (!MobileDebugPaths.isSafeContentId(contentId)) {
            throw new MobileDebugError("bad_content_id", "Invalid content_id");
        }
        return GENERATION_PREFIX + contentId;
    }

    public File generationDir(String contentId) throws MobileDebugError {
        return new File(updateRoot, generationName(contentId));
    }

    public File generationResDir(String contentId) throws MobileDebugError {
        return new File(generationDir(contentId), RES_DIR_NAME);
    }

    /**
     * This is a cheap presence test: a marker file plus a Res directory, with no hashing. An
     * invalid id yields false instead of throwing; use verify for content checks.
     */
    public boolean hasGenerationPresence(String contentId) {
        try {
            File dir = generationDir(contentId);
            return new File(dir, MARKER_NAME).isFile() && new File(dir, RES_DIR_NAME).isDirectory();
        } catch (MobileDebugError error) {
            return false;
        }
    }

    /** Returns the runtime metadata entry from manifest.files[], or null if absent. */
    public static MobileDebugManifest.Entry runtimeMetadataEntry(MobileDebugManifest manifest) {
        if (manifest == null) {
            return null;
        }
        for (MobileDebugManifest.Entry entry : manifest.files) {
            if (RUNTIME_METADATA_ENTRY.equals(entry.path)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Copies a manifest-declared map_pak_version.json from staging/Res into the
     * staging root and checks the copy against the manifest size and hash.
     */
    public void prepareRuntimeMetadata(File stagingDir, MobileDebugManifest manifest) throws MobileDebugError {
        MobileDebugManifest.Entry entry = runtimeMetadataEntry(manifest);
        if (entry == null) {
            return;
        }
        // The source path is built by plain File concatenation of the entry path under
        // staging/Res.
        File source = new File(new File(stagingDir, RES_DIR_NAME), entry.path);
        if (!source.isFile()) {
            throw new MobileDebugError("runtime_metadata_missing", "Staging is missing Res/" + RUNTIME_METADATA_ENTRY);
        }
        File target = new File(stagingDir, RUNTIME_METADATA_ENTRY);
        try {
            copyFile(source, target);
        } catch (IOException exception) {
            throw new MobileDebugError("runtime_metadata_failed", "Cannot write generation metadata: " + exception.getMessage());
        }
        // The copy is checked again after writing, so a truncated or altered copy fails here
        // rather than later. runtimeMetadataMatches repeats the same size and hash check during
        // commit and verify.
        if (target.length() != entry.size || !entry.sha256.equals(sha256File(target))) {
            throw new MobileDebugError("runtime_metadata_failed", "Copied runtime metadata does not match the manifest");
        }
    }

    /** Verifies the generation-root metadata copy against the manifest entry. */
    private boolean runtimeMetadataMatches(File generationDir, MobileDebugManifest.Entry entry) {
        // Size is compared first, so a hash is computed only for a file of the right length; a
        // hashing error counts as a mismatch.
        File target = new File(generationDir, RUNTIME_METADATA_ENTRY);
        if (!target.isFile() || target.length() != entry.size) {
            return false;
        }
        try {
            return entry.sha256.equals(sha256File(target));
        } catch (MobileDebugError ignored) {
            return false;
        }
    }

    /**
     * Any existing target is overwritten (append is false). The nested finally blocks close the
     * input even when opening the output throws.
     */
    private static void copyFile(File source, File target) throws IOException {
        InputStream input = new FileInputStream(source);
        try {
            OutputStream output = new FileOutputStream(target, false);
            try {
                byte[] buffer = new byte[65536];
                int read;
                // read returns -1 at end of file, which ends the loop.
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }

    /** True only when marker id and every manifest path,size,sha256 match. */
    public boolean verify(String contentId, MobileDebugManifest manifest) {
        // Checks run cheapest first: marker existence, marker id, the Res directory, then
        // per-entry existence and length before hashing. Any MobileDebugError from reading,
        // parsing, path resolution or hashing becomes false.
        try {
            File generationDir = generationDir(contentId);
            File marker = new File(generationDir, MARKER_NAME);
            if (!marker.isFile()) {
                return false;
            }
            // The marker's content_id must be a String equal to the requested id, so a directory
            // holding another id's marker fails.
            Object markerId = MobileDebugJson.parseObject(readText(marker)).get("content_id");
            if (!(markerId instanceof String) || !contentId.equals(markerId)) {
                return false;
            }
            File resDir = new File(generationDir, RES_DIR_NAME);
            if (!resDir.isDirectory()) {
                return false;
            }
            for (MobileDebugManifest.Entry entry : manifest.files) {
                // resolveUnder may throw MobileDebugError, which the catch below turns into false.
                File file = MobileDebugPaths.resolveUnder(resDir, entry.path);
                if (!file.isFile() || file.length() != entry.size
                    || !entry.sha256.equals(sha256File(file))) {
                    return false;
                }
            }
            MobileDebugManifest.Entry metadata = runtimeMetadataEntry(manifest);
            // When the manifest lists map_pak_version.json, the root-level copy written by
            // prepareRuntimeMetadata must match as well.
            return metadata == null || runtimeMetadataMatches(generationDir, metadata);
        } catch (MobileDebugError error) {
            return false;
        }
    }

    /** Creates a hidden sibling staging directory with an empty Res directory. */
    public File beginStaging(String contentId) throws MobileDebugError {
        // The name joins the content id, the current time in hex and a random number in hex, so
        // repeated attempts for one id get distinct directories. The leading dot belongs to
        // STAGING_PREFIX, which is what the cleanup methods look for.
        ensureUpdateRoot();
        String random = Long.toHexString(System.currentTimeMillis()) + "-"
            + Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE));
        File staging = new File(updateRoot, STAGING_PREFIX + contentId + "-" + random);
        File resDir = new File(staging, RES_DIR_NAME);
        // mkdirs creates the staging directory and Res together, and an already existing Res is
        // accepted.
        if (!resDir.isDirectory() && !resDir.mkdirs()) {
            throw new MobileDebugError("staging_failed", "Cannot create staging directory " + resDir);
        }
        return staging;
    }

    /**
     * Promotes staging to the generation. Returns true if staging became the generation,
     * false when an already valid generation makes staging redundant.
     */
    public boolean commit(String contentId, File staging, String markerJson, MobileDebugManifest manifest)
        throws MobileDebugError {
        // Order matters here. The marker is written into staging before any rename, so the
        // generation appears complete with its marker. The metadata check also runs before the
        // existing generation is touched.
        File stagedRes = new File(staging, RES_DIR_NAME);
        if (!stagedRes.isDirectory()) {
            throw new MobileDebugError("commit_failed", "Staging directory has no Res folder");
        }
        writeText(new File(staging, MARKER_NAME), markerJson);
        MobileDebugManifest.Entry runtimeMetadata = runtimeMetadataEntry(manifest);
        // When the manifest lists map_pak_version.json, prepareRuntimeMetadata must already have
        // run on this staging directory.
        if (runtimeMetadata != null && !runtimeMetadataMatches(staging, runtimeMetadata)) {
            throw new MobileDebugError(
                "runtime_metadata_missing",
                "Staging must contain map_pak_version.json copied from Res");
        }
        File generation = generationDir(contentId);
        // If the existing generation already carries this id's marker and passes verify, staging
        // is deleted and false is returned. A null manifest skips this shortcut, so replacement
        // goes ahead.
        if (generation.isDirectory() && markerMatches(generation, contentId)
            && manifest != null && verify(contentId, manifest)) {
            deleteRecursively(staging);
            return false;
        }
        // Replacement takes two renames: the old generation is moved aside, then staging is moved
        // in. If the second rename fails, the old generation is renamed back, and
        // commit_restore_failed is thrown, with the aside path, only if that also fails.
        if (generation.exists()) {
            // The aside name is the generation name plus .old- and the time in hex. It still
            // starts with GENERATION_PREFIX, so cleanup treats a leftover one holding a marker as
            // a previous generation.
            File old = new File(updateRoot, generation.getName() + ".old-"
                + Long.toHexString(System.currentTimeMillis()));
            if (!generation.renameTo(old)) {
                throw new MobileDebugError("commit_failed", "Cannot move the previous generation aside");
            }
            if (!staging.renameTo(generation)) {
                if (!old.renameTo(generation)) {
                    throw new MobileDebugError("commit_restore_failed", "Cannot install the new generation and the previous one was moved to " + old);
                }
                throw new MobileDebugError("commit_failed", "Cannot move staging content into the generation");
            }
            // The old generation is removed only after the new one is in place. The boolean result
            // is not checked, so a partial delete leaves remnants without failing the commit.
            deleteRecursively(old);
        } else if (!staging.renameTo(generation)) {
            throw new MobileDebugError("commit_failed", "Cannot move staging content into " + generation);
        }
        return true;
    }

    /** Removes abandoned staging children. */
    public int cleanupStaging() {
        // A missing or unreadable update root returns 0. The count includes only directories that
        // were deleted completely.
        File[] children = updateRoot.listFiles();
        if (children == null) {
            return 0;
        }
        int removed = 0;
        for (File child : children) {
            if (child.isDirectory() && child.getName().startsWith(STAGING_PREFIX)
                && isDirectChild(child) && deleteRecursively(child)) {
                removed++;
            }
        }
        return removed;
    }

    /**
     * Removes staging children and all non-current generations except the most
     * recently modified one.
     */
    public int cleanup(String currentContentId) {
        // Staging directories are deleted outright. Other directories that have GENERATION_PREFIX,
        // a marker file and a name different from the current generation are collected, sorted
        // newest lastModified first, and all but the first are deleted. For example, with current
        // abc and generations x (modified later) and y, x is kept and y is removed.
        File[] children = updateRoot.listFiles();
        if (children == null) {
            return 0;
        }
        // currentName stays empty when the id is null or invalid. Since every generation name
        // carries the prefix, no generation is exempted in that case.
        String currentName = "";
        try {
            if (currentContentId != null) {
                currentName = generationName(currentContentId);
            }
        } catch (MobileDebugError ignored) {
            // An invalid id matches no generation.
        }
        List<File> previous = new ArrayList<File>();
        int removed = 0;
        for (File child : children) {
            if (!child.isDirectory()) {
                continue;
            }
            String name = child.getName();
            if (name.startsWith(STAGING_PREFIX)) {
                if (isDirectChild(child) && deleteRecursively(child)) {
                    removed++;
                }
            } else if (name.startsWith(GENERATION_PREFIX) && !name.equals(currentName)
                && new File(child, MARKER_NAME).isFile()) {
                previous.add(child);
            }
        }
        // The sort is descending by lastModified; Collections.sort is stable, so ties keep
        // listFiles order.
        Collections.sort(previous, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return Long.compare(right.lastModified(), left.lastModified());
            }
        });
        for (int i = 0; i < previous.size(); i++) {
            // Index 0, the most recent, is kept as the single fallback, and the others are deleted
            // only when they sit directly under the update root.
            if (i == 0 || !isDirectChild(previous.get(i))) {
                continue;
            }
            if (deleteRecursively(previous.get(i))) {
                removed++;
            }
        }
        return removed;
    }

    /**
     * This is the same id check as the first part of verify, without hashing; a read or parse
     * error means no match.
     */
    private boolean markerMatches(File generationDir, String contentId) {
        File marker = new File(generationDir, MARKER_NAME);
        if (!marker.isFile()) {
            return false;
        }
        try {
            Object markerId = MobileDebugJson.parseObject(readText(marker)).get("content_id");
            return markerId instanceof String && contentId.equals(markerId);
        } catch (MobileDebugError error) {
            return false;
        }
    }

    /**
     * Canonical paths resolve symbolic links and relative segments, so a link under the update
     * root that points elsewhere is not treated as a child. An IOException also counts as not a
     * child.
     */
    private boolean isDirectChild(File child) {
        try {
            return child.getCanonicalFile().getParentFile().equals(updateRoot.getCanonicalFile());
        } catch (IOException error) {
            return false;
        }
    }

    private void ensureUpdateRoot() throws MobileDebugError {
        if (!updateRoot.isDirectory() && !updateRoot.mkdirs()) {
            throw new MobileDebugError("storage_failed", "Cannot create " + updateRoot);
        }
    }

    /**
     * Deletion is depth-first: children go before their directory, and the first failure stops the
     * walk and returns false, leaving the rest in place. A null or missing target counts as
     * already deleted.
     */
    public static boolean deleteRecursively(File target) {
        if (target == null || !target.exists()) {
            return true;
        }
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!deleteRecursively(child)) {
                        return false;
                    }
                }
            }
        }
        return target.delete();
    }

    /**
     * The file is streamed in 64 KiB chunks and the result is returned as lowercase hex through
     * toHex, 64 characters for the 32-byte digest. A missing algorithm and an I/O error map to
     * different error codes.
     */
    public static String sha256File(File file) throws MobileDebugError {
        InputStream stream = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            stream = new FileInputStream(file);
            byte[] buffer = new byte[65536];
            int read;
            while ((read = stream.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException error) {
            throw new MobileDebugError("sha256_unavailable", "SHA-256 is not available: " + error.getMessage());
        } catch (IOException error) {
            throw new MobileDebugError("storage_failed", "Cannot hash " + file + ": " + error.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. The mask undoes sign
     * extension: the byte 0xAF is -81, and & 0xff gives 175, whose digits are a (175 >>> 4 = 10)
     * and f (175 & 0x0f = 15).
     */
    public static String toHex(byte[] value) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] output = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            int byteValue = value[i] & 0xff;
            output[i * 2] = alphabet[byteValue >>> 4];
            output[i * 2 + 1] = alphabet[byteValue & 0x0f];
        }
        return new String(output);
    }

    /**
     * Missing parent directories are created first, then any existing content is replaced with the
     * UTF-8 bytes of text. An error on close is swallowed once the write has succeeded.
     */
    static void writeText(File file, String text) throws MobileDebugError {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new MobileDebugError("storage_failed", "Cannot create " + parent);
        }
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(file, false);
            stream.write(text.getBytes("UTF-8"));
            stream.flush();
        } catch (UnsupportedEncodingException error) {
            throw new MobileDebugError("storage_failed", "UTF-8 unavailable: " + error.getMessage());
        } catch (IOException error) {
            throw new MobileDebugError("storage_failed", "Cannot write " + file + ": " + error.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The whole file is read into memory and decoded as UTF-8; here it reads the small marker
     * JSON.
     */
    static String readText(File file) throws MobileDebugError {
        InputStream stream = null;
        try {
            stream = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException error) {
            throw new MobileDebugError("storage_failed", "UTF-8 unavailable: " + error.getMessage());
        } catch (IOException error) {
            throw new MobileDebugError("storage_failed", "Cannot read " + file + ": " + error.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void deleteQuietly(File target) {
        deleteRecursively(target);
    }
}
