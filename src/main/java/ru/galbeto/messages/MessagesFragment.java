/*
 * Shows one conversation: it loads stored and fetched messages into a list, pages older ones in
 * when the user scrolls to the top, sends new messages and typing notices, and keeps a draft for
 * each contact. The lifecycle sets the order: onCreate reads arguments and restored state,
 * onCreateView builds the views, the adapter and the CacheStorage and starts the first load,
 * onResume starts the poll service and registers the local broadcast receivers, and onPause saves
 * the draft, stops the service and unregisters them. The poll service needs a channel. The channel
 * comes either from saved state or from the asynchronous contact-info lookup, so startPollService
 * retries until it is set. Broadcasts from the service and from the cache add incoming messages,
 * show typing and update read and send status, all through the same adapter.
 */
package ru.galbeto.messages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galbeto.messages.adapter.MessagesArrayAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.Broadcast;
import ru.galbeto.messages.app.EndlessScrollListener;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.app.PollService;
import ru.galbeto.messages.callbacks.LoadCallback;
import ru.galbeto.messages.model.ConversationMessage;
import ru.galbeto.messages.ui.AlwaysOnFragment;
import ru.galbeto.messages.util.CacheStorage;

/**
 * The fragment relies on onRetry, setIsTopLevel and the no-internet bar methods it gets from
 * AlwaysOnFragment, and uses the adapter, cache and rootView created in onCreateView from every
 * receiver and callback.
 */
public class MessagesFragment extends AlwaysOnFragment {

    /**
     * Limits how many times startPollService runs while channel is still null. The first call is
     * immediate and each retry is 500 ms later, so the counter reaches 12 after 11 delays, roughly
     * 5.5 seconds, and then the service is not started.
     */
    private static int START_POLL_SERVICE_MAX_ATTEMPTS = 12;
    /**
     * Reset to 0 both on a successful start and on giving up, so the next onResume gets the full
     * number of attempts.
     */
    private int startPollServiceAttempts = 0;
    private ListView listView;
    private MessagesArrayAdapter adapter;
    private CacheStorage cache;
    private ActionBar actionbar;
    private EditText input;
    private ResultReceiver resultReceiver;
    private View rootView;
    /**
     * Starts at 1 and is replaced from saved state or from the contact lookup. onCreateOptionsMenu
     * leaves the menu unchanged for 5, hides blacklist for -3 and hides delete for -4.
     */
    private Integer folderId = 1;    // используем для формирования пунктов меню (черный список, переместить в удаленные)
    private Integer contactOid;
    private Integer contactId;
    private String contactName = "";
    private String thumbnailUrl = "";
    private String lastOnline;
    /**
     * Null until saved state or the contact-info lookup supplies it, and startPollService waits
     * for it.
     */
    private String channel;
    /**
     * tag and timeStamp are overwritten by every poll broadcast, passed back into the service
     * intent and written to saved state, so a restarted poll continues from the last position.
     */
    private String tag = "";
    private String timeStamp = "";
    private FloatingActionButton fab;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Refreshed from the adapter just before saving state, so it holds the oldest loaded message
     * id at that moment.
     */
    private Long smallestMsgId;
    private Bundle args;
    private HTTP client;
    /**
     * Time in milliseconds of the last typing notice. Starting at 0 lets the first keystroke send
     * one at once.
     */
    private long lastTypingTimeSend = 0;
    private Boolean showAnketaButton;
    private View.OnClickListener thumbNailOnClickListener;
    /**
     * Set in onPause, so a delayed retry of startPollService that was already posted does nothing
     * after the fragment pauses.
     */
    private Boolean stopPolling = false;
    /**
     * A new intent is made in each onResume, and onPause stops the service with that same intent.
     */
    private Intent pollingIntent;

