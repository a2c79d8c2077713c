// Plain stand-in for the host's (Forge's) Event: the base of every bus event, with cancel and result state.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;
    private Result result = Result.DEFAULT;

    public Event() {
    }

    /** True when the event class (or a superclass) is marked @Cancelable. */
    public boolean isCancelable() {
        for (Class<?> type = getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            if (type.isAnnotationPresent(Cancelable.class)) {
                return true;
            }
        }
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new IllegalStateException("Attempted to cancel a non-cancelable event of type " + getClass().getName());
        }
        canceled = cancel;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result value) {
        result = value;
    }

    public enum Result {
        /**
         * Forge's Result also has ALLOW; this stub has none.
         */
        DENY, DEFAULT
    }
}
