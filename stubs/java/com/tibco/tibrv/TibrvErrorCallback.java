// Stand-in for the Rendezvous Java API interface TibrvErrorCallback (the real library can't be had).
// Tibrv only keeps a reference to it; nothing in this repository calls it.
package com.tibco.tibrv;

public interface TibrvErrorCallback
{
}
