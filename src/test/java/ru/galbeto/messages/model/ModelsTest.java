package ru.galbeto.messages.model;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertThrows;

/** The models as the server's JSON and a Parcel (an intent, a saved state) hand them on. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void aMessageWithoutItsIdIsRefusedAndTheAppLivesOn() {
        assertThrows(JSONException.class, () -> new ConversationMessage(new JSONObject("{\"msg\":\"Ау\"}")));
    }
}
