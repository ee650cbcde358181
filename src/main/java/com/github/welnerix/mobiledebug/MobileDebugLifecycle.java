package com.github.welnerix.mobiledebug;

/** Tracks the mobile debug entry state and decides how new entries are handled. */
public final class MobileDebugLifecycle
{
    /**
     * RESTART_PENDING is sticky: the mark* methods do not leave it, and only resetForTests clears
     * it here.
     */
    public enum State { IDLE, PREPARING, WAITING_JOIN, ENGINE_LAUNCHED, RESTART_PENDING }

    public enum Decision { START_NOW, RESTART, IGNORE }

    /**
     * volatile is redundant with the synchronized accessors but keeps reads of the field visible.
     */
    private static volatile State state = State.IDLE;

    private MobileDebugLifecycle() {}

    public static synchronized State state() { return state; }

    /**
     * Decides whether a new deep link starts immediately, restarts the in-flight operation, or is ignored.
     *
     * @param differs True iff the new link identity differs from the active source (same-source duplicates are ignored).
     */
    public static synchronized Decision onEntry(boolean differs)
    {
        // A running engine is always restarted, even by the same link; a pending restart absorbs
        // every further entry.
        switch (state)
        {
        case ENGINE_LAUNCHED:
            state = State.RESTART_PENDING;
            return Decision.RESTART;
        case RESTART_PENDING:
            return Decision.IGNORE;
        case PREPARING:
        case WAITING_JOIN:
            if (differs)
            {
                state = State.RESTART_PENDING;
                return Decision.RESTART;
            }
            return Decision.IGNORE;
        case IDLE:
        default:
            // From IDLE the caller always starts, and state advances to PREPARING at once, so a
            // duplicate entry before markPreparing is ignored.
            state = State.PREPARING;
            return Decision.START_NOW;
        }
    }

    public static synchronized void markPreparing()
    {
        if (state != State.RESTART_PENDING)
            state = State.PREPARING;
    }

    public static synchronized void markWaitingJoin()
    {
        if (state != State.RESTART_PENDING)
            state = State.WAITING_JOIN;
    }

    public static synchronized void markEngineLaunched()
    {
        if (state != State.RESTART_PENDING)
            state = State.ENGINE_LAUNCHED;
    }

    public static synchronized void markIdle()
    {
        if (state != State.RESTART_PENDING)
            state = State.IDLE;
    }

    /** A failed preparation returns to idle or marks ENGINE_LAUNCHED when the previous engine remains alive. */
    public static synchronized void markFailed(boolean engineAlive)
    {
        // Delegates to the mark methods so a pending restart is not overwritten by a failure.
        if (engineAlive)
            markEngineLaunched();
        else
            markIdle();
    }

    /** Test-only reset. */
    public static synchronized void resetForTests() { state = State.IDLE; }
}
