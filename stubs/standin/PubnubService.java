/*
 * STAND-IN for the PubNub service (part of standin.StandInServer, the stand-in for the app's back
 * end and for PubNub). Keeps each channel's messages in memory with their time tokens and serves
 * the requests the real PubNub Java client 3.7.10 makes: subscribe (long poll), history, push
 * device registration, leave and time. Messages are published by the back end stand-in.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PubnubService {
    private static final long LONG_POLL_MS = 10_000;

    private static final class Message {
        final long token;
        final JSONObject payload;

        Message(long token, JSONObject payload) {
            this.token = token;
            this.payload = payload;
        }
    }

    private final Map<String, List<Message>> channels = new HashMap<>();
    private final Map<String, Set<String>> pushChannels = new HashMap<>();
    private long lastToken;
    private boolean stopped;

    // Time tokens: 10000 x current ms, strictly increasing.
    synchronized long nextToken() {
        lastToken = Math.max(System.currentTimeMillis() * 10000, lastToken + 1);
        return lastToken;
    }

    synchronized String publish(String channel, JSONObject payload) {
        long token = nextToken();
        channels.computeIfAbsent(channel, c -> new ArrayList<>()).add(new Message(token, payload));
        notifyAll();
        return String.valueOf(token);
    }

    synchronized void reset() {
        channels.clear();
        pushChannels.clear();
        notifyAll();
    }

    synchronized void shutdown() {
        stopped = true;
        notifyAll();
    }

    // path: the decoded segments of the request path.
    Object handle(List<String> path, Map<String, String> params) throws JSONException, InterruptedException {
        String first = path.get(0);
        if (first.equals("time")) {
            return new JSONArray().put(nextToken());
        }
        if (path.size() >= 5 && first.equals("v2") && path.get(1).equals("subscribe")) {
            // /v2/subscribe/<sub key>/<channels>/0?tt=<token>
            return subscribe(path.get(2), List.of(path.get(3).split(",")), parseLong(params.get("tt"), 0));
        }
        if (path.size() >= 6 && first.equals("v2") && path.get(1).equals("history")) {
            // /v2/history/sub-key/<sub key>/channel/<channel>?start&end&count&reverse&include_token
            return history(path.get(5), parseLong(params.get("start"), -1), parseLong(params.get("end"), -1),
                    (int) parseLong(params.get("count"), 100), "true".equals(params.get("reverse")),
                    "true".equals(params.get("include_token")));
        }
        if (path.size() >= 5 && first.equals("v1") && path.get(1).equals("push")) {
            // /v1/push/sub-key/<sub key>/devices/<device token>[/remove]?add=|remove=<channels>
            return push(path.get(4), path.size() >= 6 && path.get(5).equals("remove"), params);
        }
        if (path.size() >= 7 && first.equals("v2") && path.get(1).equals("presence") && path.get(6).equals("leave")) {
            // /v2/presence/sub-key/<sub key>/channel/<channels>/leave
            return new JSONObject().put("status", 200).put("message", "OK").put("action", "leave")
                    .put("service", "Presence");
        }
        return null;
    }

    // Time token 0 is answered at once with the current token; any other waits up to 10 s for the
    // channels' messages after it. The region "r" is a string: the client reads it with getString.
    private synchronized JSONObject subscribe(String subKey, List<String> names, long since)
            throws JSONException, InterruptedException {
        List<Message> found = new ArrayList<>();
        List<String> foundChannels = new ArrayList<>();
        long deadline = System.currentTimeMillis() + LONG_POLL_MS;
        while (since != 0 && !stopped) {
            for (String name : names) {
                for (Message m : channels.getOrDefault(name, List.of())) {
                    if (m.token > since) {
                        found.add(m);
                        foundChannels.add(name);
                    }
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (!found.isEmpty() || left <= 0) {
                break;
            }
            wait(left);
        }
        JSONArray messages = new JSONArray();
        long token = found.isEmpty() ? nextToken() : 0;
        for (int i = 0; i < found.size(); i++) {
            Message m = found.get(i);
            token = Math.max(token, m.token);
            messages.put(new JSONObject().put("a", "1").put("f", 0).put("i", "standin")
                    .put("p", new JSONObject().put("t", String.valueOf(m.token)).put("r", "1"))
                    .put("k", subKey).put("c", foundChannels.get(i)).put("b", foundChannels.get(i))
                    .put("d", m.payload));
        }
        return new JSONObject().put("t", new JSONObject().put("t", String.valueOf(token)).put("r", "1"))
                .put("m", messages);
    }

    // reverse=true: the oldest messages after start (up to end); else the newest before start
    // (down to end). Either way the page is in time order, followed by its first and last token.
    private synchronized JSONArray history(String channel, long start, long end, int count, boolean reverse,
            boolean includeToken) throws JSONException {
        if (count <= 0) {
            count = 100;
        }
        List<Message> range = new ArrayList<>();
        for (Message m : channels.getOrDefault(channel, List.of())) {
            boolean inRange = reverse
                    ? (start < 0 || m.token > start) && (end < 0 || m.token <= end)
                    : (start < 0 || m.token < start) && (end < 0 || m.token >= end);
            if (inRange) {
                range.add(m);
            }
        }
        List<Message> page = reverse ? range.subList(0, Math.min(count, range.size()))
                : range.subList(Math.max(0, range.size() - count), range.size());
        JSONArray messages = new JSONArray();
        for (Message m : page) {
            messages.put(includeToken ? new JSONObject().put("message", m.payload).put("timetoken", m.token) : m.payload);
        }
        long firstToken = page.isEmpty() ? 0 : page.get(0).token;
        long lastToken = page.isEmpty() ? 0 : page.get(page.size() - 1).token;
        return new JSONArray().put(messages).put(firstToken).put(lastToken);
    }

    private synchronized JSONArray push(String device, boolean removeAll, Map<String, String> params)
            throws JSONException {
        Set<String> registered = pushChannels.computeIfAbsent(device, d -> new LinkedHashSet<>());
        if (removeAll) {
            registered.clear();
        } else if (params.containsKey("add") || params.containsKey("remove")) {
            for (String channel : params.getOrDefault("add", "").split(",")) {
                if (!channel.isEmpty()) {
                    registered.add(channel);
                }
            }
            for (String channel : params.getOrDefault("remove", "").split(",")) {
                registered.remove(channel);
            }
        } else {
            return new JSONArray(registered);
        }
        return new JSONArray().put(1).put("Modified Channels");
    }

    private static long parseLong(String value, long otherwise) {
        try {
            return value == null ? otherwise : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
