package app.channel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImplKt;
import kotlinx.coroutines.DebugStringsKt;
import kotlinx.coroutines.channels.Closed;
import kotlinx.coroutines.channels.Send;
import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

/**
 * Represents sender for a specific element.
 */
public class SendElement<E> extends Send {
    private final E pollResult;

    public final CancellableContinuation<Unit> continuation;

    public SendElement(E pollResult, CancellableContinuation<? super Unit> continuation) {
        this.pollResult = pollResult;
        this.continuation = (CancellableContinuation<Unit>) continuation;
    }

    /**
     * Returning null means the waiting sender could not be resumed. Returning the token means
     * completeResumeSend must follow.
     */
    @Override
    public Symbol tryResumeSend(LockFreeLinkedListNode.PrepareOp prepareOp) {
        if (continuation.tryResume(Unit.INSTANCE, null) == null) return null;
        return CancellableContinuationImplKt.RESUME_TOKEN;
    }

    @Override
    public void completeResumeSend() {
        continuation.completeResume(CancellableContinuationImplKt.RESUME_TOKEN);
    }

    @Override
    public E getPollResult() {
        return pollResult;
    }

    /**
     * The suspended sender resumes with a failure that carries the channel's close exception.
     */
    @Override
    public void resumeSendClosed(Closed<?> closed) {
        continuation.resumeWith(ResultKt.createFailure(closed.getSendException()));
    }

    @Override
    public String toString() {
        return DebugStringsKt.getClassSimpleName(this) + '@' + DebugStringsKt.getHexAddress(this)  + '(' + getPollResult() + ')';
    }
}
