package bratenia.ccma.legacyuuid;

import bratenia.ccma.app.data.compound.model.Compound;
import bratenia.ccma.core.library.compound.key.CompoundKey;
import bratenia.ccma.compoundsets.CompoundSet;
import bratenia.utils.events.EventBus;
import bratenia.utils.events.FlagBinding;
import bratenia.utils.events.FxThreads;
import bratenia.utils.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/**
 * In-memory library of compounds, organized by compound key and by UUID.
 */
public final class CompoundLibrary {

  /**
    * All Compounds known to the library, organized as a map from compound_key
    * to Compound object.
    */
  private Map compoundsByKey = Maps.newHashMap();
  
  /**
   * All Compounds known to the library, organized as a map with the list of all 
   * compounds keys sharing each core uuid. The list is sorted by reverse 
   * version number.  The lists within this map are immutable.
   */
  private Map compoundsByUuid = Maps.newHashMap();
  
  /**
   * Registered library listeners.
   */
  private final EventBus listeners = new EventBus();
  
  /**
   * A count on how many compounds have a given size. If a given size has a zero count for the number of
   * compounds with that size, it is removed from the multi-set.
   */
  private Multiset sizeCounts =  HashMultiset.create();
  
  /**
   * A count on how many compounds marked as valid have a given size. If a given size has a zero count for the number of
   * valid compounds with that size, it is removed from the multi-set.
   */
  private Multiset validSizeCounts = HashMultiset.create();
  
