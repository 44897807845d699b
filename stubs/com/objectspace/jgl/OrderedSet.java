// Stand-in for the JGL collection library (com.objectspace.jgl), which no registry serves.
// Only the members that HelpMerge calls; the work is handed on to java.util.TreeSet.
package com.objectspace.jgl;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.TreeSet;

/**
 * A set kept in the order of its predicate.
 */
public class OrderedSet
{
    private TreeSet _set;
    
    /**
     * @param predicate the ordering of the elements.
     * @param allowDuplicates false when an element that the predicate ranks
     *        equal to one already held is not added.
     */
    public OrderedSet(final Comparator predicate, boolean allowDuplicates)
    {
        if (allowDuplicates)
            _set = new TreeSet((a, b) -> predicate.compare(a, b) < 0 ? -1 : 1);
        else
            _set = new TreeSet(predicate);
    }
    
    public boolean add(Object object)
    {
        return _set.add(object);
    }
    
    public void clear()
    {
        _set.clear();
    }
    
    /**
     * @return the elements in the predicate's order.
     */
    public Enumeration elements()
    {
        return Collections.enumeration(_set);
    }
}
