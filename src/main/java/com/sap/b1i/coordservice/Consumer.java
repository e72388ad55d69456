package com.sap.b1i.coordservice;

/**
*   Implement this in order to receive events.
*/
public interface Consumer
{
    /**
    *   @param eventType is the message type
    *   @param sourceId is the source of the event
    */  
    public void ConsumeEvent( String eventType, String sourceId, String[] args );
}
