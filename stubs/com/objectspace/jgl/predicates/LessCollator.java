// Stand-in for the JGL collection library (com.objectspace.jgl), which no registry serves.
// Only the members that HelpMerge calls; the work is handed on to java.text.Collator.
package com.objectspace.jgl.predicates;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders Strings by the collator of the default locale.
 */
public class LessCollator implements Comparator
{
    private Collator _collator = Collator.getInstance();
    
    public int compare(Object first, Object second)
    {
        return _collator.compare((String) first, (String) second);
    }
}
