/*
 * Part of the stand-in server (see StandInServer): contacts in folders and the conversations
 * between users. Its actions run under the server's lock.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

class Messaging {
    /** The fixed folders: general, favourites, blacklist, deleted, administration. */
    static final int[] FOLDERS = {1, 2, -3, -4, 5};
    static final String[] FOLDER_NAMES = {"Общая папка", "Избранные", "Черный список", "Удаленные", "Администрация"};

    /** A user's contact: the other user, the folder it is in, its unread messages. */
    static class Contact {
        final int id;
        final int oid;
        int folder = 1;
        int unread;
        int messages;
        long time = StandInServer.now();

        Contact(int id, int oid) {
            this.id = id;
            this.oid = oid;
        }
    }

    private final StandInServer server;
    /** owner's oid -> contact's oid -> contact */
    final Map<Integer, Map<Integer, Contact>> contacts = new HashMap<>();
    private int nextContactId = 1;

    Messaging(StandInServer server) {
        this.server = server;
        server.actions.put("GET_FOLDERS", call -> {
            JSONArray folders = new JSONArray();
            for (int i = 0; i < FOLDERS.length; i++) {
                int count = 0, messages = 0, unread = 0;
                for (Contact contact : contactsOf(call.user.oid).values()) {
                    if (contact.folder == FOLDERS[i]) {
                        count++;
                        messages += contact.messages;
                        unread += contact.unread;
                    }
                }
                folders.put(new JSONObject().put("id", FOLDERS[i]).put("name", FOLDER_NAMES[i])
                        .put("contacts_count", count).put("msgs_count", messages).put("new_msgs_count", unread));
            }
            return StandInServer.ok(folders);
        });
        server.actions.put("ANY_NEWS", call -> {
            Contact contact = contactsOf(call.user.oid).get(call.integer("corr_oid"));
            return StandInServer.ok(new JSONObject().put("new_messages", contact == null ? 0 : contact.unread));
        });
        server.userInfoParts.add((user, info) -> {
            int unread = 0;
            for (Contact contact : contactsOf(user.oid).values()) {
                unread += contact.unread;
            }
            info.put("unread_messages", String.valueOf(unread));
        });
    }

    Map<Integer, Contact> contactsOf(int owner) {
        return contacts.computeIfAbsent(owner, k -> new HashMap<>());
    }

    /** The owner's contact for the other user, made in folder 1 if there is none. */
    Contact contact(int owner, int other) {
        Map<Integer, Contact> list = contactsOf(owner);
        Contact contact = list.get(other);
        if (contact == null) {
            contact = new Contact(nextContactId++, other);
            list.put(other, contact);
        }
        return contact;
    }
}
