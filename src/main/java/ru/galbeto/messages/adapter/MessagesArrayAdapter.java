/*
 * Feeds a ListView with a chat conversation in which messages are grouped under date dividers.
 * Three lists work together: messages and dates hold the data, and listViewRows holds the display
 * order, each row giving a type (own message, correspondent's message or date) and an index into
 * messages or dates. add appends a divider whenever the date changes and then the message, and
 * insert puts a message at the top with a divider when needed. getView resolves each row through
 * its index to pick and fill the right layout, and the adapter also tracks the largest and
 * smallest message ids and the send and read state shown on own messages.
 */
package ru.galbeto.messages.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.galbeto.messages.R;
import ru.galbeto.messages.model.ConversationDate;
import ru.galbeto.messages.model.ConversationMessage;
import ru.galbeto.messages.model.HttpSendMessageResponse;
import ru.galbeto.messages.model.ListViewRow;
import ru.galbeto.messages.util.CacheStorage;
import ru.galbeto.messages.util.MyLog;

public class MessagesArrayAdapter extends ArrayAdapter<ConversationMessage> {

    /**
     * Row types double as view types; they must run from 0 to TYPE_MAX_COUNT - 1 so that ListView
     * recycles each layout only into rows of the same type.
     */
    private static final int TYPE_OWN = 0;
    private static final int TYPE_CORR = 1;
    private static final int TYPE_DATE = 2;
    private static final int TYPE_MAX_COUNT = TYPE_DATE + 1;

    /**
     * messages and dates only grow between clearAll calls, because rows in listViewRows point into
     * them by index; removing an element would shift every later index.
     */
    private List<ConversationMessage> messages = new ArrayList<ConversationMessage>();
    private List<ConversationDate> dates = new ArrayList<ConversationDate>();
    private List<ListViewRow> listViewRows = new ArrayList<ListViewRow>();

    /**
     * Oid of the correspondent in the conversation shown; updateListViewReadStatus ignores read
     * status for any other oid.
     */
    private Integer corr_oid = 0;

    private CacheStorage cache;

    private RelativeLayout wrapper;
    private TextView comment;
    private TextView commentTime;
    /**
     * Largest message id seen so far and smallest positive one, 0 meaning none yet; both are kept
     * by setBiggestAndSmallestMsgId.
     */
    private Long biggestMsgId = 0L;
    private Long smallestMsgId = 0L;

    private Context context;

    private Map<String, Integer> emojiHashMap;

