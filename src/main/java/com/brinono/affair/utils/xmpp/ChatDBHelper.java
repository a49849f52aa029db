/*
 * Keeps chat users and their messages in SQLite, with one helper per account that sharedHelper
 * picks from the saved uid. Writes go through saveUser and saveMessage and then notifyDelegates,
 * which posts chatUserUpdated to the main thread through SWUtils. Reads go through rows, which
 * copies cursor rows into ContentValues for the User and Message constructors. The
 * users.latest_timestamp column decides which users count as conversations: insertChat sets it
 * from the message time, and saveUser never writes a value of zero or less over it.
 */
package com.brinono.affair.utils.xmpp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brinono.affair.Application;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.SWUtils;

import java.util.ArrayList;

/**
 * Local chat store: the users talked with and the messages exchanged with them, one database per
 * logged-in account. Delegates are told on the main thread of each change, with the user it concerns.
 */
public class ChatDBHelper extends SQLiteOpenHelper {

    public interface ChatDBHelperDelegate {
        void chatUserUpdated(User u);
    }

    /**
     * The helper for the current account, replaced by sharedHelper whenever the database name it
     * would use changes.
     */
    private static ChatDBHelper sharedHelper;

    /**
     * Delegates stay registered until removeDelegate is called, and each one is called for every
     * notification.
     */
    private ArrayList<ChatDBHelperDelegate> delegates = new ArrayList<>();

    private ChatDBHelper(String name){
        super(Application.getContext(), name, null, 1);
    }

