package com.tibco.tibrv;

/**
 * Version constants of the TIB/Rendezvous Java API.
 */
public class TibrvId {

    // Version information
    public static final String banner  = "\nTIB/Rendezvous Java API\n" +
    	"Copyright 1999-2012 by TIBCO Software Inc.\n" +
    	"All rights reserved.\n"   +
    	"\nVersion 8.4.0 V5 2/11/2012\n";
    /**
     * Matches the version fields in Tibrv and the version shown in banner. Change all of them
     * together.
     */
    public static final String version = "8.4.0";
    public static final String copyright_years = "1999-2012";
    public static final int version_major  = 8;       // major version number
    public static final int version_minor  = 4;       // minor version number
    public static final int version_update = 0;       // update number
    public static final int build          = 5;

}
