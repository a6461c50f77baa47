/*
 * ActiveAndroid model for a live conversation with one nick, holding its latest message's body,
 * time and sender, an unread count, and in-session, closed and abandoned flags. Static queries
 * select rows by these flags, and the list queries order newest first by lastMessageTime. Both
 * time formatters divide lastMessageTime by 10000 before using it as milliseconds.
 */
package com.garrovel;

import android.text.format.DateUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@Table(name = "Conversations")
public class Conversation extends Model {

    @Column(name = "fromNick", index = true)
    public String fromNick;

    @Column(name = "unreadCount")
    public int unreadCount;

    @Column(name = "lastMessageBody")
    public String lastMessageBody;

    @Column(name = "lastMessageTime", index = true)
    public long lastMessageTime;

    @Column(name = "lastMessageFromMe")
    public boolean lastMessageFromMe;

    @Column(name = "inSession", index = true)
    public boolean inSession;

    @Column(name = "colorName")
    public String colorName;

    @Column(name = "sessionName")
    public String sessionName;

    @Column(name = "sessionProfileImage")
    public String sessionProfileImage;

    @Column(name = "isClosed", index = true)
    public boolean isClosed = false;

    @Column(name = "isAbandoned")
    public boolean isAbandoned = false;

    public String getLastMessageTimeString() {
        // Scaling by 10000 gives the milliseconds Date expects, e.g. a stored
        // 17,000,000,000,000,000 becomes 1,700,000,000,000.
        long unixTime = lastMessageTime / 10000;
        Date date = new Date(unixTime);
        // 24-hour hours and minutes in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(date);
    }

    public String getLastMessageRelativeTimeString() {
        Date date = new Date();
        // Same scaling as getLastMessageTimeString, rounded to minutes with abbreviated units.
        return (String)DateUtils.getRelativeTimeSpanString(lastMessageTime / 10000, date.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL);
    }

    public List<Message> messages() {
        // Message rows whose Conversation column holds this row's id.
        return getMany(Message.class, "Conversation");
    }

    // Return all open conversations in session
    public static List<Conversation> getOpenConversationsInSession() {
        // Open means in session and not closed; newest activity first.
        return new Select()
                .from(Conversation.class)
                .where("inSession = ?", true)
                .and("isClosed = ?", false)
                .orderBy("lastMessageTime DESC")
                .execute();
    }

    // Return all conversations in session
    public static List<Conversation> getAllConversationsInSession() {
        return new Select()
                .from(Conversation.class)
                .where("inSession = ?", true)
                .orderBy("lastMessageTime DESC")
                .execute();
    }

    // Return all conversations anon
    public static List<Conversation> getAllConversationsAnon() {
        return new Select()
                .from(Conversation.class)
                .where("inSession = ?", false)
                .orderBy("lastMessageTime DESC")
                .execute();
    }

    /**
     * Matches only open in-session rows; executeSingle returns one matching row or null when none
     * match.
     */
    public static Conversation findConversationByNick(String nick) {
        return new Select()
                .from(Conversation.class)
                .where("inSession = ?", true)
                .and("isClosed = ?", false)
                .and("fromNick = ?", nick)
                .executeSingle();
    }

    /**
     * Anonymous lookup ignores isClosed, so a closed anonymous conversation can still be returned.
     */
    public static Conversation findAnonConversationByNick(String nick) {
        return new Select()
                .from(Conversation.class)
                .where("inSession = ?", false)
                .and("fromNick = ?", nick)
                .executeSingle();
    }

    // Get total unread messages count
    public static int getTotalUnreadCount() {
        // Counts unread messages in every conversation that is not closed, in-session or
        // anonymous; rows with 2 and 3 unread give a total of 5.
        List<Conversation> openConversations = new Select()
                .from(Conversation.class)
                .where("unreadCount > ?", 0)
                .and("isClosed = ?", false)
                .execute();

        int count = 0;

        for (Conversation openConversation : openConversations) {
            count += openConversation.unreadCount;
        }

        return count;
    }
}
