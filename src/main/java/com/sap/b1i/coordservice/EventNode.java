/*
 * Pairs a namespace with an event, ordered by nameSpace and then by event so sorted sets group
 * events per namespace; toString() gives "ns/event".
 */
package com.sap.b1i.coordservice;

class EventNode implements Comparable {
	String nameSpace;
	String event;

	/*package*/ EventNode(String nameSpace, String event) {
		this.nameSpace = nameSpace;
		this.event = event;
	}

	public String toString() {
		return nameSpace + "/" + event;
	}

	public int compareTo(Object obj) {
		EventNode ev = (EventNode)obj;
		int ret = nameSpace.compareTo(ev.nameSpace);
		if (ret != 0)
			return ret;
		return event.compareTo(ev.event);
	}
}
