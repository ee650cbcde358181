package com.github.welnerix;

/**
 * Build switches of this flavour: TapPayment on, login reported to the engine as union id and name, the
 * production TapTap hosts (no RND host rewrite).
 */
public final class BuildConfig {
    public static final boolean USE_TAPPAYMENT = true;
    public static final boolean RND = false;
    public static final boolean TOKEN_VERIFICATION = false;
}
