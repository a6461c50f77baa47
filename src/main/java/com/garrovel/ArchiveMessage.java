/*
 * ActiveAndroid model for one archived message row, linked to its archived conversation through
 * the conversation column.
 */
package com.garrovel;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "ArchiveMessages")
public class ArchiveMessage extends Model {
    @Column(name = "conversation")
    public ArchiveConversation conversation;

    @Column(name = "body")
    public String body;

    @Column(name = "fromMe")
    public boolean fromMe;

    @Column(name = "time", index = true)
    public long time;

    // Return all messages of a conversation
    public static List<ArchiveMessage> getAllMessagesInArchiveConversation(long conversationId) {
        // SQLite matches column names case-insensitively, so "Conversation" finds the conversation
        // column; rows come back oldest first.
        return new Select()
                .from(ArchiveMessage.class)
                .where("Conversation = ?", conversationId)
                .orderBy("time ASC")
                .execute();
    }
}
