/*
 * Names the holder of a lock as a job ID plus a JVM instance, ordered by job ID first and then by
 * JVM instance. Equality follows this ordering and hashCode throws, so use it only in sorted
 * collections.
 */
package com.sap.b1i.coordservice;

class LockItem implements Comparable{
  
    final String jobID;
    final String JVMinstance;

    LockItem(String jobID, String JVMinstance){
        this.jobID = jobID;
        this.JVMinstance = JVMinstance;
    }
    
    public int compareTo(Object other) {
        LockItem first = this;
        LockItem second = (LockItem)other;
        
        // For example, ("7","b") sorts before ("8","a"), while ("7","a") comes before ("7","b").
        // Both fields must be non-null.
        int ret = first.jobID.compareTo(second.jobID);
        if(ret != 0) return ret;
        return first.JVMinstance.compareTo(second.JVMinstance);
    }
    
    public boolean equals(Object other) {
        return compareTo(other) == 0;
    }
    
    public int hashCode() {
        throw new UnsupportedOperationException("Not implemented for usage in hash-based collections");
    }

    public String toString(){
        StringBuffer ret = new StringBuffer();
        ret.append("(LockItem: ");
        ret.append("jobID=");
        ret.append(jobID);
        ret.append(", JVM=");
        ret.append(JVMinstance);ret.append(" LockItem)");
        return ret.toString();
    }
    
    /**
     * Compact form without the wrapper text that toString adds.
     */
    public String toStringEntry(){
        StringBuffer ret = new StringBuffer();
        ret.append("jobID=");
        ret.append(jobID);
        ret.append(", JVM=");
        ret.append(JVMinstance);
        return ret.toString();
    }

}
