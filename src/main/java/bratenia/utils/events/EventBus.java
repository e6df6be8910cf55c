package bratenia.utils.events;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * A very simple ID dispatch system.
 * <p>
 * This class takes a decent amount of effort to reduce the CPU load for
 * the common case where there are no listeners on the bus.
 */
public class EventBus<T> {
	/** Used internally as a bogus key when the user does not nominate a real key. */
	private static final Object NO_KEY = new Object();
	
	/**
	 * The queue defers changes to the UI thread and is also the lock for all of the bus state.
	 */
	private final Queue pending;
	private Map listenersByKey= null;
	private Map listenersByTag= null;
	
	/** Create a new EventBus.*/
	public EventBus() {
		pending = new LinkedList();
	}
	
	/**
	 * Add an subscriber to the bus.
	 * <p>
	 * This method is asynchronous and returns immediately.
	 * @param subscriber subscriber, ignored if null
	 */
	public final void subscribe(Object subscriber) {
		subscribeWithFlag(false,subscriber);
	}
	
	/**
	 * Add an subscriber to the bus with specific scoping keys.
	 * <p>
	 * Scoping keys can be any non-null object and must implement
	 * equals() and hashCode().
	 * <p>
	 * Special: If the caller specifies a null array for the key, the system considers
	 * the listener to be a "keyless" listener.
	 * 
	 * This method is asynchronous and returns immediately.
	 * @param keys associated keys which the system will use to scope the listener.
	 * @param subscriber subscriber, ignored if null
	 */
	public final void subscribeWithFlag(boolean tagged,Object subscriber,Object... keys) {
		synchronized(pending) {
			if(subscriber == null) return;
			if(keys==null || keys.length==0 || keys[0]==null) {
				// A missing or null-first key list makes the subscriber keyless, under the shared
				// NO_KEY.
				keys = new Object[]{ NO_KEY };
			}
			pending.add(new Command(true,tagged,keys,subscriber));
			scheduleDrain();
		}
	}
	
	/**
	 * Remove a previously added subscriber from this EventBus.
	 * @param keys keys, ignored/ignorable
	 * @param subscriber subscriber, ignored if null
	 */
	public final void unsubscribe(Object subscriber, Object... keys) {
		synchronized(pending) {
			if (subscriber==null) return;
			// Null or empty keys become a null key list in Command, which removes the subscriber
			// under every key and tag.
			pending.add(new Command(false,false,keys,subscriber));
			scheduleDrain();
		}
	}
	
	/** Import all subscribers from another event bus into this one. */
	public final void subscribeAll(EventBus fromEventBus) {
		FxThreads.runOnFx(() -> {
			transferListeners(fromEventBus,true);
		});
	}
	
	/** Same as {@link #subscribeAll}: this bus also calls the subscribers of the other. */
	public final void attach(EventBus fromEventBus) {
		subscribeAll(fromEventBus);
	}

	/** Same as {@link #unsubscribeAll}. */
	public final void detach(EventBus fromEventBus) {
		unsubscribeAll(fromEventBus);
	}

	/** Remove all subscribers from another event bus from this one. */
	public final void unsubscribeAll(EventBus fromEventBus) {
		FxThreads.runOnFx(() -> {
			transferListeners(fromEventBus,false);
		});
	}
	
	private void transferListeners(EventBus fromEventBus,boolean add) {
		FxThreads.checkOnFx(true);
		Preconditions.checkNotNull(fromEventBus);
		// Locks are always taken source first, then this bus; two buses transferring to each other
		// in opposite directions could deadlock.
		synchronized(fromEventBus.pending) {
			synchronized(pending) {
				fromEventBus.drainPending();
				drainPending();
				if(fromEventBus.listenersByKey != null) {
					for(Object key : fromEventBus.listenersByKey.keySet()) {
						Set fromListeners = (Set)fromEventBus.listenersByKey.get(key);
						for(Object l : fromListeners) {
							// The keyed flag is swapped here: key entries are queued as tags and
							// tag entries as keys, so the two maps trade contents.
							pending.add(new Command(add,true,new Object[]{ key },l));
						}
					}
				}
				if(fromEventBus.listenersByTag != null) {
					for(Object tag : fromEventBus.listenersByTag.keySet()) {
						Set fromListeners = (Set)fromEventBus.listenersByTag.get(tag);
						for(Object l : fromListeners) {
							pending.add(new Command(add,false,new Object[]{ tag },l));
						}
					}
				}
				// Drains at once so that the transfer is visible before the locks are released.
				drainPending();
			}
		}
	}
	private void scheduleDrain(){
		// Draining always happens on the UI thread, so the listener maps are touched only there.
		FxThreads.runLater(() -> drainPending());
	}
	
