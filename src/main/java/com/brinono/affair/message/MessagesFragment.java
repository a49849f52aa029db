/*
 * Lists all chat conversations from ChatDBHelper through a ConversationAdapter. While its view
 * exists the fragment is registered as a ChatDBHelper delegate, and each chatUserUpdated callback
 * reloads the whole list. Tapping a conversation opens ChatActivity for that user, clears the
 * user's unread count and sends a local "PromptsUpdated" broadcast.
 */
package com.brinono.affair.message;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brinono.affair.R;
import com.brinono.affair.utils.xmpp.ChatDBHelper;
import com.brinono.affair.utils.xmpp.User;
import com.brinono.swutils.SWUtils;

import java.util.ArrayList;

public class MessagesFragment extends Fragment implements ChatDBHelper.ChatDBHelperDelegate, AdapterView.OnItemClickListener {

    /**
     * The same list instance backs the adapter, so clear and addAll here change what the adapter
     * shows.
     */
    public ArrayList<User> conversationList = new ArrayList<>();

    ConversationAdapter conversationAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_messages, container, false);

        conversationAdapter = new ConversationAdapter(getActivity(), conversationList);

        final ListView listView = (ListView) v.findViewById(R.id.list_view);
        listView.setAdapter(conversationAdapter);

        listView.setOnItemClickListener(this);

        ChatDBHelper.sharedHelper().addDelegate(this);
        // The first load goes through the same callback with a null user, since the reload ignores
        // its argument.
        chatUserUpdated(null);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here stops ChatDBHelper from calling back into a fragment whose view is
        // gone.
        ChatDBHelper.sharedHelper().removeDelegate(this);
        super.onDestroyView();
    }

    @Override
    public void chatUserUpdated(User u) {
        conversationList.clear();

        ArrayList<User> users = ChatDBHelper.sharedHelper().getAllConversations();
        this.conversationList.addAll(users);

        // The refresh is posted through SWUtils.RunOnMainThread, so it runs on the main thread
        // whichever thread calls chatUserUpdated.
        SWUtils.RunOnMainThread(new SWUtils.SWBlock() {
            @Override
            public void run() {
                conversationAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        User u = conversationAdapter.getItem(position);

        Intent intent = new Intent(getActivity(), ChatActivity.class);
        // ChatActivity receives the uid as a string extra.
        intent.putExtra("uid", "" + u.uid);
        startActivity(intent);

        u.clearUnreadCount();
        conversationAdapter.notifyDataSetChanged();

        // Other parts of the app listening for "PromptsUpdated" learn that unread counts changed.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("PromptsUpdated"));
    }
}
