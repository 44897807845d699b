// Stand-in for the JGL collection library (com.objectspace.jgl), which no registry serves.
// Only the members that HelpMerge calls.
package com.objectspace.jgl.predicates;

import java.util.Comparator;

/**
 * Orders Numbers by value.
 */
public class LessNumber implements Comparator
{
    public int compare(Object first, Object second)
    {
        return Double.compare(((Number) first).doubleValue(), ((Number) second).doubleValue());
    }
}