	private void drainPending() {
		FxThreads.checkOnFx(true);
		synchronized(pending) {
			while(pending.peek() != null) {
				//extract next logical command
				Command cmd = (Command)pending.remove();
				//suck out keys for cleaner logic
				Object[] keys=cmd.keys;
				//nominate key iff it's an add and we actually have keys
				if(cmd.add && keys!=null) {
					//add
					if(cmd.keyed) {
						if(listenersByKey == null) {
							listenersByKey = new HashMap();
						}
						for(Object key : keys) {
							if(key==null)continue;
							if(!listenersByKey.containsKey(key)) {
								listenersByKey.put(key,new HashSet());
							}
							Set set = (Set)listenersByKey.get(key);
							set.add(cmd.subscriber);
						}
					} else {
						if(listenersByTag == null) {
							listenersByTag = new HashMap();
						}
						for(Object tag : keys) {
							if(tag==null)continue;
							if(!listenersByTag.containsKey(tag)) {
								listenersByTag.put(tag,new HashSet());
							}
							Set s=(Set)listenersByTag.get(tag);
							s.add(cmd.subscriber);
						}
					}
				} else {
					//KEYS EXPLICITLY NULL IS INTERPRETED AS "GLOBAL REMOVE", OTHERWISE REMOVE ONLY KEYED.
					//remove - drain keys first
					if(listenersByKey != null) {
						// Keys are matched against a snapshot, because emptied entries are removed
						// from the live map inside the loop.
						Set<Object> set = ImmutableSet.copyOf(listenersByKey.keySet());
						Object[] keysDrain = cmd.keys==null ? set.toArray(new Object[0]) : cmd.keys;
						for(Object key : keysDrain) {
							Iterator<Object> iter = set.iterator();
							while(iter.hasNext()) {
								Object key2 = iter.next();
								if(key.equals(key2)) {
									Set s2 = (Set)listenersByKey.get(key2);
									s2.remove(cmd.subscriber);
									if(s2.size() == 0) {
										listenersByKey.remove(key2);
									}
								}
							}
						}
						// Empty maps go back to null, so a bus with no listeners costs only a null
						// check on each fire.
						if(listenersByKey.size() == 0) {
							listenersByKey = null;
						}
					}
					if(listenersByTag != null) {
						Set<Object> set = ImmutableSet.copyOf(listenersByTag.keySet());
						Object[] keysDrain = cmd.keys==null ? set.toArray(new Object[0]) : cmd.keys;
						for(Object tag : keysDrain) {
							Iterator<Object> iter = set.iterator();
							while(iter.hasNext()) {
								Object tag2 = iter.next();
								if(tag.equals(tag2)) {
									Set s2 = (Set)listenersByTag.get(tag2);
									s2.remove(cmd.subscriber);
									if(s2.size() == 0) {
										listenersByTag.remove(tag2);
									}
								}
							}
						}
						if(listenersByTag.size() == 0) {
							listenersByTag = null;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Fire the given listener on every subscriber that was added without a specific key.
	 * <p>
	 * The listener is executed asynchronously on the UI thread.
	 */
	public final void dispatch(Listener l) {
		dispatch(NO_KEY,l);
	}
	
	/**
	 * Fire the given listener on every subscriber added for the given key, and on every
	 * subscriber added without a specific key.
	 * <p>
	 * The listener is executed asynchronously on the UI thread, after pending
	 * subscriptions have been applied.
	 */
	public final void dispatch(Object key, Listener l) {
		Preconditions.checkNotNull(key);
		Preconditions.checkNotNull(l);
		FxThreads.runLater(() -> {
			//This statement checks if there are any subscribers for the given key and directly executes them.
			fireKey(key,l);
			//check NO_KEY path
			if(key!=NO_KEY) {
				fireKey(NO_KEY,l);
			}
		});
	}
	
	/** Fires the action on every keyless subscriber (see {@link #dispatch(Listener)}). */
	@SuppressWarnings("unchecked")
	public final void publish(java.util.function.Consumer<? super T> action) {
		dispatch(subscriber -> action.accept((T) subscriber));
	}

	/** The name some callers use for {@link #publish(java.util.function.Consumer)}. */
	public final void fire(java.util.function.Consumer<? super T> action) {
		publish(action);
	}

	public final void forEach(java.util.function.Consumer<? super T> action) {
		publish(action);
	}

	/** Fires the action on the subscribers of the key and the keyless ones (see {@link #dispatch(Object, Listener)}). */
	@SuppressWarnings("unchecked")
	public final void publish(Object key, java.util.function.Consumer<? super T> action) {
		dispatch(key, subscriber -> action.accept((T) subscriber));
	}

	private void fireKey(Object key,Listener l) {
		FxThreads.checkOnFx(true);
		// Draining first makes subscriptions queued before the fire visible to it.
		drainPending();
		// A key is looked up in both the keyed and the tagged maps, so a match in either one
		// fires.
		if (this.listenersByKey!=null && this.listenersByKey.containsKey(key)) {
			for(Object subscriber : (Set<?>)listenersByKey.get(key)) {
				l.fireOn(subscriber);
			}
		}
		if (this.listenersByTag!=null && this.listenersByTag.containsKey(key)) {
			for(Object subscriber : (Set<?>)listenersByTag.get(key)) {
				l.fireOn(subscriber);
			}
		}
	}
	
	/**
	 * Scan the entire EventBus for a listener.
	 * <p>
	 * If a listener is found this method throws an IllegalStateException.
	 * <p>
	 * This method is used to make sure that an object is entirely disconnected from the
	 * system, particularly when internal callbacks are involved.
	 */
	public final void checkNoListeners() {
		FxThreads.runOnFx(() -> {
			//drain queue for determinism
			drainPending();
			//scan listenerbykey for anything
			if(listenersByKey!=null) {
				for(Object key:listenersByKey.keySet()) {
					//grab all listeners for the current key
					Iterator it=((Set)listenersByKey.get(key)).iterator();
					if(it.hasNext()) {
						Object listener=it.next();
						// Throws on the UI thread inside runOnFx rather than to the caller.
						throw new IllegalStateException("Found unexpected listener: "+listener);
					}
				}
			}
			//scan tag list
			if(listenersByTag!=null) {
				for(Object tag:listenersByTag.keySet()) {
					//grab all listeners for this tag
					Iterator it=((Set)listenersByTag.get(tag)).iterator();
					if(it.hasNext()) {
						Object listener=it.next();
						throw new IllegalStateException("Found unexpected listener: "+listener);
					}
				}
			}
		});
	}
	
	/** Clear all registered listeners from the system. */
	public final void clear() {
		FxThreads.runOnFx(() -> {
			synchronized(pending) {
				// Queued subscribe commands are dropped too, but drain runs that are already
				// scheduled remain and then find an empty queue.
				pending.clear();
				listenersByKey = null;
				listenersByTag = null;
			}
		});
	}

	/** A command to execute on the EventBus. */
	private static final class Command {
		public final boolean add;
		public final boolean keyed;
		public final Object[] keys;
		public final Object subscriber;
		
		public Command(boolean add, boolean keyed, Object[] keys, Object subscriber) {
			Preconditions.checkNotNull(subscriber);
			this.add = add;
			this.keyed = keyed;
			this.subscriber = subscriber;
			// Null, empty or null-first key arrays are all reduced to null, which drain treats as
			// all keys.
			this.keys = keys==null || keys.length==0 || keys[0]==null ? null : keys;
		}
	}
	
	/**
	 * A listener for an event bus.
	 * <p>
	 * Subscribers may use the listener class to execute events on the appropriate
	 * subscriber type-safely.
	 */
	public interface Listener {
		/** Fire the listener DIRECTLY on the given object. */
		public void fireOn(Object subscriber);
	}
}
