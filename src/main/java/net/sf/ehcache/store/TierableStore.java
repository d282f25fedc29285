package net.sf.ehcache.store;

import net.sf.ehcache.Element;

/**
 * A store that can act as a tier of a composite store.
 */
public interface TierableStore extends Store {

    /**
     * Fills the tier with an element.
     * 
     * @param element
     */
    void fill(Element element);

    /**
     * Removes the element for the key unless this tier is pinned.
     * 
     * @param key
     *      the key to remove
     */
    boolean removeIfTierNotPinned(Object key);

    /**
     * Removes the element for the key without returning it.
     * @param key
     */
    void removeNoReturn(Object key);

}
