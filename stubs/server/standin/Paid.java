/*
 * Part of the stand-in server (see StandInServer): the paid services (gallery places, top
 * placement, VIP), charged to the user's coins.
 */
package standin;

import java.util.HashMap;
import java.util.Map;

class Paid {
    /** user's oid -> when the profile was last made top (seconds) */
    final Map<Integer, Long> topSince = new HashMap<>();

    Paid(StandInServer server) {
    }

    /** When the user was last made top; 0 if never. Search lists later ones first. */
    long topSince(int oid) {
        Long since = topSince.get(oid);
        return since == null ? 0 : since;
    }
}
