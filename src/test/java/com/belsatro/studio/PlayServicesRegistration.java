/*
 * Answers messaging requests: handleMessage unpacks each one, answer decides whether to issue a
 * token or change a topic, and the reply goes back to the sender's replyTo Messenger with the
 * request's arg1. The subscriptions map is the shared state here; it gains an entry for every
 * token issued, and tests read it.
 */
package com.belsatro.studio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Stands in for the registration service of Google Play services, the part of the phone (the host
 * here) that issues the messaging tokens and keeps their topic subscriptions: the cloud messaging
 * library (used for real) binds a Messenger for Intent("com.google.android.c2dm.intent.REGISTER") in
 * the Play services package and sends it requests (what 1, arg1 the request id, data {pkg, data:
 * the request}); each is answered with the same arg1 and data {data: the response}. A token request
 * (scope *) gets a new token, which is kept; a topic request (gcm.topic /topics/name, delete set
 * to leave) from a kept token adds the topic to that token's subscriptions or removes it.
 */
public class PlayServicesRegistration extends Handler {

    /** The topics that each token issued here follows. */
    public final Map<String, Set<String>> subscriptions = new HashMap<>();

    /**
     * Bound to the main looper, so requests are handled, and replies sent, on the main thread as
     * that looper runs.
     */
    public PlayServicesRegistration() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message message) {
        Bundle data = new Bundle();
        // A what other than 1 is answered with unsupported=true and no data bundle.
        if (message.what == 1) {
            data.putBundle("data", answer(message.getData().getBundle("data")));
        } else {
            data.putBoolean("unsupported", true);
        }
        Message reply = Message.obtain();
        // The copied arg1 lets the client match the reply to the request it is waiting on.
        reply.arg1 = message.arg1;
        reply.setData(data);
        try {
            // A RemoteException is rethrown unchecked, so a reply that cannot be sent fails the
            // test.
            message.replyTo.send(reply);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private Bundle answer(Bundle request) {
        Bundle response = new Bundle();
        String scope = request.getString("scope");
        String topic = request.getString("gcm.topic");
        // The map's keys are issued tokens, so the sender must be one of them. Topics stays null
        // for any sender never issued here.
        Set<String> topics = subscriptions.get(request.getString("sender"));
        if ("*".equals(scope)) {
            // For example, appid abc gets a token of abc, a colon and a random UUID, stored with
            // an empty sorted topic set.
            String token = request.getString("appid") + ":" + UUID.randomUUID();
            subscriptions.put(token, new TreeSet<>());
            response.putString("registration_id", token);
        } else if (topics != null && topic != null && topic.startsWith("/topics/")) {
            // For gcm.topic /topics/news the name is news; the reply echoes the whole topic string
            // as registration_id.
            String name = topic.substring("/topics/".length());
            // Removal is chosen by the presence of delete, not by its value. Removing an absent
            // topic or adding one already present changes nothing.
            if (request.containsKey("delete")) topics.remove(name); else topics.add(name);
            response.putString("registration_id", topic);
        } else {
            // A topic request from an unknown token, or one without the /topics/ prefix, gets
            // INVALID_PARAMETERS.
            response.putString("error", "INVALID_PARAMETERS");
        }
        return response;
    }
}