    private String lastAddedDate = "";

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int position) {

        return getListViewRow(position).getType();

    }

    public void setCorrOid(Integer corr_oid) {
       this.corr_oid = corr_oid;
    }

    public MessagesArrayAdapter(Context context, int resource) {
        super(context, resource);

        this.context = context;

        cache = new CacheStorage(context);

        // Maps text codes in a message body to the drawables that getView draws in their place.
        emojiHashMap = new HashMap<String, Integer>();
        emojiHashMap.put(":smile:", R.drawable.emoji_smile);
        emojiHashMap.put(":grin:", R.drawable.emoji_grin);
        emojiHashMap.put(":tongue:", R.drawable.emoji_tongue);
        emojiHashMap.put(":wink:", R.drawable.emoji_wink);
        emojiHashMap.put(":noexpression:", R.drawable.emoji_noexpression);
        emojiHashMap.put(":confused:", R.drawable.emoji_confused);
        emojiHashMap.put(":sad:", R.drawable.emoji_sad);
        emojiHashMap.put(":cry:", R.drawable.emoji_cry);
        emojiHashMap.put(":blink:", R.drawable.emoji_blink);
        emojiHashMap.put(":ohmy:", R.drawable.emoji_ohmy);
        emojiHashMap.put(":tongue:", R.drawable.emoji_tongue);
    }

    public void add(ConversationMessage conversationMessage, Boolean check_unique_id) {

        // Own messages (fromMe 1) are skipped when an own message with the same uniqueId is
        // already listed, whatever check_unique_id says. Incoming messages (fromMe 0) are skipped
        // only when check_unique_id is true and a message with the same msgId is already listed;
        // that scan runs from the newest end.
        Boolean skip = false;
        String unique_id = conversationMessage.getUniqueId();

        if (conversationMessage.getFromMe() == 1) {
            Log.d("unseen", "message is from me: so check if need skipping");
            Log.d("unseen", "unique_id: " + conversationMessage.getUniqueId());

            for (int i=0; i < messages.size(); i++) {
                ConversationMessage tmpMessage = messages.get(i);
                if (tmpMessage.getFromMe() == 1 && tmpMessage.getUniqueId().equals(unique_id)) {
                    MyLog.d("message with uniqueId: " + unique_id + " already in the listView");
                    skip = true;
                    break;
                }
            }
        }

        Long msg_id = conversationMessage.getMsgId();

        if (check_unique_id && conversationMessage.getFromMe() == 0) {
            for (int i = messages.size() -1; i >= 0; i--) {
                ConversationMessage tmpMessage = messages.get(i);
                if (tmpMessage.getMsgId().equals(msg_id)) {
                    skip = true;
                    break;
                }
            }
        }

        if (!skip) {
            // Goes through add(ConversationMessage), so a date divider is added when needed.
            this.add(conversationMessage);
        }

    }

    @Override
    public void add(ConversationMessage conversationMessage) {

        if (conversationMessage == null) return;

        // add date first
        if (!conversationMessage.getDate().equals(lastAddedDate)) { // compare dates
            lastAddedDate = conversationMessage.getDate();

            ConversationDate conversationDate = new ConversationDate(lastAddedDate);

            // The size before adding is the index the new divider will have.
            Integer dateIndex = dates.size();
            dates.add(conversationDate);

            ListViewRow listViewRow = new ListViewRow(dateIndex, TYPE_DATE);
            listViewRows.add(listViewRow);
        }

        // add chat message
        Integer msgType = conversationMessage.getLeft() ? TYPE_CORR : TYPE_OWN;

        Integer msgIndex = messages.size();
        messages.add(conversationMessage);
        // The message also goes into ArrayAdapter's own list, while getCount and getView work from
        // listViewRows.
        super.add(conversationMessage);

        ListViewRow listViewRow = new ListViewRow(msgIndex, msgType);
        listViewRows.add(listViewRow);

        // save some info
        setBiggestAndSmallestMsgId(conversationMessage.getMsgId());

    }

    @Override
    public void insert(ConversationMessage conversationMessage, int position) {

        // we need to determine if we should insert date
        ListViewRow listViewRow = listViewRows.get(0);

        boolean insert_date = false;
        String new_date = conversationMessage.getDate();

        Log.d("unseen", "insert: date-" + conversationMessage.getDate() + " type/index = " + listViewRow.getType() + "/" + listViewRow.getIndex());

        int insert_to = 0;

        if (listViewRow.getType() == TYPE_DATE) {

            ConversationDate conversationDate = getConversationDate(listViewRow.getIndex());

            if (conversationDate.getDate().equals(new_date)) {
                Log.d("unseen", "Divider found. New date == divider's date, so put new row under divider");
                insert_to = 1;
            } else {
                insert_date = true;
            }

        } else {

            ConversationMessage old_message = getConversationMessage(listViewRow.getIndex());
            // The top row is a message with another date, so a new divider is added above it, as
            // when the top divider's date differs.
            if (!new_date.equals(old_message.getDate())) { // compare dates
                insert_date = true;
            }

        }

        if (insert_date) {

            ConversationDate conversationDate = new ConversationDate(new_date);

            Integer dateIndex = dates.size();
            dates.add(conversationDate);

            ListViewRow dateRow = new ListViewRow(dateIndex, TYPE_DATE);
            // Example: rows [divider B, msg] and an inserted message dated A give [divider A, new
            // msg, divider B, msg].
            listViewRows.add(0, dateRow);

            // keep the new message under its own divider
            insert_to = 1;

        }

        // Appended to messages, not put at its front; the row's stored index keeps display order
        // apart from storage order.
        Integer msgIndex = messages.size();
        messages.add(conversationMessage);

        // insert chat message
        Integer msgType = conversationMessage.getLeft() ? TYPE_CORR : TYPE_OWN;
        ListViewRow messageRow = new ListViewRow(msgIndex, msgType);
        listViewRows.add(insert_to, messageRow);

        // save some info
        setBiggestAndSmallestMsgId(conversationMessage.getMsgId());

    }

    @Override
    public int getCount() {
        return listViewRows.size();
    }

    public Integer getMessagesCount() {
        if (messages == null) return 0;
        return messages.size();
    }

    public ConversationMessage getConversationMessage(int position) {
        return messages.get(position);
    }

    public ConversationDate getConversationDate(int position) {
        return dates.get(position);
    }

    public ListViewRow getListViewRow(int position) {
        return listViewRows.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        // Depending on the row type, i indexes messages or dates.
        Integer msgType = getItemViewType(position);
        Integer i = getListViewRow(position).getIndex(); // index in def array

        // A recycled convertView is reused as is; ListView passes only one of the same view type,
        // so its layout already matches msgType.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            switch (msgType) {
            case TYPE_OWN:
                row = inflater.inflate(R.layout.list_item_messages_own, parent, false);
                break;
            case TYPE_CORR:
                row = inflater.inflate(R.layout.list_item_messages, parent, false);
                break;
            case TYPE_DATE:
                row = inflater.inflate(R.layout.list_item_messages_date, parent, false);
                break;
            }

        }

        // row has been created, fill it
        if (msgType == TYPE_OWN || msgType == TYPE_CORR) {

            ConversationMessage conversationMessage = getConversationMessage(i);
            wrapper = (RelativeLayout) row.findViewById(R.id.wrapper);

            comment = (TextView) row.findViewById(R.id.comment);

            Spannable spannableBody = new SpannableString(conversationMessage.getBody());

            // Every code in the map is searched across the whole body: indexOf starting one past
            // the last hit finds each occurrence, and each is covered by an ImageSpan of the emoji
            // drawn at 48 by 48 pixels. Example: for "hi :smile: :smile:" spans cover 3 to 10 and
            // 11 to 18.
            for (Map.Entry<String, Integer> entry : emojiHashMap.entrySet()) {

                String key_s = entry.getKey();
                Integer drawable_i = entry.getValue();

                Drawable drawable = getContext().getResources().getDrawable(drawable_i);
                drawable.setBounds(0, 0, 48, 48);

                int index = -1;

                while (true) {

                    index = conversationMessage.getBody().indexOf(key_s, index + 1);
                    if (index == -1) break;

                    spannableBody.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), index, index + key_s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                }

            }

            comment.setText(spannableBody);
            commentTime = (TextView) row.findViewById(R.id.commentTime);
            commentTime.setText(conversationMessage.getShortTime());

            int gravity = conversationMessage.getLeft() ? Gravity.LEFT : Gravity.RIGHT;
            wrapper.setGravity(gravity);

            // Only own messages get a status icon; one that is neither sending nor permanently
            // failed shows the final icon once seen and the sent icon before that.
            if (!conversationMessage.getLeft()) {

                ImageView msgStatus = (ImageView) row.findViewById(R.id.msg_status);

                // 0 and -1 - message is still being sent
                // -2 - message failed to send

                if (conversationMessage.getSend() == HttpSendMessageResponse.SEND_STATE_STARTED
                        || conversationMessage.getSend() == HttpSendMessageResponse.SEND_STATE_STARTED_BUT_FAILED) {
                    msgStatus.setImageResource(R.drawable.msg_status_sending);
                } else if (conversationMessage.getSend() == HttpSendMessageResponse.SEND_STATE_PERMANENT_FAILURE) {
                    msgStatus.setImageResource(R.drawable.msg_status_failed);
                } else {
                    if (conversationMessage.isSeen()) {
                        msgStatus.setImageResource(R.drawable.msg_status_final);
                    } else {
                        msgStatus.setImageResource(R.drawable.msg_status_sent);
                    }
                }

            }

        }

        // row has been created, fill it
        if (msgType == TYPE_DATE) {

            ConversationDate conversationDate = getConversationDate(i);
            TextView dateDivider = (TextView) row.findViewById(R.id.dateDivider);
            dateDivider.setText(conversationDate.getDate());

        }

        return row;
    }

    public Long getBiggestMsgId() {
        return biggestMsgId;
    }

    public Long getSmallestMsgId() {
        return smallestMsgId;
    }

    /**
     * Returns the adapter's own list, not a copy, so changing an element changes what its row
     * shows.
     */
    public List<ConversationMessage> getMessages() {
        return messages;
    }

    public void setBiggestAndSmallestMsgId(Long msgId) {

        // Example: from 0 and 0, ids 50, 40 and 0 give biggest 50 and smallest 40. An id of 0 or
        // below never becomes the smallest, and since smallest 0 means unset, the first positive
        // id always takes it.
        if (msgId > biggestMsgId) {
            biggestMsgId = msgId;
        }
        if ((smallestMsgId > msgId || smallestMsgId == 0) && msgId > 0) {
            smallestMsgId = msgId;
        }

    }

    /**
     * Marks as seen every unseen message whose id is at most min_msg_id, when the read status is
     * of this conversation (currentConversationOpened is its contact's oid).
     */
    public boolean updateListViewReadStatus(Integer currentConversationOpened, Long min_msg_id) {
        // Returns false and changes nothing for another conversation, otherwise true even when no
        // message changed; the adapter is not notified here.
        if (!corr_oid.equals(currentConversationOpened)) {
            return false;
        }

        for (int i=0; i < messages.size(); i++) {

            ConversationMessage conversationMessage = messages.get(i);
            if (!conversationMessage.isSeen() && conversationMessage.getMsgId() <= min_msg_id) {
                conversationMessage.setSeen(1);
                messages.set(i, conversationMessage);
            }

        }

        Log.d("unseen", "updateListViewReadStatus() ended");
        return true;
    }

    public boolean updateListViewSendStatus(String unique_id, Integer state) {

        // Only the first message with this uniqueId gets the new state, and the method always
        // returns true; the adapter is not notified here.
        for (int i=0; i < messages.size(); i++) {

            ConversationMessage conversationMessage = messages.get(i);
            if (conversationMessage.getUniqueId().equals(unique_id)) {
                conversationMessage.setSend(state);
                messages.set(i, conversationMessage);
                break;
            }

        }

        Log.d("unseen", "updateListViewSendStatus() ended");
        return true;
    }

    /**
     * ArrayAdapter's own list is not cleared, and the max id is kept; the next message gets a
     * divider and sets the min id again.
     */
    public void clearAll() {

        // New lists replace the old ones, so a list obtained earlier from getMessages keeps the
        // old messages.
        messages = new ArrayList<ConversationMessage>();
        dates = new ArrayList<ConversationDate>();
        listViewRows = new ArrayList<ListViewRow>();
        lastAddedDate = "";
        smallestMsgId = 0L;

        this.notifyDataSetChanged();
    }

}
