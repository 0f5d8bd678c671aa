package app.chat.send;

import observer.ObserverBase;

import java.util.Observable;

/**
 * ObserverBase implementation that unpacks a String[] argument.
 * Dispatches to onRequestAccepted or onRequestRejected based on
 * the second element of the array; uses index 0 and 2 as payload.
 */
public abstract class StringArrayObserver extends ObserverBase {

    /**
     * The argument must be a String[] with at least three elements. A null argument, or a second
     * element other than "1" or "0", is ignored.
     */
    @Override
    public void handleUpdate(Observable observable, Object obj) {
        if (obj != null) {
            String[] strs = (String[]) obj;
            if ("1".equals(strs[1])) {
                this.onRequestAccepted(strs[0], strs[2]);
            } else if ("0".equals(strs[1])) {
                this.onRequestRejected(strs[0], strs[2]);
            }
        }
    }

    /**
     * 第二个元素为 "1" 时调用。
     */
    protected abstract void onRequestAccepted(String uid, String nick);

    /**
     * 第二个元素为 "0" 时调用。
     */
    protected abstract void onRequestRejected(String uid, String nick);
}
