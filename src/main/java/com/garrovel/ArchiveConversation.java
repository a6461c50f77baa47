/*
 * ActiveAndroid model for one archived conversation, stored in the ArchiveConversations table and
 * linked to its ArchiveSession through the session column. It also keeps a summary of the last
 * message and an unread counter.
 */
package com.garrovel;

import android.text.format.DateUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

@Table(name = "ArchiveConversations")
public class ArchiveConversation extends Model {

    @Column(name = "session")
    public ArchiveSession session;

    @Column(name = "lastMessageBody")
    public String lastMessageBody;

    @Column(index = true, name = "fromNick")
    public String fromNick;

    @Column(index = true, name = "lastMessageTime")
    public long lastMessageTime;

    @Column(name = "lastMessageFromMe")
    public boolean lastMessageFromMe;

    @Column(name = "unreadCount")
    public int unreadCount;

    public ArchiveConversation(){
        super();
    }

    public String getLastMessageRelativeTimeString(){
        Date date = new Date();
        // Divides the stored time by 10000 and formats it relative to the current time with
        // abbreviated units.
        return  (String) DateUtils.getRelativeTimeSpanString(lastMessageTime/10000, date.getTime(), 60, DateUtils.FORMAT_ABBREV_ALL);
    }

    public static List<ArchiveConversation> getAllConversationsInSession(ArchiveSession archiveSession){
        // Orders by lastMessageTime descending, so the conversation with the newest message comes
        // first.
        return new Select().from(ArchiveConversation.class).where("session = ?", archiveSession.getId()).orderBy("lastMessageTime DESC").execute();
    }
}
