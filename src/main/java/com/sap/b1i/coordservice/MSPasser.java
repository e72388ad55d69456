package com.sap.b1i.coordservice;

import java.io.Serializable;

class MSPasser implements Serializable
  {
  final byte[]  data;      // just a pointer to data's byte[] for the response
  final boolean retVal;    // boolean result
  final boolean reConnected; // incoming if the connection has been reconnected meanwhile
  
  MSPasser()
    {
    super();
    
    data = null;
    retVal = false;
    reConnected = true;
    }
  
  MSPasser(boolean retVal)
    {
    super();
    
    data = null;
    this.retVal = retVal;
    reConnected = false;
    }
  
  MSPasser(byte[] data)
    {
    super();
    
    this.data = data;
    this.retVal = false;
    reConnected = false;    
    }
  
  }
