// Stand-in for the Rendezvous Java API class TibrvStatus (the real library can't be had):
// the status codes that the first commit's Java and these stand-ins use, and their texts.
package com.tibco.tibrv;

public class TibrvStatus
{
    public static final int OK = 0;
    /** Tibrv reports every failure of its native start with this code. */
    static final int INIT_FAILURE = 1;
    /** Tibrv.open(String) refuses a null service name with this code. */
    static final int NULL_ARG = 3;
    static final int INVALID_TRANSPORT = 7;
    static final int DAEMON_NOT_CONNECTED = 10;
    /** Tibrv.open refuses the pure Java implementation with this code. */
    static final int NOT_PERMITTED = 904;

    public static String getText(int status)
    {
        switch (status)
        {
        case OK: return "Success";
        case INIT_FAILURE: return "Failed to initialize the native library";
        case NULL_ARG: return "Null argument";
        case INVALID_TRANSPORT: return "Invalid transport";
        case DAEMON_NOT_CONNECTED: return "Could not connect to the daemon";
        case NOT_PERMITTED: return "Not permitted";
        default: return "Error " + status;
        }
    }
}
