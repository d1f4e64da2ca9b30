package app.channel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.internal.OnUndeliveredElementKt;

public final class SendElementWithUndeliveredHandler<E> extends SendElement<E> {
    public final Function1<E, Unit> onUndeliveredElement;

    public SendElementWithUndeliveredHandler(E pollResult, CancellableContinuation<? super Unit> cont, Function1<? super E, Unit> onUndeliveredElement) {
        super(pollResult, cont);
        this.onUndeliveredElement = (Function1<E, Unit>) onUndeliveredElement;
    }

    @Override
    public boolean remove() {
        // The handler is called only when this node is removed, so its element was never
        // received. A failed removal returns false without calling it.
        if (!super.remove()) return false;
        undeliveredElement();
        return true;
    }

    @Override
    public void undeliveredElement() {
        // Passes the element and the continuation's context to the undelivered-element handler.
        OnUndeliveredElementKt.callUndeliveredElement(onUndeliveredElement, getPollResult(), continuation.getContext());
    }
}
