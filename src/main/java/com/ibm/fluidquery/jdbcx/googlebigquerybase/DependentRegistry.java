/*
 * Tracks dependents through weak references, so registering an object does not keep it from being
 * garbage collected. markDirty only sets a flag, and the next register or unregister call then
 * purges references whose objects are gone. doClose forwards a close to each live dependent, and
 * findDependent and getHandles look at the delegate each live dependent reports. All methods that
 * touch the list are synchronized on the registry, while markDirty writes its flag without
 * locking.
 */
package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class DependentRegistry {

    private static String footprint = "$Revision$";

    // Holds WeakReferences to BaseDependent objects.
    private LinkedList dependents;
    /**
     * Set by markDirty and cleared by purgeCleared. While it is false, register skips the cleanup
     * scan.
     */
    private boolean needsPurge;

    public DependentRegistry () {
        dependents = new LinkedList ();
    }

    public void markDirty () {
        needsPurge = true;
    }

    public synchronized void register (BaseDependent thisDependent) {
        purgeCleared ();
        // The purge still happens for a null argument, and then nothing is added.
        if (thisDependent == null)
            return;
        WeakReference thisWeakRef = new WeakReference (thisDependent);
        // Duplicates are not checked, so registering the same dependent twice adds two entries.
        dependents.add (thisWeakRef);
    }

    public synchronized void unregister (BaseDependent thisDependent) {
        BaseDependent thisWeakDep;
        WeakReference thisWeakRef;
        Iterator iterator;
        purgeCleared ();
        iterator = dependents.iterator ();
        // Cleared references met during the scan are dropped as a side effect. The loop stops at
        // the first identity match, so only one of several duplicate entries is removed.
        while (iterator.hasNext ()) {
            thisWeakRef = (WeakReference) iterator.next ();
            thisWeakDep = (BaseDependent) thisWeakRef.get ();
            if (thisWeakDep == null)
                iterator.remove ();
            else if (thisWeakDep == thisDependent) {
                iterator.remove ();
                break;
            }
        }
    }

    /*
     * Concurrence with register () and unregister () is ensured by the synchronized methods of this registry.
     */
    public synchronized void doClose () {
        BaseDependent thisWeakDep;
        WeakReference thisWeakRef;
        Iterator iterator;
        // No purge happens and entries stay registered after being closed, so a later doClose
        // closes the same live dependents again.
        iterator = dependents.iterator ();
        while (iterator.hasNext ()) {
            thisWeakRef = (WeakReference) iterator.next ();
            thisWeakDep = (BaseDependent) thisWeakRef.get ();
            if (thisWeakDep != null)
                thisWeakDep.doClose ();
        }
    }

    /*
     * Returns the BaseDependent object with the given object handle.
     */
    public synchronized BaseDependent findDependent (Object objectHandle) {
        BaseDependent thisWeakDep;
        WeakReference thisWeakRef;
        Object thisHandle;
        Iterator iterator;

        iterator = dependents.iterator ();
        while (iterator.hasNext ()) {
            thisWeakRef = (WeakReference) iterator.next ();
            thisWeakDep = (BaseDependent) thisWeakRef.get ();
            if (thisWeakDep != null) {
                thisHandle = thisWeakDep.getDelegate ();
                // Matching is by reference identity, not equals, and the first live match wins. A
                // null objectHandle matches a dependent whose delegate is null.
                if (thisHandle == objectHandle)
                    return thisWeakDep;
            }
        }
        return null;
    }

    /*
     * Returns list of object handles of BaseDependent objects that are held in this registry.
     */
    public synchronized LinkedList getHandles () {
        // A fresh list is built on each call, so callers may change it freely. It can contain null
        // if a dependent reports a null delegate.
        LinkedList thisList = new LinkedList ();
        BaseDependent thisWeakDep;
        WeakReference thisWeakRef;
        Iterator iterator;

        iterator = dependents.iterator ();
        while (iterator.hasNext ()) {
            thisWeakRef = (WeakReference) iterator.next ();
            thisWeakDep = (BaseDependent) thisWeakRef.get ();
            if (thisWeakDep != null) {
                Object thisObject = thisWeakDep.getDelegate ();
                thisList.add (thisObject);
            }
        }
        return thisList;
    }

    /*
     * Removes references whose dependents have been collected, if marked dirty.
     */
    private void purgeCleared () {
        WeakReference thisWeakRef;
        Iterator iterator;
        // The scan runs only when the registry is dirty, but the flag is reset either way.
        if (needsPurge) {
            iterator = dependents.iterator ();
            while (iterator.hasNext ()) {
                thisWeakRef = (WeakReference) iterator.next ();
                if (thisWeakRef.get () == null)
                    iterator.remove ();
            }
        }
        needsPurge = false;
    }
}
