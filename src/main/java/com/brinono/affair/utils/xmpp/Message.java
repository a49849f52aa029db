/*
 * Holds one chat message as stored locally and derives the rest from its media field, a JSON
 * string whose "type" and "key" entries decide the message kind, the local file name and the
 * remote URLs. Media files live in one ChatMedia folder on external storage. setMediaInfo and
 * downloadMedia fetch a missing file on a background thread, and isDownloaded and localPath look
 * in the same folder. The content accessors turn the media JSON into display text, and setAnswered
 * edits that JSON and writes the message back through ChatDBHelper.
 */
package com.brinono.affair.utils.xmpp;

import android.content.ContentValues;
import android.os.Environment;

import com.brinono.affair.Application;
import com.brinono.affair.R;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.SWUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Message {
    public long message_id;
    public long uid;
    public String content;
    public String media;
    public int is_outbound;
    public int is_read;
    public int status;
    public int m_timestamp;

    /**
     * Computed once when the class loads; every local media path below is this folder plus "/"
     * plus the media key.
     */
    private static String fileFolder = Environment.getExternalStorageDirectory().getPath() + "/ChatMedia";

    public enum MessageType{
        Text,
        Photo,
        Voice,
        Question,
        Answer
    }

    public Message(){
        // Only message_id gets a value here, -1; every other field keeps its Java default until
        // the caller fills it.
        message_id = -1;
    }

    /**
     * Throws IOException unless the canonical file sits strictly inside the canonical folder. The
     * separator is appended so that a sibling such as ChatMediaX fails the prefix test. A key such
     * as "." resolves to the folder itself and is rejected too. Both download blocks call this
     * before opening a connection.
     */
    private static File mediaFile(String key) throws IOException {
        File folder = new File(fileFolder).getCanonicalFile();
        File file = new File(folder, key).getCanonicalFile();
        if (!file.getPath().startsWith(folder.getPath() + File.separator))
            throw new IOException("Invalid media key: " + key);
        return file;
    }

    /**
     * Every key must be present with a convertible value: getAsLong and getAsInteger return null
     * otherwise, and unboxing that null into the primitive fields throws NullPointerException.
     */
    public Message(ContentValues cv){
        message_id = cv.getAsLong("message_id");
        uid = cv.getAsLong("uid");
        content = cv.getAsString("content");
        media = cv.getAsString("media");
        is_outbound = cv.getAsInteger("is_outbound");
        is_read = cv.getAsInteger("is_read");
        status = cv.getAsInteger("status");
        m_timestamp = cv.getAsInteger("m_timestamp");
    }

    /**
     * Replaces the media JSON, or clears it on null. A download starts only when the new JSON has
     * a key whose file is not yet in the folder, so repeated calls with the same info do nothing
     * more once the file exists.
     */
    public void setMediaInfo(JSONObject info){
        media = info != null ? info.toString() : null;
        final String mediaKey = mediaKey();
        if (mediaKey != null){
            File file = new File(fileFolder + "/" +  mediaKey);
            if (!file.exists()){
                // save media
                SWUtils.RunOnBackgroundThread(new SWUtils.SWBlock() {
                    @Override
                    public void run() {
                        try {
                            File target = mediaFile(mediaKey);
                            URL url = new URL(originURL());
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestMethod("GET");
                            connection.setDoInput(true);
                            connection.connect();

                            File folder = new File(fileFolder);
                            if (!folder.exists())
                                folder.mkdir();
                            // a failed request leaves no empty file that would count as downloaded
                            InputStream inputStream = connection.getInputStream();

                            // written under another name until complete, so a broken download
                            // is not taken for the media and is fetched again
                            File part = new File(target.getPath() + ".part");
                            FileOutputStream fileOutput = new FileOutputStream(part);

                            byte[] buffer = new byte[1024];
                            int len;
                            while ( (len = inputStream.read(buffer)) > 0 ) {
                                fileOutput.write(buffer,0, len);
                            }

                            fileOutput.close();
                            // Reached only after a full copy and close; if the rename fails, the
                            // key still reads as not downloaded and a later call fetches it again.
                            part.renameTo(target);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Static form of the same download for a bare key when no Message object exists; the URL is
     * the media base string plus the key, the same address originURL gives.
     */
    public static void downloadMedia(final String key){
        if (key != null){
            File file = new File(fileFolder + "/" +  key);
            if (!file.exists()){
                // save media
                SWUtils.RunOnBackgroundThread(new SWUtils.SWBlock() {
                    @Override
                    public void run() {
                        try {
                            File target = mediaFile(key);
                            URL url = new URL(String.format(Application.getContext().getString(R.string.media_url) + "%s", key));
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestMethod("GET");
                            connection.setDoInput(true);
                            connection.connect();

                            File folder = new File(fileFolder);
                            if (!folder.exists())
                                folder.mkdir();
                            // a failed request leaves no empty file that would count as downloaded
                            InputStream inputStream = connection.getInputStream();

                            // written under another name until complete, so a broken download
                            // is not taken for the media and is fetched again
                            File part = new File(target.getPath() + ".part");
                            FileOutputStream fileOutput = new FileOutputStream(part);

                            byte[] buffer = new byte[1024];
                            int len;
                            while ( (len = inputStream.read(buffer)) > 0 ) {
                                fileOutput.write(buffer,0, len);
                            }

                            fileOutput.close();
                            part.renameTo(target);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * True only when media has a key and the finished file exists; a .part file does not count.
     */
    public boolean isDownloaded(){
        String mediaKey = mediaKey();
        boolean result = false;
        if (mediaKey != null){
            File file = new File(fileFolder + "/" +  mediaKey);
            result =  file.exists();
        }

        return result;
    }

    /**
     * With no media key the concatenation yields a path ending in the text null, so the result
     * means something only when mediaKey() is non-null.
     */
    public String localPath(){
        return fileFolder + "/" + mediaKey();
    }

    /**
     * Parses media on each call; edits to the result change nothing until it is passed back to
     * setMediaInfo, as setAnswered does.
     */
    public SWJSONObject getMediaInfo(){
        return media != null ? SWJSONObject.fromString(media) : null;
    }

    /**
     * Falls back to Text when there is no media, no type string, or a type outside the four
     * listed; {"type":"video"} therefore counts as Text.
     */
    public MessageType messageType(){
        SWJSONObject info = getMediaInfo();
        MessageType mt = MessageType.Text;
        String typeStr = info != null ? info.getString("type") : null;

        if (typeStr != null)
            switch (typeStr){
                case "photo":
                    mt = MessageType.Photo;
                    break;
                case "question":
                    mt = MessageType.Question;
                    break;
                case "answer":
                    mt = MessageType.Answer;
                    break;
                case "voice":
                    mt = MessageType.Voice;
                    break;
            }

        return mt;

    }

    public String mediaKey(){
        SWJSONObject info = getMediaInfo();
        return info != null ? info.getString("key") : null;
    }

    public String thumbnailURL(){
        String key = mediaKey();
        // Same address as originURL with a fixed resizing suffix that asks for width and height
        // 450.
        return key != null ? String.format(Application.getContext().getString(R.string.media_url) + "%s?imageView2/0/w/450/h/450", key) : null;
}

    public String originURL(){
        String key = mediaKey();
        return key != null ? String.format(Application.getContext().getString(R.string.media_url) + "%s", key) : null;
    }

    /**
     * Preview text: photo and voice get fixed placeholder labels, questions show the nested
     * question content and answers the answer entry, and Text keeps the content field.
     */
    public String fullContent(){
        SWJSONObject info = getMediaInfo();
        String content_ret = content;
        if (info != null){
            MessageType mt = messageType();
            switch (mt){
                case Photo:
                    content_ret = "[图片]";
                    break;
                case Question:
                    content_ret = info.getJSONObject("question").getString("content");
                    break;
                case Answer:
                    content_ret = info.getString("answer");
                    break;
                case Voice:
                    content_ret = "[语音]";
                    break;
            }
        }
        return content_ret;
    }

    /**
     * Differs from fullContent only for photo and voice, which keep the plain content field.
     */
    public String realContent(){
        SWJSONObject info = getMediaInfo();
        String content_ret = content;
        if (info != null){
            MessageType mt = messageType();
            switch (mt){
                case Question:
                    content_ret = info.getJSONObject("question").getString("content");
                    break;
                case Answer:
                    content_ret = info.getString("answer");
                    break;
            }
        }
        return content_ret;
    }

    /**
     * Sets answered to 1 or 0 in the media JSON and saves. Going through setMediaInfo also
     * downloads a missing media file; with no media, the field stays null and only the save
     * happens.
     */
    public void setAnswered(boolean answered){
        SWJSONObject info = getMediaInfo();
        if (info != null){
            info.put("answered", answered ? 1 : 0);
        }

        setMediaInfo(info);
        ChatDBHelper.sharedHelper().insertMessage(this);
    }

    public boolean isAnswered(){
        SWJSONObject info = getMediaInfo();
        return info != null && info.getInt("answered") > 0;
    }

    public void save(){
        ChatDBHelper.sharedHelper().insertMessage(this);
    }
}
