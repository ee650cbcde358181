/*
 * Turns a parsed bootstrap JSON map into an immutable value and writes it back out as JSON. parse
 * needs an already parsed manifest. It checks protocol 1, then that content, project and API match
 * that manifest, then API 2000, then the allowed server and tag. toJson emits the same keys that
 * parse reads, plus a run id.
 */
package com.github.welnerix.mobiledebug;

import java.util.Map;

/** Public development-resource bootstrap contract. */
public final class MobileDebugBootstrap {
    public final String contentId;
    public final String projectId;
    public final String apiVersion;
    public final String server;
    public final String tag;

    /**
     * Private, so parse is the only way to build one, and every instance has passed all of its
     * checks.
     */
    private MobileDebugBootstrap(String contentId,
                                 String projectId,
                                 String apiVersion,
                                 String server,
                                 String tag) {
        this.contentId = contentId;
        this.projectId = projectId;
        this.apiVersion = apiVersion;
        this.server = server;
        this.tag = tag;
    }

    public static MobileDebugBootstrap parse(Map<String, Object> root, MobileDebugManifest manifest)
            throws MobileDebugError {
        // A missing protocol_version defaults to 0, so an absent field is rejected like any
        // unsupported one.
        if (MobileDebugManifest.longField(root, "protocol_version", 0L) != 1L) {
            throw new MobileDebugError("bootstrap_protocol", "Unsupported public resource bootstrap protocol");
        }
        String contentId = MobileDebugManifest.stringField(root, "content_id");
        String projectId = MobileDebugManifest.stringField(root, "project_id");
        String apiVersion = MobileDebugManifest.stringField(root, "api_version");
        String server = MobileDebugManifest.stringField(root, "public_server");
        String tag = MobileDebugManifest.stringField(root, "public_tag");
        // This match runs before the API check. Bootstrap "2000" with manifest "1999" gives
        // bootstrap_content_mismatch; both "1999" gives mobile_debug_api_unsupported.
        if (!contentId.equals(manifest.contentId)
                || !projectId.equals(manifest.projectId)
                || !apiVersion.equals(manifest.apiVersion)) {
            throw new MobileDebugError("bootstrap_content_mismatch",
                    "Bootstrap belongs to a different project/content/API");
        }
        if (!"2000".equals(apiVersion)) {
            throw new MobileDebugError("mobile_debug_api_unsupported",
                    "Mobile debug bootstrap requires API 2000");
        }
        // Exact, case-sensitive comparisons against four fixed server names; anything else fails.
        boolean validServer = server.equals("e1.resources.example")
                || server.equals("e2.resources.example")
                || server.equals("e3.resources.example")
                || server.equals("e4.resources.example");
        // Only the exact tags test or formal pass.
        boolean validTag = tag.equals("test") || tag.equals("formal");
        if (!validServer || !validTag) {
            throw new MobileDebugError("bootstrap_environment_invalid",
                    "Unsupported public resource environment/tag");
        }
        return new MobileDebugBootstrap(contentId, projectId, apiVersion, server, tag);
    }

    /**
     * protocol_version is always written as 1, and each string value goes through
     * MobileDebugJson.quote.
     */
    public String toJson(String runId) {
        return "{\"protocol_version\":1"
                + ",\"content_id\":" + MobileDebugJson.quote(contentId)
                + ",\"project_id\":" + MobileDebugJson.quote(projectId)
                + ",\"api_version\":" + MobileDebugJson.quote(apiVersion)
                + ",\"public_server\":" + MobileDebugJson.quote(server)
                + ",\"public_tag\":" + MobileDebugJson.quote(tag)
                + ",\"run_id\":" + MobileDebugJson.quote(runId) + "}";
    }
}
