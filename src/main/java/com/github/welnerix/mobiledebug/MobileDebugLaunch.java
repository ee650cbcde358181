package com.github.welnerix.mobiledebug;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds and reads the engine command lines. */
public final class MobileDebugLaunch
{
    /** The wrapper identity passed as {@code -binary_name}. */
    public static final String BINARY_NAME = "android_mobiledebug";

    private MobileDebugLaunch() {}

    /** Builds the bootstrap command line from the bootstrap's resolved coordinates. */
    public static String buildBootstrapCommandLine(MobileDebugBootstrap bootstrap, String contextAbsPath,
                                                   String bootstrapAbsPath) throws MobileDebugError
    {
        // Both paths are validated before any building starts, so a bad value cannot produce a
        // partial command line.
        requireClean(contextAbsPath, "bootstrap context path");
        requireClean(bootstrapAbsPath, "join path");
        StringBuilder cmd = new StringBuilder(400);
        append(cmd, "-env=game");
        append(cmd, "-mobile_debug");
        append(cmd, "-kcp_stream=1");
        append(cmd, "-mobile_debug_context=" + contextAbsPath);
        append(cmd, "-mobile_debug_join=" + bootstrapAbsPath);
        append(cmd, "-mobile_debug_api_version=" + bootstrap.apiVersion);
        append(cmd, "-mobile_debug_public_server=" + bootstrap.server);
        append(cmd, "-mobile_debug_public_tag=" + bootstrap.tag);
        // bootstrap fields are passed through append, which rejects commas but not '=' or
        // whitespace, unlike the paths.
        append(cmd, "-server=" + MobileDebugContentStore.GENERATION_PREFIX + bootstrap.contentId);
        append(cmd, "-http=" + bootstrap.server);
        append(cmd, "-player=mobiledebug");
        append(cmd, "-binary_name=" + BINARY_NAME);
        return cmd.toString();
    }

    /**
     * Builds the phone command line for an already-downloaded generation.
     *
     * @param generation   {@code mobiledebug-<content id>} or a bare content id.
     * @param joinAbsPath  absolute path to the join dataset.
     * @param userId       user id, 1 to Integer.MAX_VALUE.
     * @param slotId       non-negative slot id.
     * @param hostAddress  join host.address.
     * @param hostPort     join host.port.
     */
    public static String buildCommandLine(String generation, String joinAbsPath, long userId, int slotId,
                                          String hostAddress, int hostPort) throws MobileDebugError
    {
        // The optional "mobiledebug-" prefix is stripped before validation, so both
        // "mobiledebug-<id>" and "<id>" are accepted and the argument is passed on unchanged.
        if (!MobileDebugPaths.isSafeContentId(generation.startsWith(MobileDebugContentStore.GENERATION_PREFIX)
                ? generation.substring(MobileDebugContentStore.GENERATION_PREFIX.length()) : generation))
            throw new MobileDebugError("bad_generation", "Invalid generation name");
        requireClean(joinAbsPath, "join path");
        requireClean(hostAddress, "host address");
        if (hostPort <= 0 || hostPort > 65535)
            throw new MobileDebugError("bad_host", "Invalid host port");
        // userId is capped at Integer.MAX_VALUE even though it is a long, matching the documented
        // range.
        if (userId <= 0 || userId > Integer.MAX_VALUE)
            throw new MobileDebugError("bad_user", "Invalid user id");
        if (slotId < 0)
            throw new MobileDebugError("bad_slot", "Invalid slot id");

        StringBuilder cmd = new StringBuilder(320);
        append(cmd, "-env=game");
        append(cmd, "-mobile_debug");
        append(cmd, "-kcp_stream=1");
        append(cmd, "-mobile_debug_join=" + joinAbsPath);
        append(cmd, "-mobile_debug_user_id=" + userId);
        append(cmd, "-mobile_debug_slot_id=" + slotId);
        append(cmd, "-server=" + generation);
        append(cmd, "-host_ip=" + hostAddress);
        append(cmd, "-host_port=" + hostPort);
        append(cmd, "-player=mobiledebug");
        append(cmd, "-binary_name=" + BINARY_NAME);
        return cmd.toString();
    }

    private static void append(StringBuilder builder, String arg) throws MobileDebugError
    {
        // Comma is the argument separator in this option format.
        if (arg.indexOf(',') >= 0)
            throw new MobileDebugError("bad_value", "Command line value contains a comma: " + arg);
        // Arguments are comma-joined with no trailing separator, e.g. "-env=game,-mobile_debug".
        if (builder.length() > 0)
            builder.append(',');
        builder.append(arg);
    }

    private static void requireClean(String value, String label) throws MobileDebugError
    {
        if (value == null || value.length() == 0)
            throw new MobileDebugError("bad_value", label + " is empty");
        // Separators, '=' and whitespace would make the value unparseable or corrupt the argument list.
        if (value.indexOf(',') >= 0 || value.indexOf('=') >= 0)
            throw new MobileDebugError("bad_value", label + " contains a character the engine cannot parse");
        if (value.indexOf(' ') >= 0 || value.indexOf('\t') >= 0)
            throw new MobileDebugError("bad_value", label + " contains whitespace");
    }

    /** Splits a command line back into option names and values, dropping a leading '-' from each name. */
    public static Map<String, String> splitCommandLine(String commandLine)
    {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (commandLine == null)
            return out;
        // The -1 limit keeps empty tokens, which are then skipped; later duplicates of an option
        // overwrite earlier ones.
        for (String token : commandLine.split(",", -1))
        {
            String arg = token.trim();
            if (arg.length() == 0)
                continue;
            if (arg.charAt(0) == '-')
                arg = arg.substring(1);
            // Splits at the first '=', so a value may itself contain '='; an option without '='
            // maps to an empty string.
            int eq = arg.indexOf('=');
            if (eq < 0)
                out.put(arg, "");
            else
                out.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        return out;
    }
}
