/*
 * Binds one LockAnchor to one LockItem, pairing a key/namespace lock with the job and JVM that
 * hold it. Ordering compares the item first and the anchor second, so in a sorted set the entries
 * of one job and JVM sit together, sorted by key and then namespace.
 */
package com.sap.b1i.coordservice;

class LockInstance implements Comparable{
    
    LockAnchor anchor;
    LockItem item;
    
    LockInstance(LockAnchor anchor, LockItem item){
        this.anchor = anchor;
        this.item = item;
    }
    
    /**
     * Builds both parts from plain strings, and the new anchor starts in read-write mode.
     */
    LockInstance(String key, String nameSpace, String jobID, String JVMinstance){
        this.anchor = new LockAnchor(key, nameSpace, false);
        this.item = new LockItem(jobID, JVMinstance);
    }
    
    /**
     * Carries only the job ID, and every other string is empty.
     */
    LockInstance(String jobID){
        this.anchor = new LockAnchor("", "", false);
        this.item = new LockItem(jobID, "");
    }

    public int compareTo(Object other) {
        LockInstance first = this;
        LockInstance second = (LockInstance)other;
        
        int ret = first.item.compareTo(second.item);
        if(ret != 0) return ret;
        return first.anchor.compareTo(second.anchor);
    }
    
    public boolean equals(Object other) {
        return compareTo(other) == 0;
    }
    
    public int hashCode() {
        throw new UnsupportedOperationException("Not implemented for usage in hash-based collections");
    }
    
    public String toString(){
        StringBuffer ret = new StringBuffer();
        ret.append("(LockInstance:\n");
        ret.append(anchor.toString());
        ret.append("\n");
        ret.append(item.toString());
        ret.append("\nLockInstance)");
        return ret.toString();
    }
    
    public String toStringEntry(){
        StringBuffer ret = new StringBuffer();
        ret.append(anchor.toStringEntry());
        // The entry form is the anchor line, then this marker and a newline, then the item line.
        ret.append(" >--v\n");
        ret.append(item.toStringEntry());
        return ret.toString();
    }
}
