package app.channel;

public final class SendElementWithUndeliveredHandler<E> extends SendElement<E> {
    public final functions.Handler<E, base.Empty> onUndeliveredElement;

    public SendElementWithUndeliveredHandler(E pollResult, coroutine.TokenResolver<? super base.Empty> cont, functions.Handler<? super E, base.Empty> onUndeliveredElement) {
        super(pollResult, cont);
        this.onUndeliveredElement = (functions.Handler<E, base.Empty>) onUndeliveredElement;
    }

    @Override
    public boolean tryResumeSendWithHandler() {
        // The handler is called only after the base resume succeeds. A failed attempt returns
        // false without calling it.
        if (!super.tryResumeSendWithHandler()) return false;
        undeliveredElement();
        return true;
    }

    @Override
    public void undeliveredElement() {
        // Passes the element and the continuation's context to the undelivered-element handler.
        kotlinx.coroutines.internal.u_2.b(onUndeliveredElement, getPollResult(), continuation.getContext());
    }
}
