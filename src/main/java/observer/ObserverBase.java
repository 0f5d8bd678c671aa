/*
 * Adapts java.util.Observer to an abstract handleUpdate. Subclasses implement handleUpdate and
 * receive each standard update call with the same arguments.
 */
package observer;

import java.util.Observable;
import java.util.Observer;

/**
 * An Observer whose update is handled by handleUpdate.
 */
public abstract class ObserverBase implements Observer {
    @Override
    public void update(Observable observable, Object data) {
        handleUpdate(observable, data);
    }

    public abstract void handleUpdate(Observable observable, Object data);
}
