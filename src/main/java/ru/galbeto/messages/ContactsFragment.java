/*
 * Shows the contacts of one message folder as a list filled from CacheStorage, lets the user open
 * a contact's messages, and lets the user move selected contacts to another folder. onCreateView
 * reads the folder id from the arguments and sets the title. It starts the asynchronous folder
 * load for the move menu, wires the list's endless scroll, item clicks and multi-choice mode, then
 * fills the adapter from the pause snapshot, from saved state or from the cache. The shared
 * resultReceiver serves the full load in both onCreateView and onRetry, and the broadcast receiver
 * reloads the folder on new messages.
 */
package ru.galbeto.messages;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.galbeto.messages.adapter.ContactsListAdapter;
import ru.galbeto.messages.app.AppController;
import ru.galbeto.messages.app.Broadcast;
import ru.galbeto.messages.app.CallbackJSON;
import ru.galbeto.messages.app.EndlessScrollListener;
import ru.galbeto.messages.app.HTTP;
import ru.galbeto.messages.app.HttpLogger;
import ru.galbeto.messages.model.Contact;
import ru.galbeto.messages.model.Folder;
import ru.galbeto.messages.ui.AlwaysOnFragment;
import ru.galbeto.messages.util.CacheStorage;

public class ContactsFragment extends AlwaysOnFragment {
    private ProgressDialog pDialog;
    private CacheStorage cache;
    private HTTP client;
    private ContactsListAdapter adapter;
    private ResultReceiver resultReceiver;
    private Fragment fragment;
    private Integer folderId;
    private ArrayList<Folder> folders;
    private View rootView;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Scroll state captured by onPause. Together with listViewBundle it lets a view rebuilt on
     * this same instance, as when Back returns from MessagesFragment, restore the list without
     * fetching.
     */
    private Parcelable listViewState;
    private Bundle listViewBundle;
    private ListView listView;
    private ActionMode actionMode;
    /**
     * Static, so it is shared by all instances. The trash-clear action sets it, and the next
     * onCreateView of any instance consumes it, drops the pause snapshot and the saved state, and
     * resets it to false.
     */
    public static Boolean forceClearContacts = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);
        setIsTopLevel(true);
        setHasGalleryBar(true);

        // Folder 1 is the default when there are no arguments or no folder key.
        folderId = 1;
        String actionBarTitle = "";
        if (getArguments() != null) {
            folderId = getArguments().getInt("folder", 1);
            actionBarTitle = getArguments().getString("folderName", "");
        }

        if (forceClearContacts) {
            listViewBundle = null;
            listViewState = null;

            // cache is still null on the first view of a new instance, so the cached rows are
            // cleared here only when this instance already built a view before.
            if (cache != null) {
                cache.clearContactsDB(folderId);
            }
            forceClearContacts = false;
            // Nulling the parameter makes the restore branches below fall through to a fresh
            // fetch.
            savedInstanceState = null;
        }

        ActionBar actionBar = new ActionBar(getActivity());
        String url = "/messages.php";

        // Folders 1, 2, -3 and -4 get fixed titles that override the argument's folderName, while
        // other ids keep the argument title and the plain URL. Folders 2, -3 and -4 add their id
        // as the fid parameter, for example 2 gives /messages.php?fid=2.
        switch (folderId) {
            case 1:actionBarTitle = "Общая папка";
                break;
            case 2:
                actionBarTitle = "Избранные";
                url = "/messages.php?fid=2";
                break;
            case -3:
                actionBarTitle = "Черный список";
                url = "/messages.php?fid=-3";
                break;
            case -4:
                actionBarTitle = "Удаленные";
                url = "/messages.php?fid=-4";
                break;
            default:break;
        }

        actionBar.setTwoLinesTitle("Мои сообщения", actionBarTitle);
        rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);
        AppController.hideKeyboard(getActivity());

        cache = new CacheStorage(getActivity());

        // Loads asynchronously, so folders stays null until the result arrives. An action mode
        // opened before that gets its menu filled in then.
        cache.getFolders(new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                folders = resultData.getParcelableArrayList("folders");
                if (actionMode != null) {
                    actionMode.invalidate();
                }
            }
        });

        // In this method the URL built above is used only for this logger call, and the contacts
        // come from CacheStorage.
        HttpLogger.getInstance().httpLoad(url);

        if (listViewState != null) {
            Log.w("unseen", "wow we have listViewState");
        }

        Broadcast.registerUnique(mUpdateContactsReceiver, "update_contacts");

        listView = (ListView) rootView.findViewById(R.id.lister);
        listView.setLongClickable(true);
        adapter = new ContactsListAdapter(
            getActivity().getApplicationContext(),
            R.layout.list_row_contacts,
            rootView.findViewById(R.id.progressView),
            rootView.findViewById(R.id.emptyView)
        );
        listView.setAdapter(adapter);
        // Only loadMore does work here, since the button callbacks are empty. Each page asks the
        // cache for contacts using the adapter's current count as the offset, so with 40 rows
        // loaded the next request starts at 40.
        listView.setOnScrollListener(new EndlessScrollListener("bottom") {
            @Override
            public void hideButton() {
            }

            @Override
            public void showButton() {
            }

            @Override
            public void loadMore(int page, int totalItemsCount) {
                Log.d("unseen", "loadMore() fired");

                cache.getContacts(folderId, adapter.getCount(), new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        Log.d("unseen", "loadMore()'s onReceiveResult() fired");
                        List<Contact> contacts = resultData.getParcelableArrayList("contacts");

                        // A null or empty page means no more contacts, and nothing is added.
                        if (contacts != null && contacts.size() > 0) {
                            for (int i = 0; i < contacts.size(); i++) {
                                Contact contact = contacts.get(i);
                                adapter.add(contact);
                            }

                            adapter.notifyDataSetChanged();
                        } else {
                            Log.d("unseen", "loadMore(): no more contacts");
                        }
                    }
                });
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = adapter.getContact(position);

                Integer oid = contact.getOid();
                Integer cid = contact.getId();

                // Marks the contact's new messages as seen both in the cache and in the visible
                // row, so the row shows it without waiting for a reload.
                cache.clearNewMessages(oid);
                adapter.clearNewMessages(position);

                Bundle args = new Bundle();
                args.putInt("contactOid", oid);
                args.putInt("contactId", cid);
                args.putString("thumbnailUrl", contact.getThumbnailUrl());
                args.putString("contactName", contact.getContactName());

                // Replacing into frame_container and adding to the back stack means Back returns
                // here, rebuilding the view on this same instance.
                fragment = new MessagesFragment();
                fragment.setArguments(args);
                FragmentManager fragmentManager = getFragmentManager();

                if (fragment != null && fragmentManager != null) {
                    // commit throws IllegalStateException when called after the activity saved its
                    // state. The click is then dropped with only a log line.
                    try {
                        fragmentManager
                            .beginTransaction()
                            .replace(R.id.frame_container, fragment, "fragment_messages")
                            .addToBackStack("fragment_messages")
                            .commit();
                    } catch (IllegalStateException e) {
                        Log.d("unseen", "IllegalStateException");
                    }
                }
            }
        });

        // Multi-select is turned off only for folder 5. Every other folder gets the modal
        // multi-choice mode.
        if (folderId != 5) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

            listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Kept so the folders callback can invalidate this menu once the folders
                    // arrive, and cleared in onDestroyActionMode.
                    actionMode = mode;
                    getActionModeMenu(menu, folders, folderId);
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    CacheStorage cacheStorage = new CacheStorage(AppController.appContext);
                    // The item id is the target folder id, because getActionModeMenu uses each
                    // folder's id as its menu item id. This local shadows the field.
                    int folderId = item.getItemId();
                    // Moves the selection in the cache, drops those rows from the adapter, closes
                    // the mode, and broadcasts a folders update.
                    cacheStorage.moveContacts(folderId, adapter.getSelectedIds());
                    adapter.removeSelectedIds();
                    mode.finish();
                    Broadcast.updateFolders();
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Runs on invalidate, when the folders have arrived.
                    getActionModeMenu(menu, folders, folderId);
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    actionMode = null;
                    // Clears the adapter's own selection set, which toggleSelection builds up and
                    // getSelectedIds reads.
                    adapter.removeSelection();
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                      long id, boolean checked) {
                    // The title is the number of checked rows, for example 3 after three rows are
                    // ticked.
                    mode.setTitle("" + listView.getCheckedItemCount());
                    adapter.toggleSelection(position);
                }
            });
        }

        // Restore order: first the pause snapshot from this instance, then the system's saved
        // state. Either one holding a non-empty list skips the fetch, while a null or empty stored
        // list still fetches.
        Boolean needFetch = true;

        if (listViewState != null && listViewBundle != null) {
            Log.w("unseen", "loading listview from saved state");
            List<Contact> contacts = listViewBundle.getParcelableArrayList("contacts");

            if (contacts != null && contacts.size() > 0) {
                adapter.fillWithContacts(contacts);
                needFetch = false;
                // Only this branch restores the scroll position, because the saved-state branch
                // has no list state.
                listView.onRestoreInstanceState(listViewState);
            }
        } else if (savedInstanceState != null) {
            List<Contact> contacts = savedInstanceState.getParcelableArrayList("contacts");

            if (contacts != null &&  contacts.size() > 0) {
                adapter.fillWithContacts(contacts);
                needFetch = false;
            }
        }

        resultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Drops results that arrive after the fragment is detached from its activity.
                if (!isAdded()) return;

                // 1: loaded, 2: loaded without internet connection
                if (resultCode == 1 || resultCode == 2) {
                    // Any other result code leaves the list and the no-internet bar untouched.
                    ArrayList<Contact> contacts = resultData.getParcelableArrayList("contacts");
                    adapter.fillWithContacts(contacts);
                    listView.setVerticalScrollbarPosition(listView.getCount());

                    // The empty view is attached only after a load yields zero rows, so it is not
                    // shown before the first result.
                    if (listView.getCount() == 0) {
                        TextView emptyView = (TextView) rootView.findViewById(R.id.emptyView);
                        listView.setEmptyView(emptyView);
                    }

                    if (resultCode == 2) {
                        showNoInternetBar();
                    } else {
                        hideNoInternetBar();
                    }
                }
            }
        };

        if (needFetch) {
            cache.getContacts(folderId, resultReceiver);
        }

        return rootView;
    }

    @Override
    public void onRetry() {
        super.onRetry();

        // Both fields are null until onCreateView has run, so a retry before then does nothing.
        // Otherwise it repeats the full load with the same receiver.
        if (cache != null && resultReceiver != null) {
            cache.getContacts(folderId, resultReceiver);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the deleted folder (-4) inflates a menu. Its action_clear item is handled in
        // onOptionsItemSelected.
        if (folderId != null && folderId.equals(-4)) {
            inflater.inflate(R.menu.contacts, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        HTTP client = new HTTP();

        switch (item.getItemId()) {
            case R.id.action_clear:
                // Set before the request and regardless of its outcome, so the next onCreateView
                // clears the cached contacts of its folder either way.
                forceClearContacts = true;

                client.clearTrash(new CallbackJSON() {
                    @Override
                    public void onError(String message) {
                        if (!isAdded()) return;

                        Snackbar.make(coordinatorLayout, "Неудачно " + message, Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        if (!isAdded()) return;

                        // Only the adapter is emptied here, and the cached rows are cleared
                        // through forceClearContacts on the next view.
                        adapter.clear();
                        Snackbar.make(
                            coordinatorLayout,
                            getString(R.string.trash_cleared),
                            Snackbar.LENGTH_LONG
                        ).show();
                    }
                });

                break;
        }

        // Every item, action_clear included, is also passed on to super.
        return super.onOptionsItemSelected(item);
    }

    private BroadcastReceiver mUpdateContactsReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // The contact id is only logged, and the whole folder is reloaded into the adapter.
            int contactOid = intent.getIntExtra("contactOid", 0);
            Log.d("unseen", "new message for contactOid: " + contactOid);
            cache.getContacts(folderId, new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    ArrayList<Contact> contacts = resultData.getParcelableArrayList("contacts");
                    adapter.fillWithContacts(contacts);
                    Log.d("unseen", "contacts reloaded");
                }
            });
        }
    };

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.w("unseen", "onSaveInstanceState() ContactsFragment");

        if (adapter != null) {
            // Saves the adapter rows so a recreated fragment can fill the list without fetching.
            savedInstanceState.putParcelableArrayList("contacts", (ArrayList<Contact>)adapter.getContacts());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pause unregisters it, also when the view is kept for the return.
        Broadcast.registerUnique(mUpdateContactsReceiver, "update_contacts");
    }

    @Override
    public void onPause() {
        Broadcast.unregister(mUpdateContactsReceiver, "update_contacts");
        Log.w("unseen", "onPause() ContactsFragment");
        // Both fields stay on this instance and are read by the next onCreateView, unlike the
        // Bundle from onSaveInstanceState.
        listViewState = listView.onSaveInstanceState();

        if (adapter != null) {
            List<Contact> contacts = adapter.getContacts();
            listViewBundle = new Bundle();
            listViewBundle.putParcelableArrayList("contacts", (ArrayList<Contact>) contacts);
        }

        super.onPause();
    }

    /**
     * Rebuilds the move-to menu with one item per folder except the current one, using the folder
     * id as the item id. Folders 1, 2, -3 and -4 get fixed labels, and other folders get the
     * prefix plus their stored name. For example, current folder 2 with folders 1, 2 and -4 gives
     * items 1 and -4. While folders is null or empty it returns without touching the menu, and the
     * folders callback later invalidates the mode to fill it.
     */
    private void getActionModeMenu(Menu menu, ArrayList<Folder> folders, Integer currentFolderId) {
        if (menu == null || folders == null || folders.size() == 0) return;

        menu.clear();

        for (int i = 0 ; i < folders.size(); i++) {
            Folder f = folders.get(i);

            if (f.getId().equals(currentFolderId)) {
                continue;
            }

            String folderName = "";
            int iconRes = R.drawable.ic_folder_white_24dp;

            switch (f.getId()) {
                case 1:
                    folderName = "В Общую папку";
                    break;
                case 2:
                    folderName = "В Избранные";
                    iconRes = R.drawable.ic_favorite_white_24dp;
                    break;
                case -3:
                    folderName = "В Черный список";
                    iconRes = R.drawable.ic_block_white_24dp;
                    break;
                case -4:
                    folderName = "В Удаленные";
                    iconRes = R.drawable.ic_delete_white_24dp;
                    break;
                default:
                    folderName = "В " + f.getFolderName();
                    break;
            }

            MenuItem item = menu.add(0, f.getId(), 0, folderName);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setIcon(iconRes);
        }
    }
}
