/*
 * Copies live conversations into archive tables. It saves one ArchiveSession row stamped with the
 * current time and the username from default shared preferences. For each given conversation it
 * saves an ArchiveConversation linked to that session, then an ArchiveMessage for each of that
 * conversation's messages, linked to the archived conversation. Each parent is saved before its
 * children so they can reference its id. The live Conversation and Message rows are only read.
 */
package com.garrovel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.GregorianCalendar;
import java.util.List;

public class ArchiveHandler {
    private static String TAG = "ArchiveHandler";

    public static void archiveSession(Context context, String owner, String title, String profileImage, List<Conversation> conversations) {
        // Create session
        ArchiveSession archiveSession = new ArchiveSession();
        archiveSession.owner = owner;
        archiveSession.sessionTitle = title;
        archiveSession.profileImage = profileImage;
        archiveSession.archiveTime = GregorianCalendar.getInstance().getTimeInMillis();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when no username has been stored under the Pubnub username key.
        archiveSession.localUser = sharedPreferences.getString(PubnubHandler.USERNAME_KEY, null);
        // Saving here gives the session a row id before any archived conversation references it.
        archiveSession.save();

        for(Conversation conversation : conversations) {
            ArchiveConversation archiveConversation = new ArchiveConversation();
            archiveConversation.fromNick = conversation.fromNick;
            archiveConversation.unreadCount = conversation.unreadCount;
            archiveConversation.lastMessageBody = conversation.lastMessageBody;
            archiveConversation.lastMessageTime = conversation.lastMessageTime;
            archiveConversation.lastMessageFromMe = conversation.lastMessageFromMe;
            archiveConversation.session = archiveSession;
            // Saved before its messages so each ArchiveMessage can reference this row's id.
            archiveConversation.save();

            // Messages are looked up by the live conversation's id, not the new archived one.
            List<Message> messages = Message.getAllMessagesInConversation(conversation.getId());

            for(Message message : messages) {
                ArchiveMessage archiveMessage = new ArchiveMessage();
                archiveMessage.fromMe = message.fromMe;
                archiveMessage.body = message.body;
                archiveMessage.time = message.time;
                archiveMessage.conversation = archiveConversation;
                archiveMessage.save();
                Log.d(TAG, "Archiving message id=" + archiveMessage.getId());
            }
        }
    }
}
