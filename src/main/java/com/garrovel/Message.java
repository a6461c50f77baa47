/*
 * ActiveAndroid model for one chat message in the Messages table, linked to its Conversation. The
 * static query returns a conversation's messages oldest first, sorted by the indexed time column.
 */
package com.garrovel;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Messages")
public class Message extends Model {

    @Column(name = "body") public String body;

    @Column(name = "fromMe") public boolean fromMe;

    @Column(index = true, name = "time") public long time;

    @Column(name = "status") public int status;

    @Column(name = "conversation") public Conversation conversation;

    public int getStatus() {
        return status;
    }

    /**
     * Takes the conversation's row id, not the object.
     */
    public static List<Message> getAllMessagesInConversation(long conversation) {
        return new Select()
                .from(Message.class)
                .where("Conversation = ?", conversation)
                .orderBy("time ASC")
                .execute();
    }
}
