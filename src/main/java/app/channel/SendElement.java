package app.channel;

import coroutine.DebugNames;

/**
 * Represents sender for a specific element.
 */
public class SendElement<E> extends Sender {
    private final E pollResult;

    public final coroutine.TokenResolver<base.Empty> continuation;

    public SendElement(E pollResult, coroutine.TokenResolver<? super base.Empty> continuation) {
        this.pollResult = pollResult;
        this.continuation = (coroutine.TokenResolver<base.Empty>) continuation;
    }

    /**
     * Returning null means the waiting sender could not be resumed. Returning the token means
     * completeResumeSend must follow.
     */
    @Override
    public kotlinx.coroutines.internal.a0_2 tryResumeSend(kotlinx.coroutines.internal.n_2.b_2 idempotent) {
        if (continuation.tryResume(base.Empty.INSTANCE, null) == null) return null;
        return coroutine.ResumeTokens.TOKEN;
    }

    @Override
    public void completeResumeSend() {
        continuation.completeResume(coroutine.ResumeTokens.TOKEN);
    }

    @Override
    public E getPollResult() {
        return pollResult;
    }

    /**
     * The suspended sender resumes with a failure that carries the channel's close exception.
     */
    @Override
    public void resumeSendClosed(ChannelClosed<?> closed) {
        callback.Resumable c = continuation;
        c.resume(base.Outcome.of(base.Outcomes.failure(closed.getCloseException())));
    }

    @Override
    public String toString() {
        return DebugNames.simpleName(this) + '@' + DebugNames.address(this)  + '(' + getPollResult() + ')';
    }
}
