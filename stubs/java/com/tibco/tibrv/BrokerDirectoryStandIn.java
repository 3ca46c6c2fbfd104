// Stand-in for the broker's directory (another server, not in this repository, that can't be had).
// It runs inside RvdStandIn, keeps the client IDs that it has seen in the clientID field of the
// messages relayed, and answers each request on broker.directory.request.all.clientids with one
// message per client ID on broker.directory.response.all.clientids, under the request's own prefix.
// Every client that reaches it over Rendezvous is an internal one: the payload is "internal/<id>".
package com.tibco.tibrv;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class BrokerDirectoryStandIn
{
    private static final String REQUEST = "broker.directory.request.all.clientids";
    private static final String RESPONSE = "broker.directory.response.all.clientids";

    private final Set<String> clientIds = new LinkedHashSet<>();

    synchronized List<TibrvMsg> answer(TibrvMsg msg) throws TibrvException
    {
        Object clientId = msg.get("clientID");
        if (clientId instanceof String)
            clientIds.add((String) clientId);
        String subject = msg.getSendSubject();
        List<TibrvMsg> answers = new ArrayList<>();
        if (subject.equals(REQUEST) || subject.endsWith("." + REQUEST))
            for (String id : clientIds)
            {
                TibrvMsg answer = new TibrvMsg();
                answer.setSendSubject(subject.substring(0, subject.length() - REQUEST.length()) + RESPONSE);
                answer.add("payload", ("internal/" + id).getBytes(StandardCharsets.UTF_8));
                answers.add(answer);
            }
        return answers;
    }
}
