/*
 * Represents a chat partner built from a stored row or a server profile, and answers per-partner
 * questions by querying ChatDBHelper with the uid. The last message and unread count are cached in
 * fields on first read, and clearUnreadCount drops that cache so the next unreadCount queries
 * again. canSendQuestionAgain scans every message with the user to decide whether a new question
 * may go out.
 */
package com.brinono.affair.utils.xmpp;

import android.content.ContentValues;

import com.brinono.swutils.SWJSONObject;

import java.util.ArrayList;

public class User {
    public long uid;
    public String nickname;
    public int gender;
    public String avatar;
    public int pm_privacy;
    public int is_vip;
    public int has_weixin;
    public int latest_timestamp;

    /**
     * -1 means not loaded yet; unreadCount fills it from the database on its first call.
     */
    int unread_count = -1;

    private Message last_message;
    public User(ContentValues cv){
        uid = cv.getAsLong("uid");
        nickname = cv.getAsString("nickname");
        gender = cv.getAsInteger("gender");
        avatar = cv.getAsString("avatar");
        pm_privacy = cv.getAsInteger("pm_privacy");
        is_vip = cv.getAsInteger("is_vip");
        has_weixin = cv.getAsInteger("has_weixin");
        latest_timestamp = cv.getAsInteger("latest_timestamp");
    }

    public User(){

    }

    /**
     * latest_timestamp is not read from the profile and stays 0 until the caller sets it, as
     * XMPPWorker does before inserting.
     */
    public User(SWJSONObject profile){
        uid = profile.optLong("uid");
        nickname = profile.getString("nickname");
        gender = profile.getInt("gender");
        avatar = profile.getString("avatar");
        pm_privacy = profile.getInt("pm_privacy");
        is_vip = profile.getInt("is_vip");
        has_weixin = profile.getInt("has_weixin");
    }

    /**
     * Cached after the first non-null result and never refreshed; a null result is queried again
     * on the next call.
     */
    public Message getLastMessage(){
        if (last_message == null){
            last_message = ChatDBHelper.sharedHelper().getLastMessage("" + uid);
        }
        return last_message;
    }

    public int unreadCount(){
        if (unread_count < 0){
            unread_count = ChatDBHelper.sharedHelper().getUnreadCount("" + uid);
        }
        return  unread_count;
    }

    public ArrayList<Message> allMessages(){
        return ChatDBHelper.sharedHelper().getMessagesWithUser(uid);
    }

    public void clearUnreadCount(){
        unread_count = -1;
        ChatDBHelper.sharedHelper().clearUnreadCount("" + uid);
    }

    /**
     * Finds the newest outbound Question and the newest inbound Answer by m_timestamp. With no
     * question it returns true. Otherwise it allows a new question once more than 300 seconds have
     * passed, or once the answer is newer than the question. Example: a question at 1000 and now
     * 1200 gives 200, not above 300, so false with no answer. An answer at 1100 makes it true, and
     * one at 1000 does not.
     */
    public boolean canSendQuestionAgain(){
        boolean result = true;
        Message lastQuestion = null;
        Message lastAnswer = null;
        ArrayList<Message> allMessages = allMessages();
        for (int i = 0; i < allMessages.size(); i++){
            Message msg = allMessages.get(i);
            if (msg.is_outbound > 0){
                // question message
                if (msg.messageType() == Message.MessageType.Question){
                    if (lastQuestion == null || msg.m_timestamp > lastQuestion.m_timestamp){
                        lastQuestion = msg;
                    }
                }
            }
            else{
                // answer
                if (msg.messageType() == Message.MessageType.Answer){
                    if (lastAnswer == null || msg.m_timestamp > lastAnswer.m_timestamp){
                        lastAnswer = msg;
                    }
                }
            }
        }

        if (lastQuestion != null){
            // has asked
            if (lastAnswer== null){
                // no answer
                int elapsed = (int)(System.currentTimeMillis() / 1000) - lastQuestion.m_timestamp;
                result = elapsed > 5 * 60;
            }
            else {
                result = (int)(System.currentTimeMillis() / 1000) - lastQuestion.m_timestamp > 5*60
                        || lastAnswer.m_timestamp > lastQuestion.m_timestamp;
            }
        }

        return result;
    }

    public void save(){
        ChatDBHelper.sharedHelper().insertUser(this);
    }
}
