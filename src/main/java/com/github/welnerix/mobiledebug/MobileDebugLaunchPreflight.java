/*
 * Guards a launch by cross-checking a content manifest against optional pairing values, the
 * content store and an optional join. Checks run in a fixed order: manifest presence, each pairing
 * field, the runtime metadata entry, store.verify, then the join's content, project, api_version,
 * expiry and slot. The first failing check throws a MobileDebugError with its own code. A null
 * join stops after the content checks, so content is still verified when there is no join.
 */
package com.github.welnerix.mobiledebug;

/** Checks the manifest, stored content and join against the pairing before a launch. */
public final class MobileDebugLaunchPreflight
{
    private MobileDebugLaunchPreflight() {}

    /**
     * Each pairing argument that is null or empty is skipped rather than compared.
     */
    public static void verify(MobileDebugManifest manifest, String pairingContentId, String pairingProjectId,
        String pairingProfile, String pairingApiVersion,
        MobileDebugJoin join, MobileDebugContentStore store, long nowEpochMillis) throws MobileDebugError
    {
        if (manifest == null)
            throw new MobileDebugError("content_not_ready", "No trusted content manifest for this launch");
        if (pairingContentId != null && pairingContentId.length() > 0
                && !manifest.contentId.equals(pairingContentId))
            throw new MobileDebugError("content_mismatch",
                "Manifest content_id " + manifest.contentId + " does not match " + pairingContentId);
        if (pairingProjectId != null && pairingProjectId.length() > 0
                && !manifest.projectId.equals(pairingProjectId))
            throw new MobileDebugError("project_mismatch",
                "Manifest project " + manifest.projectId + " does not match " + pairingProjectId);
        if (pairingProfile != null && pairingProfile.length() > 0
                && !manifest.profile.equals(pairingProfile))
            throw new MobileDebugError("profile_mismatch",
                "Manifest profile " + manifest.profile + " does not match " + pairingProfile);
        if (pairingApiVersion != null && pairingApiVersion.length() > 0
                && !manifest.apiVersion.equals(pairingApiVersion))
            throw new MobileDebugError("api_version_mismatch",
                "Manifest api_version " + manifest.apiVersion + " does not match " + pairingApiVersion);
        // A manifest without the runtime metadata entry is refused before the store is touched.
        if (MobileDebugContentStore.runtimeMetadataEntry(manifest) == null)
            throw new MobileDebugError("runtime_metadata_required",
                "Content manifest must contain map_pak_version.json");
        // The store is consulted only after every manifest-level check has passed, using the
        // manifest's own content id.
        if (!store.verify(manifest.contentId, manifest))
            throw new MobileDebugError("content_not_ready",
                "Content generation is missing or corrupted; prepare it again");
        if (join == null)
            return;
        // Compared against the manifest. When a pairing content id was given, it has already
        // matched the manifest above.
        if (!join.contentId.equals(manifest.contentId))
            throw new MobileDebugError("device_content_mismatch",
                "Join content does not match the generation");
        if (pairingProjectId != null && pairingProjectId.length() > 0 && !join.projectId.equals(pairingProjectId))
            throw new MobileDebugError("project_mismatch", "Join project does not match the pairing");
        if (!join.apiVersion.equals(manifest.apiVersion))
            throw new MobileDebugError("api_version_mismatch", "Join api_version does not match the manifest");
        // Expiry is judged against the clock value the caller passes in, not the system clock.
        join.requireNotExpired(nowEpochMillis);
        try
        {
            // slot_id text must parse as an int. A string slot such as "a", or one beyond int
            // range such as "3000000000", throws NumberFormatException, which is reported as
            // bad_slot.
            if (Integer.parseInt(join.slotId) < 0)
                throw new MobileDebugError("bad_slot", "Join slot_id is negative");
        }
        catch (NumberFormatException ex)
        {
            throw new MobileDebugError("bad_slot", "Join slot_id is not an integer");
        }
    }
}
