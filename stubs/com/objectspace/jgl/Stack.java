// Stand-in for the JGL collection library (com.objectspace.jgl), which no registry serves.
// Only the members that HelpMerge calls; the work is handed on to java.util.ArrayDeque.
package com.objectspace.jgl;

import java.util.ArrayDeque;

/**
 * A last-in first-out stack.
 */
public class Stack
{
    private ArrayDeque _items = new ArrayDeque();
    
    public Object pop()
    {
        return _items.pop();
    }
    
    public void push(Object object)
    {
        _items.push(object);
    }
    
    public int size()
    {
        return _items.size();
    }
}
