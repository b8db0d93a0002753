package com.ibm.jgraph;

import java.util.Observable;

/**
 * An Observable that sets its 'changed' flag before every
 * notification, so that notifyObservers always reaches the observers.
 */
class ObservableClass extends Observable {
    /**
     * Method call to notify observers.
     *
     * @param obj object to pass to the observers
     */
    public void notifyObservers(Object obj) {

	// flags this observable as changed
	setChanged();

	// logic to notify subscribers
	super.notifyObservers(obj);
    }
}
