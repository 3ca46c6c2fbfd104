// Stand-in for the Rendezvous Java API interface TibrvMsgCallback (the real library can't be had).
package com.tibco.tibrv;

public interface TibrvMsgCallback
{
    void onMsg(TibrvListener listener, TibrvMsg msg);
}
