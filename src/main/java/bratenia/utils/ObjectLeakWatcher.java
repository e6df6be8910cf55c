/*
 * When the platform.debug.mem preference is on at class load, objects handed to watch are tracked
 * with phantom references on one queue, and a daemon thread prints each one as the collector
 * reclaims it. When the preference is off, watch returns at once and reportUncollected prints
 * "nothing". watch numbers instances per class, keeps a WatchedRef in a sorted set and records a
 * weak reference so the same object is not watched twice. All shared state is guarded by the class
 * lock, which the thread also takes while removing collected entries.
 */
package bratenia.utils;

import bratenia.ccma.application.preferences.Preferences;
import bratenia.utils.events.NamedThread;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedSet;

/**
 * Corollary to the WatchedRef class, this is the storage and management component.
 * Disabled by default but can be enabled by setting platform.debug.mem pref.
 * @see WatchedRef
 */
public final class ObjectLeakWatcher {

    /**
     * Null means watching is disabled; watch tests this before touching any other field.
     */
    private static ReferenceQueue referenceQueue;
    /**
     * Holding each WatchedRef here keeps the reference object itself reachable, which a phantom
     * reference needs in order to be enqueued; it is ordered by class name, then serial.
     */
    private static SortedSet watched;
    private static WeakRegistry weakRegistry;
    /**
     * Counts the number of instances watched per class.
     */
    private static Map instanceCounts;

    static {
        // The preference is read once, at class initialization, so changing it later has no
        // effect.
        if (Preferences.isEnabled("platform.debug.mem")) {
            referenceQueue = new ReferenceQueue();
            watched = Sets.newTreeSet();
            instanceCounts = Maps.newHashMap();
            weakRegistry = new WeakRegistry();

            Thread t = new NamedThread("GCWatcherThread") {
                public void run() {
                    while (!isInterrupted()) {
                        try {
                            // Blocks until the collector enqueues a phantom reference.
                            Reference ref = referenceQueue.remove();
                            WatchedRef wr;
                            synchronized (ObjectLeakWatcher.class) {
                                wr = (WatchedRef) ref;
                                // Every enqueued reference was added by watch, so a miss throws,
                                // which ends this thread.
                                if (!watched.remove(ref)) {
                                    throw new IllegalStateException();
                                }
                            }
                            // Called after removal, so the uncollected count no longer includes
                            // this object.
                            System.err.println("----- Collected: " + describe(wr));
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            };
            // Daemon, so the watcher thread never keeps the JVM running.
            t.setDaemon(true);
            t.start();
        } else {
            referenceQueue = null;
            watched = null;
            instanceCounts = null;
            weakRegistry = null;
        }
    }

    private ObjectLeakWatcher() {
    }

    /**
     * Adds this object to the set of watched references.
     * @param o Object to manage.
     */
    public static synchronized void watch(Object o) {
        // contains also prunes cleared weak entries while it scans.
        if (referenceQueue == null || o == null || weakRegistry.contains(o)) {
            return;
        }

        Class c = o.getClass();
        // Counts only grow: the third instance of a class gets serial 3, even if the first two
        // were collected.
        Integer count = (Integer) instanceCounts.get(c);
        if (count == null) {
            count = 1;
        } else {
            ++count;
        }
        instanceCounts.put(o.getClass(), count);

        // Serials are unique per class, so compareTo never returns 0 for distinct refs and the set
        // keeps them all.
        WatchedRef wr = new WatchedRef(o, count);
        watched.add(wr);
        weakRegistry.register(o);

        // The new ref is already in the set, so it is included in the uncollected count.
        System.err.println("+++++ Watching: " + describe(wr));
    }

    /**
     * Main debug output call.
     */
    public static synchronized void reportUncollected() {
        if (watched == null) {
            System.err.println("===== Uncollected: nothing");
        } else {
            for (Object wro : watched) {
                WatchedRef wr = (WatchedRef) wro;
                System.err.println("===== Uncollected: " + describe(wr));
            }
            // size prunes cleared weak refs first; an object can leave the registry before its
            // phantom ref is enqueued, so this may differ from the list above.
            System.err.println("===== Watched Objects: " + weakRegistry.size());
        }
    }

    /**
     * Counts the remaining uncollected objects of the given class.
     */
    private static synchronized int countUncollected(Class c) {
        int count = 0;
        if (watched != null) {
            for (Object wro : watched) {
                WatchedRef wr = (WatchedRef) wro;
                if (c == wr.getReferentClass()) {
                    ++count;
                }
            }
        }
        return count;
    }

    private static synchronized String describe(WatchedRef ref) {
        Class c = ref.getReferentClass();
        return c.getSimpleName()
                + " #" + ref.getSerial()
                + " (" + countUncollected(c) + " uncollected)";
    }

    /**
     * Extension of PhantomReference to auto-bind reference to the reference queue.
     */
    private static final class WatchedRef
            extends PhantomReference
            implements Comparable {

        private final Class referentClass;
        private final int serial;

        public WatchedRef(Object o, int serial) {
            // Registers with the shared queue; only watch constructs these, after checking the
            // queue is non-null.
            super(o, referenceQueue);
            if (o == null) {
                throw new IllegalArgumentException();
            }
            this.referentClass = o.getClass();
            this.serial = serial;
        }

        public Class getReferentClass() {
            return referentClass;
        }

        public int getSerial() {
            return serial;
        }

        public int compareWith(WatchedRef that) {
            // Serials are positive and counted up from 1, so the subtraction cannot overflow.
            if (this.referentClass == that.referentClass) {
                return this.serial - that.serial;
            } else {
                return this.referentClass.getName().compareTo(
                        that.referentClass.getName());
            }
        }

        @Override
        public int compareTo(Object that) {
            return this.compareWith((WatchedRef) that);
        }

    }

    /**
     * Auxiliary registry of weak references that drops cleared entries on every lookup.
     */
    static class WeakRegistry {

        private LinkedList refs = Lists.newLinkedList();

        public void register(Object obj) {
            if (obj == null) {
                throw new IllegalArgumentException();
            }
            WeakReference ref = new WeakReference(obj);
            refs.add(ref);
        }

        public boolean contains(Object obj) {
            boolean found = false;
            // No early exit, so every cleared entry is removed on each call.
            for (Iterator iter = refs.iterator(); iter.hasNext();) {
                WeakReference ref = (WeakReference) iter.next();
                Object co = ref.get();
                if (co == null) {
                    iter.remove();
                } else if (!found && co == obj) {
                    found = true;
                }
            }

            return found;
        }

        public int size() {
            // A fresh object never matches, so this call only prunes cleared entries.
            contains(new Object());
            return refs.size();
        }

    }

}
