/*
 * Part of the stand-in server (see StandInServer): contacts in folders and the conversations
 * between users. Its actions run under the server's lock.
 *
 * A message is kept in both users' copies of the conversation, under the same msgid. Each side of
 * a conversation has its own poll channel; the other side's new messages, typing and the read
 * marks of one's own messages are published there as {"message":"SOME_NEWS"|"SYNC_READ_STATUS",
 * "object":{...}}.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Messaging {
    /** The fixed folders: general, favourites, blacklist, deleted, administration. */
    static final int[] FOLDERS = {1, 2, -3, -4, 5};
    static final String[] FOLDER_NAMES = {"Общая папка", "Избранные", "Черный список", "Удаленные", "Администрация"};
    /** Contacts and messages given at a time. */
    static final int PAGE = 25;

    /** One message as one side of the conversation keeps it. */
    static class Message {
        final long msgid;
        final boolean fromMe;
        final String text;
        final long time;
        final String uniqueId;
        boolean seen;

        Message(long msgid, boolean fromMe, String text, long time, String uniqueId) {
            this.msgid = msgid;
            this.fromMe = fromMe;
            this.text = text;
            this.time = time;
            this.uniqueId = uniqueId;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("msgid", msgid).put("msg", text).put("timestamp", time)
                    .put("seen", seen ? 1 : 0).put("from_me", fromMe ? 1 : 0).put("unique_id", uniqueId);
        }
    }

    /** A user's contact: the other user, the folder it is in, its unread messages. */
    static class Contact {
        final int id;
        final int oid;
        int folder = 1;
        int unread;
        final List<Message> messages = new ArrayList<>();
        long time = StandInServer.now();
        /** Set with time from one count that only grows: orders contacts within one second too. */
        long change;

        Contact(int id, int oid) {
            this.id = id;
            this.oid = oid;
        }

        /** Listed in its folder: the general folder lists only those one has written with. */
        boolean listedIn(int fid) {
            return folder == fid && (fid != 1 || !messages.isEmpty());
        }
    }

    private final StandInServer server;
    /** owner's oid -> contact's oid -> contact */
    final Map<Integer, Map<Integer, Contact>> contacts = new HashMap<>();
    private int nextContactId = 1;
    private long nextMsgId = 1;
    private long nextChange = 1;

    Messaging(StandInServer server) {
        this.server = server;
        server.actions.put("GET_FOLDERS", call -> {
            JSONArray folders = new JSONArray();
            for (int i = 0; i < FOLDERS.length; i++) {
                int count = 0, messages = 0, unread = 0;
                for (Contact contact : contactsOf(call.user.oid).values()) {
                    if (contact.listedIn(FOLDERS[i])) {
                        count++;
                        messages += contact.messages.size();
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
        server.actions.put("GET_CONTACTS", call -> {
            // Latest conversation first, a page from the offset.
            List<Contact> list = new ArrayList<>();
            for (Contact contact : contactsOf(call.user.oid).values()) {
                if (contact.listedIn(call.integer("fid"))) {
                    list.add(contact);
                }
            }
            list.sort((a, b) -> Long.compare(b.change, a.change));
            JSONArray page = new JSONArray();
            for (int i = Math.max(call.integer("offset"), 0); i < list.size() && page.length() < PAGE; i++) {
                page.put(json(call.user, list.get(i)));
            }
            return StandInServer.ok(page);
        });
        server.actions.put("GET_CONTACT_INFO", call -> {
            StandInServer.User other = server.user(call.integer("corr_oid"));
            if (other == null) {
                return StandInServer.error("Пользователь не найден");
            }
            Contact contact = contactsOf(call.user.oid).get(other.oid);
            return StandInServer.ok(new JSONObject().put("name", other.name)
                    .put("thumbnail_url", server.thumbnail(other)).put("last_online", lastOnline(other))
                    .put("channel", channel(call.user.oid, other.oid))
                    .put("folder_id", contact == null ? 1 : contact.folder));
        });
        server.actions.put("MOVE_CONTACTS", call -> {
            JSONArray ids = call.params.optJSONArray("ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                Contact contact = byId(call.user.oid, ids.optInt(i));
                if (contact != null) {
                    contact.folder = folder(call.integer("fid"));
                }
            }
            return StandInServer.ok(null);
        });
        server.actions.put("MOVE_CONTACT_BY_OID", call -> {
            if (server.user(call.integer("corr_oid")) == null) {
                return StandInServer.error("Пользователь не найден");
            }
            contact(call.user.oid, call.integer("corr_oid")).folder = folder(call.integer("fid"));
            return StandInServer.ok(null);
        });
        server.actions.put("MOVE_CONTACT_BY_ID", call -> {
            Contact contact = byId(call.user.oid, call.integer("corr_id"));
            if (contact == null) {
                return StandInServer.error("Контакт не найден");
            }
            contact.folder = folder(call.integer("fid"));
            return StandInServer.ok(null);
        });
        server.actions.put("CLEAR_TRASH", call -> {
            contactsOf(call.user.oid).values().removeIf(contact -> contact.folder == -4);
            return StandInServer.ok(null);
        });
        // The latest page, or those after from_msgid; the conversation is read.
        server.actions.put("GET_MESSAGES", call -> messages(call, false));
        // The page just before from_msgid, oldest first.
        server.actions.put("GET_HISTORY_MESSAGES", call -> messages(call, true));
        // Those after from_msgid; the conversation is read.
        server.actions.put("GET_NEW_MESSAGES", call -> messages(call, false));
        server.actions.put("SEND_MESSAGE_WITH_RETRY", call -> {
            StandInServer.User to = server.user(call.integer("corr_oid"));
            if (to == null || to == call.user || call.string("message").trim().isEmpty()) {
                return StandInServer.error("Сообщение не отправлено");
            }
            return send(call.user, to, call.string("message"), call.string("unique_id"));
        });
        server.actions.put("I_AM_TYPING", call -> {
            if (server.user(call.integer("corr_oid")) != null) {
                server.publish(channel(call.integer("corr_oid"), call.user.oid), news(0, 1, null));
            }
            return StandInServer.ok(null);
        });
        // Staff: say FROM_EMAIL TO_EMAIL TEXT, typing FROM_EMAIL TO_EMAIL, read READER_EMAIL OTHER_EMAIL.
        staff("say", words -> words.length < 4 ? "say FROM TO TEXT" : send(server.findUser(words[1]),
                server.findUser(words[2]), words[3], StandInServer.randomString(12)).toString());
        staff("typing", words -> {
            server.publish(channel(server.findUser(words[2]).oid, server.findUser(words[1]).oid), news(0, 1, null));
            return "typing sent";
        });
        staff("read", words -> {
            read(server.findUser(words[1]), contact(server.findUser(words[1]).oid, server.findUser(words[2]).oid));
            return "read";
        });
    }

    private interface StaffWork {
        String run(String[] words) throws JSONException;
    }

    /** A staff command that acts as users do (staff commands run under the server's lock). */
    private void staff(String name, StaffWork work) {
        server.staffCommands.put(name, words -> {
            try {
                server.findUser(words[1]).lastSeen = StandInServer.now();
                return work.run(words);
            } catch (JSONException e) {
                return "failed: " + e;
            }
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
            contact.change = nextChange++;
            list.put(other, contact);
        }
        return contact;
    }

    private Contact byId(int owner, int id) {
        for (Contact contact : contactsOf(owner).values()) {
            if (contact.id == id) {
                return contact;
            }
        }
        return null;
    }

    /** The folder asked for if it is one of the fixed ones, else the general folder. */
    private static int folder(int fid) {
        for (int folder : FOLDERS) {
            if (folder == fid) {
                return fid;
            }
        }
        return 1;
    }

    /** The poll channel of the owner's side of the conversation with the other user. */
    static String channel(int owner, int other) {
        return "chat" + owner + "_" + other;
    }

    /** "в сети" while online, else when last seen; "null" if never. */
    static String lastOnline(StandInServer.User user) {
        if (user.lastSeen == 0) {
            return "null";
        }
        return user.isOnline() ? "в сети" : "был(а) в сети "
                + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(user.lastSeen * 1000));
    }

    private JSONObject json(StandInServer.User owner, Contact contact) throws JSONException {
        StandInServer.User other = server.user(contact.oid);
        return new JSONObject().put("oid", contact.oid).put("id", contact.id).put("folder_id", contact.folder)
                .put("unread_messages", contact.unread).put("last_sync", StandInServer.now())
                .put("name", other.name).put("place_descr", Places.description(other.place))
                .put("last_online", lastOnline(other)).put("online_now", other.isOnline() ? 1 : 0)
                .put("thumbnail_url", server.thumbnail(other)).put("time", contact.time)
                .put("channel", channel(owner.oid, other.oid));
    }

    /** SOME_NEWS: the other side's new messages, or that it is typing. */
    private static JSONObject news(int arrived, int typing, JSONArray messages) throws JSONException {
        JSONObject object = new JSONObject().put("new_message_arrived", String.valueOf(arrived)).put("is_typing", typing);
        if (messages != null) {
            object.put("messages_list", messages);
        }
        return new JSONObject().put("message", "SOME_NEWS").put("object", object);
    }

    private JSONObject messages(StandInServer.Call call, boolean history) throws JSONException {
        Contact contact = byId(call.user.oid, call.integer("corr_id"));
        JSONArray list = new JSONArray();
        if (contact == null) {
            return StandInServer.ok(list);
        }
        long from = call.params.optLong("from_msgid", 0);
        List<Message> chosen = new ArrayList<>();
        for (Message message : contact.messages) {
            if (history ? message.msgid < from : message.msgid > from) {
                chosen.add(message);
            }
        }
        if (history || !call.params.has("from_msgid")) {
            chosen = chosen.subList(Math.max(chosen.size() - PAGE, 0), chosen.size());
        }
        for (Message message : chosen) {
            list.put(message.json());
        }
        if (!history) {
            read(call.user, contact);
        }
        return StandInServer.ok(list);
    }

    /** The reader has seen the other side's messages; the other side's channel is told. */
    private void read(StandInServer.User reader, Contact contact) throws JSONException {
        long last = 0;
        for (Message message : contact.messages) {
            if (!message.fromMe && !message.seen) {
                message.seen = true;
                last = message.msgid;
            }
        }
        contact.unread = 0;
        if (last == 0) {
            return;
        }
        for (Message message : contact(contact.oid, reader.oid).messages) {
            if (message.msgid <= last) {
                message.seen = true;
            }
        }
        server.publish(channel(contact.oid, reader.oid), new JSONObject().put("message", "SYNC_READ_STATUS")
                .put("object", new JSONObject().put("oid", reader.oid).put("msg_id", last)));
        server.push(server.user(contact.oid), new JSONObject().put("type", "sync_messages_read_status")
                .put("oid", String.valueOf(reader.oid)).put("msg_id", String.valueOf(last)));
    }

    /**
     * Stores the message in both conversations and tells the receiver's channel. The same
     * unique_id from the same sender is the same message: a retry gets its msgid again. A receiver
     * that blacklisted the sender refuses it for good (code -2).
     */
    private JSONObject send(StandInServer.User from, StandInServer.User to, String text, String uniqueId)
            throws JSONException {
        Contact mine = contact(from.oid, to.oid);
        for (Message message : mine.messages) {
            if (message.fromMe && message.uniqueId.equals(uniqueId)) {
                return sent(message);
            }
        }
        long now = StandInServer.now();
        Contact theirs = contactsOf(to.oid).get(from.oid);
        if (theirs != null && theirs.folder == -3) {
            return new JSONObject().put("code", -2)
                    .put("object", new JSONObject().put("timestamp", now).put("unique_id", uniqueId));
        }
        theirs = contact(to.oid, from.oid);
        Message message = new Message(nextMsgId++, true, text, now, uniqueId);
        Message copy = new Message(message.msgid, false, text, now, uniqueId);
        mine.messages.add(message);
        theirs.messages.add(copy);
        mine.time = now;
        theirs.time = now;
        mine.change = theirs.change = nextChange++;
        theirs.unread++;
        server.publish(channel(to.oid, from.oid), news(1, 0, new JSONArray().put(copy.json())));
        server.push(to, new JSONObject().put("type", "message").put("sender_oid", String.valueOf(from.oid))
                .put("sender_id", String.valueOf(theirs.id)).put("sender_name", from.name)
                .put("sender_pic", server.thumbnail(from)).put("msg", text));
        return sent(message);
    }

    private static JSONObject sent(Message message) throws JSONException {
        return StandInServer.ok(new JSONObject().put("msgid", message.msgid)
                .put("timestamp", message.time).put("unique_id", message.uniqueId));
    }
}
