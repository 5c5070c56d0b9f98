/*
 * Builds models from server JSON or from constructors, writes them through the parcel helper, and
 * reads them back with each CREATOR to check that the fields survive. A model whose JSON lacks a
 * key it requires must throw JSONException. Incomplete or null input must still parcel and
 * unparcel without error.
 */
package ru.galbeto.messages.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

/** The models as the server's JSON and a Parcel (an intent, a saved state) hand them on. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /** The model written to a Parcel, ready to be read back. */
    private static Parcel parcel(Parcelable model) {
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        // Writing leaves the data position at the end, so without rewinding, createFromParcel
        // would start reading past the written fields.
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void aProfileFromTheServerSurvivesAParcel() throws Exception {
        // The name is Cyrillic, so this also covers non-ASCII text surviving the string write and
        // read.
        Anketa back = (Anketa) Anketa.CREATOR.createFromParcel(parcel(new Anketa(new JSONObject("{\"id\":7,\"name\":\"Борис\"}"))));
        assertEquals("Борис", back.getName());
    }

    @Test
    public void aMessageWithoutItsIdIsRefusedAndTheAppLivesOn() {
        // Only "msgid" is left out here, and that alone is enough for the constructor to throw.
        assertThrows(JSONException.class, () -> new ConversationMessage(new JSONObject("{\"msg\":\"Ау\"}")));
    }

    @Test
    public void anIncompleteMessageFromTheServerSurvivesAParcelAsSent() throws Exception {
        ConversationMessage message = new ConversationMessage(new JSONObject("{\"msgid\":5}"));
        // The JSON carries only "msgid", yet getSend reads back as 1 after the round trip. The
        // test pins that value as the one an incomplete server message ends up with.
        assertEquals(Integer.valueOf(1), ((ConversationMessage) ConversationMessage.CREATOR.createFromParcel(parcel(message))).getSend());
    }

    @Test
    public void aParcelledMessageKeepsWhoWroteItAndItsDay() {
        ConversationMessage message = new ConversationMessage(5L, "Ау", 1, 1700000000L, 0, 1, "u1");
        ConversationMessage back = (ConversationMessage) ConversationMessage.CREATOR.createFromParcel(parcel(message));
        assertEquals(message.getFromMe(), back.getFromMe());
        assertEquals(message.getDate(), back.getDate());
    }

    @Test
    public void aContactWithAMissingKeySurvivesAParcel() throws Exception {
        // An empty JSON object gives a contact that parcels cleanly and reads back as not online.
        assertFalse(((Contact) Contact.CREATOR.createFromParcel(parcel(new Contact(new JSONObject("{}"))))).isOnline());
    }

    @Test
    public void photosMadeWithoutAnAnswerSurviveAParcel() {
        // The cast picks the JSONObject constructor for the null argument. The test expects such
        // photos to come back invalid rather than fail while being parcelled.
        UserCategorizedPhotos photos = new UserCategorizedPhotos((JSONObject) null);
        assertFalse(((UserCategorizedPhotos) UserCategorizedPhotos.CREATOR.createFromParcel(parcel(photos))).isValid());
    }
}
