/*
 * Returns a new, empty list of Message objects on each call.
 */
package com.garrovel;

import java.util.ArrayList;

public class TestMessagesFactory {

    public static ArrayList<Message> getMessages () {

        ArrayList<Message> messages = new ArrayList<Message>();

        return messages;
    }

}
