/*
 * Wraps a task so it runs only for the ring session and user current when the wrapper was created.
 * When the session or user has moved on, it gives callback the CANCELLED code. Otherwise it runs
 * the task and then calls callback.d with null; if the task throws, it hands the exception to
 * RingPlugin.replyWithError.
 */
package app.device;

/** Runs {@code task} and answers {@code callback}, unless the ring session changed meanwhile. */
public final class SessionCallable implements c7.a_2 {
    public final int sessionId;
    public final RingPlugin owner;
    public final String userId;
    public final e6.l_2 callback;
    public final c7.a_2 task;
    public SessionCallable(int sessionId, RingPlugin owner, String userId,
                       e6.l_2 callback, c7.a_2 task) {
        this.sessionId = sessionId;
        this.owner = owner;
        this.userId = userId;
        this.callback = callback;
        this.task = task;
    }
    @Override public final Object b() {
        int sessionId = this.sessionId;
        RingPlugin owner = this.owner;
        String userId = this.userId;
        e6.l_2 callback = this.callback;
        c7.a_2 task = this.task;
        // A null captured userId also cancels, so a wrapper created without a user never runs its
        // task.
        if (sessionId != owner.generation || userId == null || !userId.equals(owner.userId)) {
            callback.a("CANCELLED", null,
                    "Ring session changed");
            return s6.h_2.a;
        }
        // callback.d is reached only when task.b returns normally.
        try { task.b(); callback.d(null); }
        catch (Exception e) { RingPlugin.replyWithError(callback, e); }
        return s6.h_2.a;
    }
}