    /**
     * Получена информация о прочтении всех сообщений до msgId, если необходимо - обновить данные в ListView.
     */
    private BroadcastReceiver mSyncMessagesReadStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Missing extras default to 0 for both values.
            Integer id =  intent.getIntExtra("id", 0); // corrOid
            Long msgId = intent.getLongExtra("msgId", 0);
            Log.d("unseen", "Обновить статус сообщений id/msgId " + id + "/" + msgId);
            // Обновляем  входящие и исходящие сообщения
            if (adapter.updateListViewReadStatus(id, msgId)) {
                // The list is redrawn only when the adapter's read-status update returned true.
                adapter.notifyDataSetChanged();
                Log.d("unseen", "adapter.notifyDataSetChanged()");
            }
        }
    };

    /**
     * Получена информация о том, что сообщение наконец дошло... обновим статус в ListView
     */
    private BroadcastReceiver mSyncMessagesSendStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // uniqueId identifies one locally sent message. state defaults to 0 when the extra is
            // missing.
            String uniqueId = intent.getStringExtra("uniqueId");
            Integer state = intent.getIntExtra("state", 0);
            Log.d("unseen", "нужно обновить статус сообщения uniqueId " + uniqueId );

            // Same pattern as the read-status receiver: redraw only when the adapter update
            // returned true.
            if (adapter.updateListViewSendStatus(uniqueId, state)) {
                adapter.notifyDataSetChanged();
                Log.d("unseen", "adapter.notifyDataSetChanged()");
            }

        }
    };


    /**
     * Registered for "messages_poll" in startPollService. The payload is a JSON string, and the
     * tag and timestamp that come with it are kept so the next service start resumes polling.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(PollService.KEY_MESSAGE);

            // параметры для перезапуска поллинга
            tag = intent.getStringExtra(PollService.KEY_TAG);
            // Both values are replaced even if the extras are absent, in which case they become
            // null.
            timeStamp = intent.getStringExtra(PollService.KEY_TIMESTAMP);

            try {
                JSONObject jsonObject = new JSONObject(message);
                // messageStatus stays empty when the key is missing, so the SYNC_READ_STATUS
                // comparison below needs no null check.
                String messageStatus = "";
                if (jsonObject.has("message")) {
                    messageStatus =  jsonObject.getString("message");
                }
                // This reads the key directly, so a payload without "message" throws JSONException
                // here and ends in the catch at the bottom.
                if (jsonObject.getString("message").equals("SOME_NEWS")) {
                    Log.d("unseen", "SOME_NEWS ... do something");

                    JSONObject obj = jsonObject.getJSONObject("object");
                    // new_message_arrived is compared as a string and is_typing is required.
                    // myself_message_arrived is optional and defaults to 0.
                    String newMessageArrived = obj.getString("new_message_arrived");
                    int isTyping = obj.getInt("is_typing");
                    int myselfMessageArrived = 0;
                    if (obj.has("myself_message_arrived")) {
                        myselfMessageArrived = obj.getInt("myself_message_arrived");
                    }

                    // Any value other than "0" counts as new messages; for example "3" enters this
                    // branch and "0" goes to the typing and own-message checks.
                    if (!newMessageArrived.equals("0")) {
                        JSONArray js = obj.getJSONArray("messages_list");
                        // This call gets no receiver. The rows added to the list come from
                        // messages_list below.
                        cache.getNewMessages(contactId, contactOid, null);
                        for (int jj = 0; jj < js.length(); jj++) {
                            JSONObject jsM = js.getJSONObject(jj);
                            ConversationMessage cm;
                            // Each entry is parsed in its own try, so one malformed entry is
                            // skipped instead of aborting the whole batch through the outer catch.
                            try {
                                cm = new ConversationMessage(jsM);
                            } catch (JSONException e) {
                                continue; // a message without msgid is skipped
                            }
                            adapter.add(cm, true);
                        }
                        // The list is redrawn once after the whole batch, not once for each
                        // message.
                        adapter.notifyDataSetChanged();
                        // играем звук
                        MediaPlayer mMediaPlayer = MediaPlayer.create(AppController.appContext, R.raw.message_in);
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // Releasing the player when playback completes frees it without
                                // the fragment having to keep a reference.
                                mp.release();
                            }
                        });
                        mMediaPlayer.start();

                        // This is the same folder and user-info refresh that follows the first
                        // message load.
                        Broadcast.updateFolders();
                        Broadcast.updateUserInfo();
                    } else {
                        // Because of the else-if, a typing flag takes precedence over
                        // myself_message_arrived when both are 1.
                        if (isTyping == 1) {
                            setContactIsTyping();
                        } else if (myselfMessageArrived == 1) {
                            cache.getNewMessages(contactId, contactOid, null);
                            // Here "message" is an object, unlike the top-level string with the
                            // same key. A constructor failure is not caught locally and falls to
                            // the outer catch.
                            JSONObject jsM = obj.getJSONObject("message");
                            ConversationMessage cm = new ConversationMessage(jsM);
                            adapter.add(cm, true);
                            Log.d("unseen", "..." + jsM.toString());
                        }
                    }
                } else if (messageStatus.equals("SYNC_READ_STATUS")) {
                    // A local CacheStorage built on the application context hides the field, so
                    // this branch does not need the fragment's view to exist.
                    CacheStorage cache = new CacheStorage(AppController.appContext);
                    JSONObject obj = jsonObject.getJSONObject("object");
                    // Values are read through toString and then parsed, so both a JSON number 42
                    // and a string "42" give 42.
                    Integer oid = Integer.parseInt(obj.get("oid").toString());
                    Long msg_id = Long.parseLong(obj.get("msg_id").toString());
                    Log.d("unseen", "sync oid: " + oid + " msg_id: " + msg_id);
                    cache.syncMessagesReadStatus(oid, msg_id);

                }



            } catch (JSONException e) {
                // Every JSON failure is only logged. The tag and timestamp above have already been
                // updated by then.
                Log.d("unseen", e.toString());
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Log.d("unseen2", "onResume()");
        // Marks this chat as the open one for other code. onPause sets it back to 0.
        AppController.currentOpenChatOid = contactOid;
        stopPolling = false;

        pollingIntent = new Intent(getActivity(), PollService.class);
        // This must run after stopPolling is cleared and pollingIntent is created, because
        // startPollService returns early while stopPolling is true and puts its extras on
        // pollingIntent.
        startPollService();
        // получаем обновление статуса прочтения сообщений
        LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(mSyncMessagesReadStatusReceiver,
                new IntentFilter("sync_messages_read_status"));
        // получаем обновление статуса о доставленных сообщениях, обновляем
        LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(mSyncMessagesSendStatusReceiver,
                new IntentFilter("sync_messages_send_status"));


        // Newer messages are fetched only when the list already has rows, as when coming back to a
        // chat. On the first show the list may still be empty because the initial load in
        // onCreateView is asynchronous.
        if (adapter != null && adapter.getMessagesCount() != 0) {
            cache.getNewMessages(contactId, contactOid, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // Only result code 1 adds messages here. Any other code is ignored.
                    if (resultCode != 1) {
                        return;
                    }
                    ArrayList<ConversationMessage> msg = resultData.getParcelableArrayList(CacheStorage.KEY_MESSAGES);
                    if (msg != null && adapter != null) {
                        for (ConversationMessage m: msg) {
                            adapter.add(m, true);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // сохраним в черновик текст сообщения
        input = (EditText) rootView.findViewById(R.id.conversation_editText);
        String note = input.getText().toString();
        CacheStorage cache = new CacheStorage(getActivity());
        // The draft is stored under contactOid and restored by onCreateView. Empty text is passed
        // as well.
        cache.saveMessageDraft(note, contactOid);
        AppController.currentOpenChatOid = 0;
        // Set before stopping the service so that pending retries of startPollService do nothing.
        stopPolling = true;
        getActivity().stopService(pollingIntent);
        // All three receivers registered in onResume and startPollService are removed here.
        LocalBroadcastManager.getInstance(AppController.appContext).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(AppController.appContext).unregisterReceiver(mSyncMessagesReadStatusReceiver);
        LocalBroadcastManager.getInstance(AppController.appContext).unregisterReceiver(mSyncMessagesSendStatusReceiver);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.messages, menu);

        // A null folder leaves the inflated menu as it is.
        if (folderId == null) {
            return;
        }

        // Folder -3 is the target of the blacklist action and -4 the target of the delete action,
        // so in either folder only the action that moves elsewhere is shown. For example, folder
        // -3 shows only delete and folder 7 shows both; folder 5 keeps the inflated defaults.
        if (!folderId.equals(5)) {
            if (folderId.equals(-3)) {
                menu.findItem(R.id.action_blacklist).setVisible(false);
                menu.findItem(R.id.action_delete).setVisible(true);
            } else if (folderId.equals(-4)) {
                menu.findItem(R.id.action_blacklist).setVisible(true);
                menu.findItem(R.id.action_delete).setVisible(false);
            } else {
                menu.findItem(R.id.action_blacklist).setVisible(true);
                menu.findItem(R.id.action_delete).setVisible(true);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Log.d("unseen", "click:" + id);

        // A new HTTP client is made for each click; the client field is used only for typing
        // notices.
        HTTP http = new HTTP();
        switch(id) {
            case R.id.action_blacklist:
                // The flag is set before the request, so it stays set even if the move fails.
                ContactsFragment.forceClearContacts = true;
                // Moves the contact to folder -3. On success it shows a snackbar and leaves the
                // chat.
                http.moveContactById(-3, contactId, new LoadCallback() {

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // The reply may arrive after the fragment is detached. getString would
                        // then throw IllegalStateException and getActivity would be null, so the
                        // callback returns early.
                        if (!isAdded()) return;
                        Snackbar.make(coordinatorLayout, getString(R.string.anketa_added_to_blacklist), Snackbar.LENGTH_LONG).show();
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onError(String error) {
                        if (!isAdded()) return;
                        Snackbar.make(coordinatorLayout, "Неудачно", Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onConnectionError(String error) {
                        if (!isAdded()) return;
                        Snackbar.make(coordinatorLayout, "Нет интернета", Snackbar.LENGTH_LONG).show();
                    }
                });
                break;

            case R.id.action_delete:
                ContactsFragment.forceClearContacts = true;
                // Moves the contact to folder -4. The error text is appended to the snackbar here,
                // unlike the blacklist action.
                http.moveContactById(-4, contactId, new LoadCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        if (!isAdded()) return;
                        Snackbar.make(coordinatorLayout, getString(R.string.anketa_added_to_deleted), Snackbar.LENGTH_LONG).show();
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onError(String error) {
                        if (!isAdded()) return;
                        Snackbar.make(coordinatorLayout, "Неудачно " + error, Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onConnectionError(String error) {
                        if (!isAdded()) return;
                        Snackbar.make(coordinatorLayout, "Нет интернета", Snackbar.LENGTH_LONG).show();
                    }
                });
                break;


            default:
                return super.onOptionsItemSelected(item);
        }
        // Handled items also return the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("unseen2", "onCreate()");

        // The fragment must be created with arguments; getInt gives 0 for a missing contactId or
        // contactOid.
        args = getArguments();
        contactId = args.getInt("contactId");
        contactOid = args.getInt("contactOid");
        contactName = args.getString("contactName");
        thumbnailUrl = args.getString("thumbnailUrl");
        // The avatar link to the profile is on unless the caller passes false.
        showAnketaButton = args.getBoolean("show_anketa_button", true);

        // Restored values replace the name and thumbnail from the arguments. channel and folderId
        // come only from here or from the contact lookup.
        if (savedInstanceState != null) {
            smallestMsgId = savedInstanceState.getLong("smallestMsgId");
            contactName = savedInstanceState.getString("name");
            thumbnailUrl = savedInstanceState.getString("thumbnail_url");
            lastOnline = savedInstanceState.getString("last_online");
            channel = savedInstanceState.getString("channel");
            folderId = savedInstanceState.getInt("folder_id");
            // Для продолжения поллинга
            tag = savedInstanceState.getString("tag");
            timeStamp = savedInstanceState.getString("timeStamp");

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("unseen2", "onSaveInstanceState()");

        // Takes the adapter's current oldest id so the saved value matches the loaded rows.
        if (adapter != null) {
            smallestMsgId = adapter.getSmallestMsgId();
        }
        outState.putLong("smallestMsgId", smallestMsgId);
        outState.putString("name", contactName);
        outState.putString("thumbnail_url", thumbnailUrl);
        outState.putString("last_online", lastOnline);
        outState.putString("channel", channel);
        outState.putInt("folder_id", folderId);
        // для продолжения поллинга
        outState.putString("tag", tag);
        outState.putString("timeStamp", timeStamp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d("unseen2", "onCreateView()");

        setIsTopLevel(false);
        setHasOptionsMenu(true);

        // A new ActionBar helper is built for each view, so a rebuilt view shows contact info
        // again.
        actionbar = new ActionBar(getActivity());

        // так лучше, лучше сразу энать имя и картинку
        if (thumbnailUrl != null && contactName != null) {
            // The known name and picture are shown at once, before the contact lookup finishes.
            actionbar.setContact(contactName, thumbnailUrl);
        }

        rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        // позволит использовать расширеное snackbar
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);

        // При открытии темы скроет клаву, не покажет
        AppController.hideKeyboard(getActivity());

        // Открытие анкеты при нажатии на аву
        if (showAnketaButton) {
            // Opens AnketaFragment for this contact without its send button. It replaces
            // frame_container and is added to the back stack, so back returns to the chat. The
            // actionbar receives this listener only when lastOnline is known.
            thumbNailOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle args = new Bundle();
                    args.putInt("contactOid", contactOid);
                    args.putBoolean("showSendButton", false);

                    Fragment fragment = new AnketaFragment();
                    fragment.setArguments(args);
                    if (fragment != null) {
                        FragmentManager fragmentManager = getFragmentManager();
                        if (fragmentManager != null) {
                            fragmentManager.beginTransaction()
                                    .replace(R.id.frame_container, fragment, "fragment_anketa")
                                    .addToBackStack("fragment_anketa")
                                    .commit();

                        }
                    }
                }
            };
        } else {
            // With no listener, tapping the avatar does nothing here.
            thumbNailOnClickListener = null;
        }




        listView = (ListView) rootView.findViewById(R.id.conversation);
        listView.setItemsCanFocus(false);
        // In normal transcript mode the list scrolls to new rows only when the last row is already
        // visible, so someone reading older messages is not pulled down.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        fab = (FloatingActionButton) rootView.findViewById(R.id.myFAB);
        // The button jumps to the last row and hides itself. The scroll listener shows and hides
        // it during scrolling.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.setVisibility(View.GONE);
                listView.setSelection(listView.getCount() - 1);
            }
        });

        // cache and client exist only after this point, so receivers and callbacks that use them
        // depend on onCreateView having run.
        cache = new CacheStorage(getActivity());
        client = new HTTP();



        adapter = new MessagesArrayAdapter(getActivity().getApplicationContext(), R.layout.list_item_messages);
        // The adapter is tied to contactOid, which it uses as the correspondent for its rows.
        adapter.setCorrOid(contactOid);

        listView.setAdapter(adapter);
        // The global flag is reset on every view creation, so returning to a chat re-enables the
        // messages poll.
        AppController.stopMessagesPoll = false;

        // Saved state already holds the contact details, so the lookup is skipped and only
        // messages are reloaded.
        if (savedInstanceState != null) {  /* восстановление после поворота экрана */
            Log.d("unseen2", "savedInstanceState != null");

            if (lastOnline != null) {
                actionbar.setContact(contactName, lastOnline, thumbnailUrl, thumbNailOnClickListener);
            } else {
                actionbar.setContact(contactName, thumbnailUrl);
            }
            // Rebuilds the menu so it uses the restored folderId.
            getActivity().invalidateOptionsMenu();

            // This receiver ignores resultCode. resultReceiver is assigned only in the other
            // branch, so onRetry and reloadMessages return without reloading after a rebuild from
            // saved state.
            cache.getMessages(contactId, contactOid, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                List<ConversationMessage> msg = resultData.getParcelableArrayList("messages");
                for (int i=0; i<msg.size(); i++) {
                    adapter.add(msg.get(i));
                }
                adapter.notifyDataSetChanged();
                // чтоб в самый конец
                listView.setSelection(listView.getCount() - 1);

                // The empty notice is attached only when the load returned no rows.
                if (listView.getCount() == 0) {
                    RelativeLayout emptyView = (RelativeLayout) rootView.findViewById(R.id.empty_messages_notice);
                    listView.setEmptyView(emptyView);
                }
            }
            });
        } else {
            Log.d("unseen2", "else");
            // нет сохраненных данных, все загружаем из asynctask

            if (contactOid > 0) {
                Log.d("unseen2", "> 0");
                cache.getContactInfo(contactOid, new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        Log.d("unseen2", "onReceiveResult()");
                        // 1 is the only success code; any other code leaves name, channel and
                        // folder unchanged.
                        if (resultCode != 1) {
                            Log.d("unseen", "resultCode FAIL cache.getContactInfo()");
                            return;
                        }

                        Log.d("unseen2", "cache.getContactInfo() onReceiveResult()");

                        // If the fragment is detached when the result comes, everything in it is
                        // dropped, including channel.
                        final Activity activity = getActivity();
                        if (activity != null) {
                            contactName = resultData.getString("name");
                            thumbnailUrl = resultData.getString("thumbnail_url");
                            lastOnline = resultData.getString("last_online");
                            channel = resultData.getString("channel");
                            folderId = resultData.getInt("folder_id");
                            // отображение имени собеседника
                            if (lastOnline != null) {
                                // The four-argument form shows last-online text and is the only
                                // one that gets the avatar click listener.
                                actionbar.setContact(contactName, lastOnline, thumbnailUrl, thumbNailOnClickListener);
                            } else {
                                actionbar.setContact(contactName, thumbnailUrl);
                            }

                            activity.invalidateOptionsMenu();
                        }
                    }
                });
            } else {
                Log.d("unseen", "bad, contactOid ? 0");
            }



            // Kept in a field so onRetry and reloadMessages can repeat the same load with the same
            // handling.
            resultReceiver = new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);

                    // A late result after detaching is dropped, because getActivity and the views
                    // would no longer be valid.
                    if (!isAdded()) return;

                    // Codes 1 and 2 both carry messages, and other codes are ignored. Code 2 also
                    // shows the no-internet bar and a short toast, while 1 hides the bar.
                    if (resultCode == 1 || resultCode == 2) {
                        List<ConversationMessage> msg = resultData.getParcelableArrayList("messages");
                        // Rows are appended in the order received, and the list then jumps to the
                        // last one.
                        for (int i=0; i<msg.size(); i++) {
                            adapter.add(msg.get(i));
                        }

                        adapter.notifyDataSetChanged();
                        // автоматически спускает вниз при входе в переписку
                        listView.setSelection(listView.getCount() - 1);

                        if (listView.getCount() == 0) {
                            RelativeLayout emptyView = (RelativeLayout) rootView.findViewById(R.id.empty_messages_notice);
                            listView.setEmptyView(emptyView);
                        }
                        // обновить список папок и список пользователей в меню
                        Broadcast.updateFolders();
                        Broadcast.updateUserInfo();

                        if (resultCode == 2) {
                            showNoInternetBar();
                            // покажем краткий тост если отсутствует интернет
                            Toast.makeText(getActivity(), "Интернет отсутствует", Toast.LENGTH_SHORT).show();
                        } else {
                            hideNoInternetBar();
                        }
                    }
                }
            };
            // получим сообщения для контакта с указанным id
            cache.getMessages(contactId, contactOid, resultReceiver);
        }

        // обработка поля ввода, если есть черновик, загружаем в интерфейс
        input = (EditText) rootView.findViewById(R.id.conversation_editText);
        // A non-empty draft saved in onPause refills the field.
        String noteBody = cache.loadMessageDraft(contactOid);
        if (noteBody.length() > 0) {
            input.setText(noteBody);
        }

        // отправлять набор, когда  пользователь печатает
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing is sent only for non-empty text and at most every 6000 ms. With a send at
                // 10000, a keystroke at 15000 fails the test because 10000 < 9000 is false, while
                // one at 16500 passes because 10000 < 10500.
                if (!s.toString().isEmpty() && lastTypingTimeSend < System.currentTimeMillis() - 6000){
                    // The time is stored before the request, so fast keystrokes do not trigger
                    // more notices.
                    lastTypingTimeSend = System.currentTimeMillis();
                    client.sendTyping(contactOid);
                    Log.d("unseen","sendTyping()");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // передаем нажатие для отправки сообщения
        ImageButton btn = (ImageButton)rootView.findViewById(R.id.conversation_send_button);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText inputEditText = (EditText)rootView.findViewById(R.id.conversation_editText);

                String msg = inputEditText.getText().toString();

                // Only a completely empty field is ignored; text of only spaces is sent.
                if (msg.equals("")) {
                    return ;
                }
                // The field is cleared before the send finishes, so the text is not kept if
                // sending fails.
                inputEditText.setText("");  // очищаем поле ввода в интерфейсе

                // The newest loaded message id goes along with the message to sendMessage.
                Long msgNow = adapter.getBiggestMsgId();

                // Ignores resultCode, adds the message returned under "message" and scrolls toward
                // the end.
                ResultReceiver sendMsgResultReceiver = new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);

                        Log.d("unseen", "message sent");

                        ConversationMessage instantMessage = resultData.getParcelable("message");
                        // передадим новое сообщение в адаптер
                        adapter.add(instantMessage);
                        adapter.notifyDataSetChanged();
                        listView.smoothScrollToPosition(listView.getCount());
                    }
                };
                // отправим сообщение
                cache.sendMessage(msg, contactOid, msgNow, sendMsgResultReceiver);
            }
        });

        // Подключить функцию, которая автоматически грузит больше data при прокрутке.
        listView.setOnScrollListener(endlessScrollListener);
        // The scroll listener is set last, after the adapter is attached, so loadMore and the
        // button callbacks find the adapter and fab ready.
        return rootView;
    }

    // после нажатия на повторить при отсутствии интернета
    @Override
    public void onRetry() {
        // Reloads only when onCreateView took the fresh-load path, since resultReceiver exists
        // only then. clearAll comes first so the reload does not duplicate rows.
        super.onRetry();
        Log.d("unseen2", "onRetry()");
        if (cache != null && resultReceiver != null && adapter != null) {
            adapter.clearAll();
            cache.getMessages(contactId, contactOid, resultReceiver);
        }
    }

    // принудительно обновим список сообщений, например если открыли анкету, подредактировали заметку и восстановиил
    public void reloadMessages() {
        Log.d("unseen2", "reloadMessages()");
        // Same guard and clear-then-load order as onRetry, so rows are replaced rather than
        // appended twice.
        if (cache != null && resultReceiver != null && adapter != null) {
            adapter.clearAll();
            cache.getMessages(contactId, contactOid, resultReceiver);
        }
    }


    public Integer getContactOid() {
        // Gives 0 instead of null when no contact is set.
        if (contactOid != null) {
            return contactOid;
        }
        return 0;
    }

    /**
     * Бесконечная прокрутка - дозагружает еще сообщения при скролле
     */
    private EndlessScrollListener endlessScrollListener = new EndlessScrollListener("top") {
        @Override
        public void loadMore(int page, int totalItemsCount) {


            // После загрузки новых сообщений, нужно восстановить позицию прокрутки
            // Например, что мы были здесь, а загрузили выше...
            // Нужно остаться здесь, а вверх появиться новым сообщениям

            Log.d("unseen", "loadMore(): getSmallestMsgId:" + adapter.getSmallestMsgId());
            // This receiver ignores resultCode and reads "messages" directly.
            ResultReceiver r = new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    List<ConversationMessage> msg = resultData.getParcelableArrayList("messages");

                    if (msg.size() > 0) {

                        // Each row is inserted at index 0, so the batch must come newest first to
                        // end up in order. For example, [4, 3] added to [5, 6] gives [3, 4, 5, 6].
                        for (int i=0; i < msg.size(); i++) {
                            adapter.insert(msg.get(i), 0);
                        }



                        Integer size = msg.size();
                        // восстановим
                        int currentPosition = listView.getFirstVisiblePosition()+size;
                        View v = listView.getChildAt(0);
                        int top = (v == null) ? 0 : v.getTop();


                        // добавим загруженные данные
                        adapter.notifyDataSetChanged();
                        // позиция прокрутки
                        listView.setSelectionFromTop(currentPosition, top);

                    } else {
                        Log.d("unseen", "loadMore(): no messages");
                    }
                }
            };

            // Asks for messages older than the smallest loaded id, which the adapter works out
            // again at each scroll.
            cache.getMessages(contactId, contactOid, adapter.getSmallestMsgId(), r);

        }

        @Override
        public void showButton() {
            // Called by the scroll listener; the fab is changed only when its visibility actually
            // differs.
            if (fab.getVisibility() == View.GONE) {
                fab.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void hideButton() {
            if (fab.getVisibility() == View.VISIBLE) {
                fab.setVisibility(View.GONE);
            }
        }

    };

    /**
     * Запуск сервиса для длительного опроса
     */
    public void startPollService() {
        // Returns at once after onPause, which also ends a chain of delayed retries.
        if (stopPolling) return;
        startPollServiceAttempts++;

        if (channel == null) {
            if (startPollServiceAttempts >= START_POLL_SERVICE_MAX_ATTEMPTS) {
                Log.e("unseen", String.format("Unable to start PollService, channel is Null after %s attempts", startPollServiceAttempts));
                // Gives up for now; the next onResume tries again with a fresh count.
                startPollServiceAttempts = 0;
                return;
            }
            // The Handler uses the calling thread's looper, so the retry runs on the same thread
            // 500 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    startPollService();
                }
            }, 500);
            return;
        }

        // Success resets the counter; if the activity is gone the service is not started.
        startPollServiceAttempts = 0;
        Activity activity = getActivity();
        if (activity != null) {
            // регистрируем приемник на каллбэк от сервиса
            LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(mMessageReceiver,
                    new IntentFilter("messages_poll"));
            // channel, tag and timeStamp go into the intent so the service resumes from the last
            // poll position.
            pollingIntent.putExtra(PollService.KEY_CHANNEL, channel);
            pollingIntent.putExtra(PollService.KEY_TAG, tag);
            pollingIntent.putExtra(PollService.KEY_TIMESTAMP, timeStamp);
            Log.d("unseen2", "timeStamp: "+timeStamp + " tag: " + tag );
            activity.startService(pollingIntent);
        }

    }

    private void setContactIsTyping() {
        Log.d("unseen", "typing....");
        if (actionbar != null) {
            // The typing display is posted 50 ms later rather than set directly; lastOnline is
            // passed to the actionbar along with it.
            new Handler().postDelayed (new Runnable() {
                @Override
                public void run() {
                    actionbar.setContactIsTyping(lastOnline);
                }
            }, 50);
        } else {
            Log.d("unseen", "Unable to show typing animation ... actionbar is null");
        }
    }


}
