/*
 * Identifies a lockable entry by key and namespace, and carries a mode flag, an item set and a
 * ChangeMessenger. Equality follows compareTo and hashCode throws, so instances suit sorted
 * collections only.
 */
package com.sap.b1i.coordservice;

import java.util.TreeSet;

class LockAnchor implements Comparable{
     
    /**
     * Raw sorted set, so its elements must be mutually comparable.
     */
    final TreeSet items = new TreeSet();
    
    final String nameSpace;
    final String key;
    
    final ChangeMessenger msg = new ChangeMessenger();
    
    /**
     * True means read-only (R/O) and false means read-write (R/W). Ordering ignores this flag, so
     * setLockMode keeps sorted positions valid.
     */
    private boolean rLock;
    
    LockAnchor(String key, String nameSpace, boolean rLock){
        this.rLock = rLock;
        this.nameSpace = nameSpace;
        this.key = key;
    }
    
    public int compareTo(Object other) {
        LockAnchor first = this;
        LockAnchor second = (LockAnchor)other;
        
        // The key decides first: key "a" with ns "z" sorts before key "b" with ns "a". Both fields
        // must be non-null.
        int ret = first.key.compareTo(second.key);
        if(ret != 0) return ret;
        return first.nameSpace.compareTo(second.nameSpace);
    }
    
    public boolean equals(Object other) {
        return compareTo(other) == 0;
    }
    
    public int hashCode() {
        throw new UnsupportedOperationException("Not implemented for usage in hash-based collections");
    }

    boolean isRLock(){ return rLock; }
    
    void setLockMode(boolean rLock){ this.rLock = rLock; }
    
    public String toString(){
        StringBuffer ret = new StringBuffer();
        ret.append("(LockAnchor:\n");
        ret.append("key=");
        ret.append(key);
        ret.append(", ns=");
        ret.append(nameSpace);
        ret.append("\nrLock=");
        ret.append(rLock ? "true" : "false");
        ret.append("\nLockAnchor)");
        return ret.toString();
    }
    
    public String toStringEntry(){
        StringBuffer ret = new StringBuffer();
        ret.append(nameSpace);
        ret.append(" | ");
        ret.append(key);
        ret.append(rLock ? " | R/O" : " | R/W");
        return ret.toString();
    }
}