    /**
     * Rebuilds the file name on every call, e.g. uid 42 gives chat_42.db, so a different logged-in
     * uid yields a new helper on its own file. It is synchronized so that concurrent callers
     * cannot each create a helper for the same switch.
     */
    public static synchronized ChatDBHelper sharedHelper(){
        SWJSONObject info = SWDataProvider.getUserInfo();
        String name = "chat_" + (info != null ? info.getString("uid") : "") + ".db";
        if (sharedHelper == null || !sharedHelper.getDatabaseName().equals(name)){
            sharedHelper = new ChatDBHelper(name);
        }
        return sharedHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // messages.uid refers to users.uid; is_outbound and is_read are stored as integer flags,
        // with 0 as their default.
        db.execSQL("CREATE TABLE users (uid INTEGER PRIMARY KEY, nickname TEXT, gender INTEGER NOT NULL DEFAULT 0, " +
                "avatar TEXT, pm_privacy INTEGER NOT NULL DEFAULT 0, is_vip INTEGER NOT NULL DEFAULT 0, " +
                "has_weixin INTEGER NOT NULL DEFAULT 0, latest_timestamp INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE messages (message_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER NOT NULL, " +
                "content TEXT, media TEXT, is_outbound INTEGER NOT NULL DEFAULT 0, is_read INTEGER NOT NULL DEFAULT 0, " +
                "status INTEGER NOT NULL DEFAULT 0, m_timestamp INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addDelegate(ChatDBHelperDelegate delegate){
        delegates.add(delegate);
    }

    public void removeDelegate(ChatDBHelperDelegate delegate){
        delegates.remove(delegate);
    }

    private void notifyDelegates(final User user){
        // A null user, e.g. when getUser finds no row, notifies no one.
        if (user == null)
            return;
        // The loop runs later on the main thread, after this method has returned, even when it is
        // called from the main thread.
        SWUtils.RunOnMainThread(new SWUtils.SWBlock() {
            @Override
            public void run() {
                for (ChatDBHelperDelegate delegate : delegates){
                    delegate.chatUserUpdated(user);
                }
            }
        });
    }

    /**
     * The rows a query answers, each as the ContentValues that User and Message read.
     */
    private ArrayList<ContentValues> rows(String sql, String[] args){
        ArrayList<ContentValues> rows = new ArrayList<>();
        // The query binds its args through ?, and the cursor is closed only after every row has
        // been copied.
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()){
            ContentValues cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, cv);
            rows.add(cv);
        }
        cursor.close();
        return rows;
    }

    public User getUser(String uid){
        if (uid == null)
            return null;
        ArrayList<ContentValues> rows = rows("SELECT * FROM users WHERE uid = ?", new String[]{uid});
        // When the uid matches no row, the result is null, not an empty user.
        return rows.isEmpty() ? null : new User(rows.get(0));
    }

    private void saveUser(User user){
        ContentValues cv = new ContentValues();
        cv.put("uid", user.uid);
        cv.put("nickname", user.nickname);
        cv.put("gender", user.gender);
        cv.put("avatar", user.avatar);
        cv.put("pm_privacy", user.pm_privacy);
        cv.put("is_vip", user.is_vip);
        cv.put("has_weixin", user.has_weixin);
        // a profile fresh from the server has no timestamp: keep the conversation's own
        if (user.latest_timestamp > 0)
            cv.put("latest_timestamp", user.latest_timestamp);

        SQLiteDatabase db = getWritableDatabase();
        // Tries an update first and inserts only when no row with that uid changed, so a new user
        // without a timestamp gets the column default 0.
        if (db.update("users", cv, "uid = ?", new String[]{"" + user.uid}) == 0){
            db.insert("users", null, cv);
        }
    }

    private void saveMessage(Message msg){
        ContentValues cv = new ContentValues();
        cv.put("uid", msg.uid);
        cv.put("content", msg.content);
        cv.put("media", msg.media);
        cv.put("is_outbound", msg.is_outbound);
        cv.put("is_read", msg.is_read);
        cv.put("status", msg.status);
        cv.put("m_timestamp", msg.m_timestamp);

        SQLiteDatabase db = getWritableDatabase();
        // A negative message_id marks an unsaved message. The insert stores the new row id back
        // into msg, so saving the same object again updates it instead of adding a copy. A failed
        // insert returns -1 and leaves the id negative.
        if (msg.message_id < 0){
            msg.message_id = db.insert("messages", null, cv);
        }
        else {
            db.update("messages", cv, "message_id = ?", new String[]{"" + msg.message_id});
        }
    }

    public void insertUser(User user){
        saveUser(user);
        notifyDelegates(user);
    }

    public void insertMessage(Message msg){
        saveMessage(msg);
        // Re-reads the user from the table, so delegates get the stored row; a message for a user
        // without a row notifies no one.
        notifyDelegates(getUser("" + msg.uid));
    }

    /**
     * Stores a message exchanged with user, and user with the message's time as the conversation's latest.
     */
    public void insertChat(User user, Message msg){
        // Set before saveUser so that the conversation's latest time is stored with the user row.
        user.latest_timestamp = msg.m_timestamp;
        saveUser(user);
        saveMessage(msg);
        notifyDelegates(user);
    }

    public ArrayList<Message> getMessagesWithUser(long uid){
        ArrayList<Message> messages = new ArrayList<>();
        // Oldest first; message_id breaks ties between equal timestamps, which keeps insertion
        // order.
        for (ContentValues cv : rows("SELECT * FROM messages WHERE uid = ? ORDER BY m_timestamp, message_id", new String[]{"" + uid})){
            messages.add(new Message(cv));
        }
        return messages;
    }

    public Message getLastMessage(String uid){
        // The same order as getMessagesWithUser, reversed and cut to one row, so it is the last
        // message that list would show.
        ArrayList<ContentValues> rows = rows("SELECT * FROM messages WHERE uid = ? ORDER BY m_timestamp DESC, message_id DESC LIMIT 1",
                new String[]{uid});
        return rows.isEmpty() ? null : new Message(rows.get(0));
    }

    public int getUnreadCount(String uid){
        // Only inbound messages count, so the user's own sent messages never add to the unread
        // number.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM messages WHERE uid = ? AND is_outbound = 0 AND is_read = 0", new String[]{uid});
    }

    public void clearUnreadCount(String uid){
        ContentValues cv = new ContentValues();
        cv.put("is_read", 1);
        // Marks every unread row for the uid, both directions, and then notifies delegates so that
        // unread counts can be read again.
        getWritableDatabase().update("messages", cv, "uid = ? AND is_read = 0", new String[]{uid});
        notifyDelegates(getUser(uid));
    }

    /**
     * Users with at least one message, newest conversation first.
     */
    public ArrayList<User> getAllConversations(){
        ArrayList<User> users = new ArrayList<>();
        // A user stored only through insertUser with no timestamp stays at 0 and is left out of
        // the list.
        for (ContentValues cv : rows("SELECT * FROM users WHERE latest_timestamp > 0 ORDER BY latest_timestamp DESC", null)){
            users.add(new User(cv));
        }
        return users;
    }
}