  /**
   * Relays changes in the busy flag to listeners; it must run on the graphics thread.
   */
  private FlagBinding notifier = new FlagBinding() { 
      @Override
      public void onChange(final boolean aShouldBeBusy) {
          FxThreads.assertGraphicsThread(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
          CompoundLibrary.this.listeners.dispatch(listener -> {
        	  ((LibraryListener) listener).busyChanged(aShouldBeBusy);
          });
      }
  };
  
  CompoundLibrary() {  }
  
  /**
   * All library state is changed only on the graphics thread. Adding a key that is already present
   * throws an exception.
   */
  void addCompound(final BaseCompound compound, final String source) {
      Preconditions.checkArgument(compound != null);
      FxThreads.assertGraphicsThread(true);
      final CompoundKey key = compound.getKey();
      if (containsCompound(key)) {
          Log.log(key);
          throw new IllegalArgumentException("compoundkey is already in the library!");
      }
      if (!containsCompound(key)) {
          final int prevSize = this.sizeCounts.elementSet().size();
          final int prevValidSize = this.validSizeCounts.elementSet().size();
          insertCompound(compound);
          notifyAdded(compound, source);
          // A sizes-changed event fires only when a distinct size first appears in either size
          // set, not on every add.
          if (prevSize != this.sizeCounts.elementSet().size() || prevValidSize != this.validSizeCounts.elementSet().size()) {
              notifyChanged(source);
          }
      }
  }
  
  /**
   * Removing an absent key is a silent no-op.
   */
  void removeCompound(final CompoundKey compoundKey, final String source) {
	  if (compoundKey == null) {
	      throw new IllegalArgumentException();
      }
	  FxThreads.assertGraphicsThread(true);
      if (containsCompound(compoundKey)) {
          final BaseCompound compound = getCompound(compoundKey);
          final int prevSize = this.sizeCounts.elementSet().size();
          final int prevValidSize = this.validSizeCounts.elementSet().size();
          deleteCompound(compoundKey);
          notifyRemoved(compound, source);
          // Fires only when the last compound of a size leaves either size set.
          if (prevSize != this.sizeCounts.elementSet().size() || prevValidSize != this.validSizeCounts.elementSet().size()) {
              notifyChanged(source);
          }
      }
  }
  
  public Compound getCompoundByUuid(final UUID uuid) {
	  if (uuid == null) {
		  throw new IllegalArgumentException();
	  }
      FxThreads.assertGraphicsThread(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
      CompoundKey result = null;
      // Lists are kept sorted newest first, so index 0 is the latest version for this UUID.
      final List list = (List) this.compoundsByUuid.get(uuid);
      if (list != null && list.size() > 0) {
          result = (CompoundKey) list.get(0);
      }
      return result == null ? null : Compound.of(result);
  }

  /**
   * Returns the BaseCompound with a particular Compound key, or null if it doesn't exist.
   */
  public BaseCompound getCompound(final CompoundKey compoundKey) {
      FxThreads.assertGraphicsThread(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
      Preconditions.checkNotNull(compoundKey);
      return (BaseCompound)this.compoundsByKey.get(compoundKey);
  }
  
  /** 
   * Returns an array containing keys for all Compounds in the library, with no guarantee on
   * the Order for multiple returned compounds.
   */
  public CompoundKey[] getCompoundKeys() {
      FxThreads.assertGraphicsThread(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
      return (CompoundKey[]) compoundsByKey.keySet().toArray(new CompoundKey[getCompoundCount()]);
  }
  
  /** 
   * Returns an array containing all Compounds in the library, with no guarantee on the order for
   * multiple elements.
   */
  public BaseCompound[] getCompounds() {
      FxThreads.assertGraphicsThread(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
      return (BaseCompound[]) this.compoundsByKey.values().toArray(new BaseCompound[getCompoundCount()]);
  }
  
  /**
   * Returns a sorted set of sizes known to the library, truncated to integers.
   * 
   * @param isValid    true if only sizes in valid compounds are desired; else false for all sizes
   * @return           a sorted set in ascending order that does not allow duplicates.
   */
  public SortedSet getSizes(final boolean isValid) {
	  FxThreads.assertGraphicsThread(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
	  // Sizes are truncated scores; for example scores 2.9 and 2.1 both count as size 2.
	  final Set sizeCounts =  isValid ? this.validSizeCounts.elementSet() : this.sizeCounts.elementSet();
      return new TreeSet(sizeCounts);
  }
  
  public BaseCompound find(final CompoundKey compoundKey) {
      return getCompound(compoundKey);
  }

  /** @return the newest version of a library compound with the given name, or null if none has it */
  public Compound findCompound(final String name) {
      BaseCompound result = null;
      for (final BaseCompound c : getCompounds()) {
          if (c.getName().equals(name) && (result == null || c.getVersion() > result.getVersion())) {
              result = c;
          }
      }
      return result == null ? null : Compound.of(result.getKey());
  }

  /** The frequencies (sizes) of the library's compounds, as the smart-set dialog names them. */
  public SortedSet<Integer> frequencies(final boolean isValid) {
      return getSizes(isValid);
  }

  /** The compounds of the given set, as the smart-set dialog names it. */
  public Set perform(final CompoundSet compoundSet, final boolean measurementMode) {
      return findCompounds(compoundSet, measurementMode);
  }

  /**
   * Returns true if the library contains a compound with the given compound key
   */
  /** Same as {@link #containsCompound(CompoundKey)}, for a compound named by its id. */
  public boolean containsCompound(final bratenia.ccma.core.data.compound.ref.CompoundId id) {
    return containsCompound(CompoundKey.of(id));
  }

  /** Same as {@link #getCompound(CompoundKey)}, for a compound named by its id. */
  public BaseCompound getCompound(final bratenia.ccma.core.data.compound.ref.CompoundId id) {
    return getCompound(CompoundKey.of(id));
  }

  public boolean containsCompound(final CompoundKey compoundKey) {
      Preconditions.checkNotNull(compoundKey);
      FxThreads.assertGraphicsThread(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
      return this.compoundsByKey.containsKey(compoundKey);
  }
  
  public int getCompoundCount() {
      FxThreads.assertGraphicsThread(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
      return this.compoundsByKey.size();
  }
  
  /**
   * Returns a set of Compounds in the specified CompoundSet.
   * 
   * @param compoundSet The CompoundSet to return Compounds for; must not be null.
   * @param measurementMode if true, the members of the set are also merged into the result.
  */
  public Set findCompounds(final CompoundSet compoundSet, final boolean measurementMode) {
    	if (compoundSet == null) {
    		throw new IllegalArgumentException();
    	}
        FxThreads.assertGraphicsThread(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
        Set singleset = Sets.newHashSet();
        // Always true after the null check above.
        if (compoundSet != null) {
        	singleset.add(compoundSet);
        }
        return findCompoundsInSet(singleset, measurementMode);
  }
  
  /** @return the compounds of {@link #findCompounds(CompoundSet, boolean)}, as profiles name them */
  public Set<Compound> getMembers(final CompoundSet compoundSet, final boolean measurementMode) {
      final Set<Compound> result = Sets.newLinkedHashSet();
      for (final Object c : findCompounds(compoundSet, measurementMode)) {
          result.add(Compound.of((CompoundKey) c));
      }
      return result;
  }

  /**
   * Returns a set of Compounds found in any of the specified CompoundSets.
   * 
   * @param compoundSets must not be null 
   */
  public Set findCompoundsInSet(final Set compoundSets, final boolean measurementMode) {
	  if (compoundSets == null) {
	      throw new IllegalArgumentException();
	  }
      FxThreads.assertGraphicsThread(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
      final Set result = Sets.newLinkedHashSet();
      // A compound is included if any set that has no error contains it. Sets that report an error
      // are skipped.
      for (final CompoundKey compound : (Set<CompoundKey>) this.compoundsByKey.keySet()) {
          if (compound != null && (!result.contains(compound))) {
        	  final Iterator compoundSetIt = compoundSets.iterator();
              while (compoundSetIt.hasNext()) {
            	  CompoundSet compoundSetN = (CompoundSet) compoundSetIt.next();
                  if (compoundSetN.getError() == null && compoundSetN.includes(Compound.of(compound))) {
                      result.add(Compound.of(compound));
                      break;
                  }
              }
          }
      }

      // Merging may add set members that are not in the library.
      if (measurementMode) {
    	 for (final CompoundSet compoundSet : (Set<CompoundSet>) compoundSets) {
    		 CompoundSet.mergeMembersInto(result, compoundSet);
    	 }
      }
      return result;
  }
  
  /**
   * Returns true if the library is busy, or false if it is ready.
   */
  public boolean isBusy() {
      FxThreads.assertGraphicsThread(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
      return this.notifier.isRaised();
  }
  
  /** 
   * Updates the busy state of the library. 
   * 
   * @param source - the source of the operation that is triggering this
   * @param isBusy - if the library is busy or not
   * */
  public void updateStatus(final String source, final boolean isBusy) {
      FxThreads.assertGraphicsThread(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
      if (isBusy) {
        this.notifier.raise(source);
      } else {
        this.notifier.lower(source);
      }
  }
  
  /**
   * Registers a listener for changes to the contents of the library.
   */
  public void addListener(final LibraryListener listener) {
      FxThreads.assertGraphicsThread(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
      this.listeners.subscribe(listener);
  }
  
  /**
   * Removes a previously registered listener.
   */
  public void removeListener(final LibraryListener listener) {
      FxThreads.assertGraphicsThread(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
      this.listeners.unsubscribe(listener, new Object[0]);
  }
  
  private void notifyAdded(final BaseCompound compound, final String source) {
      this.listeners.dispatch(listener -> {
          ((LibraryListener) listener).compoundAdded(compound, source, isBusy());
      });
  }
  
  private void notifyRemoved(final BaseCompound compound, final String source) {
      this.listeners.dispatch(listener -> {
          ((LibraryListener) listener).compoundRemoved(compound, source, isBusy());
      });
  }
  
  private void notifyChanged(final String source) {
      this.listeners.dispatch(listener -> {
          ((LibraryListener) listener).sizesChanged(source, isBusy());
      });
  }
  
  /**
   * This method adds the compound to the fast-access maps stored in class memory.
   */
  private void insertCompound(final BaseCompound compound) {
      Preconditions.checkArgument(compound != null);
      FxThreads.assertGraphicsThread(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
      final CompoundKey compoundKey = compound.getKey();
      this.compoundsByKey.put(compoundKey, compound);
      // The new and old compound keys are sorted by reverse version number in the merged list.
      List listOfKeys = (List) this.compoundsByUuid.get(compoundKey.getUuid());
      List mergedKeys = Lists.newArrayList();
      mergedKeys.add(compound.getKey());
      if (listOfKeys != null) {
          mergedKeys.addAll(listOfKeys);
      }
      Collections.sort(mergedKeys, Collections.reverseOrder());
      this.compoundsByUuid.put(compoundKey.getUuid(), Collections.unmodifiableList(mergedKeys));
      // Increment the corresponding count in the multiset of sizes.
      this.sizeCounts.add((int) compound.getMagnetFrequencyMHz());
      // Only valid compounds count towards the multiset for valid compound sizes 
      if (compound.isValid()) {
    	  this.validSizeCounts.add((int) compound.getMagnetFrequencyMHz());
      }
      assert isConsistent();
  }
  
  /**
   * This method removes the compound from the fast-access maps stored in class memory.
   */
  private void deleteCompound(final CompoundKey compoundKey) {
      FxThreads.assertGraphicsThread(true, "This method must be called from the graphics thread.  If you are calling it during module initialization consider using Module.runWhenDisplayed()");
      if (compoundKey != null) {
          BaseCompound baseCompound = getCompound(compoundKey);
          if (baseCompound != null) {
              this.compoundsByKey.remove(compoundKey);
              UUID uuid = compoundKey.getUuid();
              List listOfKeys = (List) this.compoundsByUuid.get(uuid);
              // The last key for a UUID drops the entry entirely, so no empty lists remain.
              if (listOfKeys.size() > 1) {
                  List mergedKeys = Lists.newArrayList();
                  mergedKeys.addAll(listOfKeys);
                  mergedKeys.remove(baseCompound.getKey());
                  Collections.sort(mergedKeys, Collections.reverseOrder());
                  this.compoundsByUuid.put(uuid, Collections.unmodifiableList(mergedKeys));
              } else {
                  this.compoundsByUuid.remove(uuid);
              }
              // Decrement the count for this size.
              this.sizeCounts.remove((int) baseCompound.getMagnetFrequencyMHz());
              // Only valid compounds count towards the multiset for valid compound sizes 
              if (baseCompound.isValid()) {
            	  this.validSizeCounts.remove((int) baseCompound.getMagnetFrequencyMHz());
              }
              assert isConsistent();
          }
      }
  }
  
  /**
   * Every key listed under a UUID must also be stored by key, so the total list length equals the
   * key count.
   */
  private boolean isConsistent() {
      boolean result = true;
      result &= !this.compoundsByKey.containsValue(null);
      result &= !this.compoundsByUuid.containsValue(null);
      int count = 0;
      for (Object r : this.compoundsByUuid.values()) {
          List list = (List) r;
          count += list.size();
      }
      result &= (count == this.compoundsByKey.size());
      return result;
  }
  
}
