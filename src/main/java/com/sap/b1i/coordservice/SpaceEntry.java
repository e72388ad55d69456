package com.sap.b1i.coordservice;

import java.io.Serializable;

/**
 * Just a marker interface for shared space entries.
 */
public interface SpaceEntry extends Serializable {}
