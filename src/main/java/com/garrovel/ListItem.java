package com.garrovel;

/**
 * One row of the home and global lists: a separator with a title, a stored conversation or a
 * live session.
 */
public class ListItem {

    public enum ItemType {
        SEPARATOR,
        CONVERSATION,
        SESSION
    }

    private ItemType itemType;
    private String title;
    private Conversation conversation;
    private LiveSession liveSession;

    public ItemType getItemType() {
        return itemType;
    }

    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public LiveSession getLiveSession() {
        return liveSession;
    }

    public void setLiveSession(LiveSession liveSession) {
        this.liveSession = liveSession;
    }
}
