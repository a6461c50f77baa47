/*
 * STAND-IN for the app's back end (part of standin.StandInServer, the stand-in for the app's back
 * end and for PubNub). Keeps users, follows, suggestions, sessions, their anonymous writers and
 * queue, and blocks in memory and computes every answer from them. Chat messages are published
 * through the PubNub stand-in on the other side's channel (= its username).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Backend {
    private static final String IMAGES = "http://api.backend.example/images/";
    private static final String[][] COLOURS = {
        {"Red", "#e53935"}, {"Orange", "#fb8c00"}, {"Green", "#43a047"},
        {"Blue", "#1e88e5"}, {"Purple", "#8e24aa"}, {"Teal", "#00897b"},
    };
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");

    private static final class Account {
        String name;
        String description;
        String location;
        boolean banner;
        final List<String> follows = new ArrayList<>();
    }

    private static final class User {
        final String username;
        String authKey;
        final Set<String> following = new LinkedHashSet<>();
        final Set<String> dismissed = new HashSet<>();
        final Set<String> invited = new HashSet<>();
        final List<Block> blocks = new ArrayList<>();
        Session session;

        User(String username) {
            this.username = username;
        }
    }

    private static final class Session {
        long id;
        String owner;
        String title;
        boolean global;
        boolean live = true;
        final Map<String, String> nickOf = new LinkedHashMap<>();   // writer username -> colour nick
        final Map<String, String> writerOf = new HashMap<>();       // colour nick -> writer username
        final List<String> queue = new ArrayList<>();               // writers not answered yet
    }

    private static final class Block {
        long id;
        String writer;
        String nick;
        String title;
        long time;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final PubnubService pubnub;
    private final Map<String, User> users = new LinkedHashMap<>();
    private long nextId = 1;

    Backend(String accountsJson, PubnubService pubnub) throws JSONException {
        this.pubnub = pubnub;
        JSONArray list = new JSONObject(accountsJson).getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Account a = new Account();
            a.name = o.getString("name");
            a.description = o.optString("description", "");
            a.location = o.optString("location", "");
            a.banner = o.optBoolean("banner", false);
            JSONArray follows = o.optJSONArray("follows");
            for (int j = 0; follows != null && j < follows.length(); j++) {
                a.follows.add(follows.getString(j));
            }
            accounts.put(o.getString("screen_name"), a);
        }
    }

    synchronized void reset() {
        users.clear();
    }

    // One call of the app, by its path name; null for an unknown name.
    synchronized Object handle(String name, Map<String, String> p) throws JSONException {
        switch (name) {
            case "twitter_login":
                return login(p.get("token"), p.get("secret"));
            case "color_list":
                JSONObject colours = new JSONObject();
                for (String[] colour : COLOURS) {
                    colours.put(colour[0], colour[1]);
                }
                return new JSONObject().put("color_list", colours);
            case "get_user_info":
                return userInfo(p.get("username"));
            case "search":
                return search(p.getOrDefault("query", ""));
            case "pending_conversations_count":
                Session own = liveSession(users.get(p.get("username")));
                return ok().put("pending_conversations_count", own == null ? 0 : own.queue.size());
            case "pending_order":
                return pendingOrder(liveSession(users.get(p.get("session_owner"))), p.get("anon_nick"));
            default:
                break;
        }
        User u = users.get(p.get("username"));
        if (u == null || u.authKey == null || !u.authKey.equals(p.get("user_auth_key"))) {
            return isAuthorizedCall(name) ? status("err_auth") : null;
        }
        Session session = liveSession(u);
        switch (name) {
            case "get_session":
                return session == null ? ok().put("live", false) : ok().put("live", true)
                        .put("id", String.valueOf(session.id)).put("title", session.title)
                        .put("profile_image", profileImage(u.username)).put("banner_image", bannerImage(u.username));
            case "follow_user":
            case "unfollow_user":
                return follow(u, p.get("whom"), name.equals("follow_user"));
            case "get_following":
                JSONArray following = new JSONArray();
                for (String whom : u.following) {
                    following.put(person(whom));
                }
                return following;
            case "suggestions":
                return suggestions(u);
            case "dismiss_suggestion":
            case "invite":
                return suggestionAnswer(u, p.get("nick"), name.equals("invite"));
            case "create_session":
                return createSession(u, p.getOrDefault("title", "").trim(), "on".equals(p.get("global")));
            case "finish_session":
                endSession(session);
                return ok();
            case "get_trends":
                return trends();
            case "get_timeline":
            case "get_global_timeline":
                return timeline(u, name.equals("get_global_timeline"));
            case "block":
                return block(u, session, p.get("nick"));
            case "block_list":
                JSONArray blocks = new JSONArray();
                for (Block b : u.blocks) {
                    blocks.put(new JSONObject().put("anon_nick", b.nick).put("session_title", b.title)
                            .put("block_id", String.valueOf(b.id)).put("block_time", b.time));
                }
                return new JSONObject().put("block_list", blocks);
            case "remove_block":
                boolean removed = u.blocks.removeIf(b -> String.valueOf(b.id).equals(p.get("block_id")));
                return removed ? ok() : status("err_unknown_block");
            case "s_msg":
                return writerMessage(u, p.get("to"), p.get("msg"), "chat_close".equals(p.get("type")));
            case "msg":
                return ownerMessage(u, session, p.get("to"), p.get("msg"), "chat_close".equals(p.get("type")));
            case "receipt":
                return receipt(u, p.get("to"), p.get("msg"), "s".equals(p.get("type")));
            default:
                return null;
        }
    }

    private static boolean isAuthorizedCall(String name) {
        return List.of("get_session", "follow_user", "unfollow_user", "get_following", "suggestions",
                "dismiss_suggestion", "invite", "create_session", "finish_session", "get_trends", "get_timeline",
                "get_global_timeline", "block", "block_list", "remove_block", "s_msg", "msg", "receipt")
                .contains(name);
    }

    private JSONObject login(String token, String secret) throws JSONException {
        if (token == null || !accounts.containsKey(token) || secret == null || secret.isEmpty()) {
            return status("err_unknown_account");
        }
        users.computeIfAbsent(token, User::new).authKey = token + ":" + secret;
        return ok().put("username", token);
    }

    private JSONObject userInfo(String username) throws JSONException {
        Account a = accounts.get(username);
        if (a == null) {
            return status("err_unknown_user");
        }
        User u = users.get(username);
        return ok().put("name", a.name).put("description", a.description).put("location", a.location)
                .put("followers_count", followersCount(username))
                .put("following_count", u == null ? 0 : u.following.size())
                .put("profile_image_url", profileImage(username));
    }

    private JSONArray search(String query) throws JSONException {
        String q = query.toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        for (String username : users.keySet()) {
            if (username.toLowerCase(Locale.ROOT).contains(q)
                    || accounts.get(username).name.toLowerCase(Locale.ROOT).contains(q)) {
                found.put(person(username));
            }
        }
        return found;
    }

    private JSONObject follow(User u, String whom, boolean follow) throws JSONException {
        if (!users.containsKey(whom) || whom.equals(u.username)) {
            return status("err_unknown_user");
        }
        if (follow) {
            u.following.add(whom);
        } else {
            u.following.remove(whom);
        }
        return ok();
    }

    private JSONObject suggestions(User u) throws JSONException {
        JSONArray followable = new JSONArray();
        for (String other : users.keySet()) {
            if (!other.equals(u.username) && !u.following.contains(other) && !u.dismissed.contains(other)) {
                followable.put(person(other));
            }
        }
        JSONArray invitable = new JSONArray();
        for (String other : accounts.get(u.username).follows) {
            if (accounts.containsKey(other) && !users.containsKey(other) && !u.dismissed.contains(other)
                    && !u.invited.contains(other)) {
                invitable.put(person(other));
            }
        }
        return new JSONObject().put("followable", followable).put("invitable", invitable);
    }

    private JSONObject suggestionAnswer(User u, String nick, boolean invite) throws JSONException {
        if (invite && !accounts.containsKey(nick)) {
            return status("err_twitter_api");
        }
        if (nick == null || nick.isEmpty()) {
            return status("err_no_nick");
        }
        (invite ? u.invited : u.dismissed).add(nick);
        return ok();
    }

    private JSONObject createSession(User u, String title, boolean global) throws JSONException {
        if (title.isEmpty()) {
            return status("err_no_title");
        }
        endSession(liveSession(u));
        Session s = new Session();
        s.id = nextId++;
        s.owner = u.username;
        s.title = title;
        s.global = global;
        u.session = s;
        return ok();
    }

    // Ends a live session and closes its conversations for its writers.
    private void endSession(Session s) throws JSONException {
        if (s == null) {
            return;
        }
        s.live = false;
        s.queue.clear();
        for (String writer : s.nickOf.keySet()) {
            pubnub.publish(writer, chatMessage("chat_close", s.owner, ""));
        }
    }

    private JSONArray trends() throws JSONException {
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, String> spelling = new HashMap<>();
        for (User u : users.values()) {
            Session s = liveSession(u);
            Matcher m = HASHTAG.matcher(s == null ? "" : s.title);
            while (m.find()) {
                String key = m.group(1).toLowerCase(Locale.ROOT);
                counts.merge(key, 1, Integer::sum);
                spelling.putIfAbsent(key, "#" + m.group(1));
            }
        }
        List<String> keys = new ArrayList<>(counts.keySet());
        keys.sort((a, b) -> counts.get(b) - counts.get(a));
        JSONArray trends = new JSONArray();
        for (String key : keys) {
            trends.put(spelling.get(key));
        }
        return trends;
    }

    // Live sessions of followed users, or all global ones; newest first.
    private JSONArray timeline(User u, boolean global) throws JSONException {
        List<Session> found = new ArrayList<>();
        for (User other : users.values()) {
            Session s = liveSession(other);
            if (s != null && (global ? s.global : u.following.contains(other.username))) {
                found.add(s);
            }
        }
        found.sort((a, b) -> Long.compare(b.id, a.id));
        JSONArray timeline = new JSONArray();
        for (Session s : found) {
            timeline.put(new JSONObject().put("username", s.owner).put("profile_image", profileImage(s.owner))
                    .put("banner_image", bannerImage(s.owner)).put("id", String.valueOf(s.id))
                    .put("title", s.title).put("conversation_count", s.nickOf.size()));
        }
        return timeline;
    }

    private JSONObject pendingOrder(Session s, String nick) throws JSONException {
        String writer = s == null ? null : s.writerOf.get(nick);
        int position = writer == null ? -1 : s.queue.indexOf(writer);
        return position < 0 ? status("err_not_queued") : ok().put("pending_order", position + 1);
    }

    // block: an owner blocks a writer of its session by colour nick, or a writer blocks the owner.
    private JSONObject block(User blocker, Session s, String nick) throws JSONException {
        String blocked = s == null ? null : s.writerOf.get(nick);
        Session of = s;
        if (blocked == null && users.containsKey(nick)) {
            blocked = nick;
            of = liveSession(users.get(nick));
        }
        if (blocked == null) {
            return status("err_unknown_nick");
        }
        Block b = new Block();
        b.id = nextId++;
        b.writer = blocked;
        b.nick = nick;
        b.title = of == null ? "" : of.title;
        b.time = System.currentTimeMillis() / 1000;
        blocker.blocks.add(b);
        if (s != null) {
            s.queue.remove(blocked);
        }
        return ok();
    }

    private static boolean hasBlocked(User blocker, String username) {
        for (Block b : blocker.blocks) {
            if (b.writer.equals(username)) {
                return true;
            }
        }
        return false;
    }

    // s_msg: an anonymous writer writes to a session owner (or closes the chat).
    private Object writerMessage(User writer, String to, String msg, boolean close) throws JSONException {
        User owner = users.get(to);
        if (owner == null) {
            return status("err_unknown_user");
        }
        if (hasBlocked(owner, writer.username)) {
            return status("err_blocked");
        }
        Session s = liveSession(owner);
        if (s == null) {
            return status("err_no_session");
        }
        String nick = s.nickOf.get(writer.username);
        if (close) {
            if (nick == null) {
                return status("err_no_conversation");
            }
            s.queue.remove(writer.username);
            return sent(pubnub.publish(owner.username, chatMessage("chat_close", nick, "")), nick);
        }
        if (msg == null) {
            return status("err_no_msg");
        }
        if (nick == null) {
            int n = s.nickOf.size() + 1;
            nick = COLOURS[(n - 1) % COLOURS.length][0] + " - " + n;
            s.nickOf.put(writer.username, nick);
            s.writerOf.put(nick, writer.username);
        }
        if (!s.queue.contains(writer.username)) {
            s.queue.add(writer.username);
        }
        return sent(pubnub.publish(owner.username, chatMessage("s_msg", nick, msg)), nick);
    }

    // msg: a session owner answers a writer by colour nick (or closes the chat).
    private Object ownerMessage(User owner, Session s, String nick, String msg, boolean close) throws JSONException {
        String writer = s == null ? null : s.writerOf.get(nick);
        if (writer == null) {
            return status("err_unknown_nick");
        }
        if (!close && msg == null) {
            return status("err_no_msg");
        }
        if (!close && hasBlocked(users.get(writer), owner.username)) {
            return status("err_blocked");
        }
        s.queue.remove(writer);
        JSONObject message = close ? chatMessage("chat_close", owner.username, "") : chatMessage("msg", owner.username, msg);
        return sent(pubnub.publish(writer, message), null);
    }

    // receipt: "s" from a writer to the owner named by to, "n" from the owner to the nick named by to.
    private JSONObject receipt(User sender, String to, String msg, boolean fromWriter) throws JSONException {
        Session s = liveSession(fromWriter ? users.get(to) : sender);
        String nick = s == null ? null : fromWriter ? s.nickOf.get(sender.username) : to;
        String receiver = s == null ? null : fromWriter ? s.owner : s.writerOf.get(to);
        if (nick == null || receiver == null) {
            return status("err_unknown_nick");
        }
        pubnub.publish(receiver, chatMessage("receipt", fromWriter ? nick : sender.username, msg == null ? "" : msg));
        return ok();
    }

    private static JSONObject chatMessage(String type, String from, String body) throws JSONException {
        return new JSONObject().put("type", type).put("from", from).put("body", body);
    }

    private static JSONArray sent(String token, String nick) {
        JSONArray answer = new JSONArray().put(1).put("Sent").put(token);
        return nick == null ? answer : answer.put(nick);
    }

    private static Session liveSession(User u) {
        return u != null && u.session != null && u.session.live ? u.session : null;
    }

    private JSONObject person(String username) throws JSONException {
        return new JSONObject().put("username", username).put("name", accounts.get(username).name)
                .put("profile_image_url", profileImage(username)).put("followers_count", followersCount(username));
    }

    private int followersCount(String username) {
        int count = 0;
        for (User u : users.values()) {
            if (u.following.contains(username)) {
                count++;
            }
        }
        return count;
    }

    private static String profileImage(String username) {
        return IMAGES + username + "_normal.png";
    }

    private String bannerImage(String username) {
        return accounts.get(username).banner ? IMAGES + username + "_banner.png" : "None";
    }

    private static JSONObject ok() throws JSONException {
        return status("OK");
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }
}
