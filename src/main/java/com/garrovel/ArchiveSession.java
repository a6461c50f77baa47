/*
 * ActiveAndroid model for one archived session: its owner, title, profile image, archive time in
 * epoch milliseconds and the local username when archived.
 */
package com.garrovel;

import android.text.format.DateUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "ArchiveSession")
public class ArchiveSession extends Model {
    @Column(name = "owner")
    public String owner;

    @Column(name = "sessionTitle")
    public String sessionTitle;

    @Column(name = "profileImage")
    public String profileImage;

    @Column(name = "archiveTime", index = true)
    public long archiveTime;

    // store the username of the logged in user
    @Column(name = "localUser", index = true)
    public String localUser;

    /**
     * Formats archiveTime relative to now, rounded to minutes with abbreviated units; archiveTime
     * is used directly as milliseconds, unlike Conversation's scaled lastMessageTime.
     */
    public String getArchiveTimeRelativeTimeString() {
        Date date = new Date();
        return (String)DateUtils.getRelativeTimeSpanString(archiveTime, date.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL);
    }
}
