/*
 * Part of the stand-in server (see StandInServer): the stand-in's own small list of places and
 * metro stations, and the actions GET_COUNTRIES, GET_CITIES and GET_METRO.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Places {
    /** A country, region or city; a city's key is "country_region_city", a region's "country_region_0". */
    static class Place {
        final int id;
        final String name;
        final Place parent;
        final List<String> metro = new ArrayList<>();

        Place(int id, String name, Place parent, String... metro) {
            this.id = id;
            this.name = name;
            this.parent = parent;
            for (String station : metro) {
                this.metro.add(station);
            }
        }

        int level() {
            return parent == null ? 0 : parent.level() + 1;
        }

        String key() {
            Place region = level() == 2 ? parent : (level() == 1 ? this : null);
            Place country = region == null ? this : region.parent;
            return country.id + "_" + (region == null ? 0 : region.id) + "_" + (level() == 2 ? id : 0);
        }

        boolean within(Place other) {
            return this == other || (parent != null && parent.within(other));
        }

        /** "Москва, Россия" for a city, the name alone for a country. */
        String description() {
            return level() == 0 ? name : name + ", " + (level() == 2 ? parent.parent : parent).name;
        }
    }

    static final Map<Integer, Place> PLACES = new LinkedHashMap<>();

    static {
        Place russia = add(new Place(101, "Россия", null));
        Place moscowRegion = add(new Place(6675, "Москва и Московская обл.", russia));
        add(new Place(11, "Москва", moscowRegion, "Арбатская", "Киевская", "Таганская"));
        add(new Place(12, "Зеленоград", moscowRegion));
        Place spbRegion = add(new Place(6676, "Санкт-Петербург и Ленинградская обл.", russia));
        add(new Place(13, "Санкт-Петербург", spbRegion, "Невский проспект", "Василеостровская"));
        Place ukraine = add(new Place(102, "Украина", null));
        Place kievRegion = add(new Place(6677, "Киевская обл.", ukraine));
        add(new Place(14, "Киев", kievRegion, "Крещатик"));
    }

    private static Place add(Place place) {
        PLACES.put(place.id, place);
        return place;
    }

    /** The place of a key "country_region_city" (the deepest non-zero part), or of a plain id. */
    static Place byKey(String key) {
        String[] parts = key.split("_");
        for (int i = parts.length - 1; i >= 0; i--) {
            try {
                Place place = PLACES.get(Integer.parseInt(parts[i]));
                if (place != null) {
                    return place;
                }
            } catch (NumberFormatException e) {
                // not a place
            }
        }
        return null;
    }

    static String description(int id) {
        Place place = PLACES.get(id);
        return place == null ? "" : place.description();
    }

    Places(StandInServer server) {
        server.actions.put("GET_COUNTRIES", call -> {
            JSONArray options = new JSONArray();
            for (Place place : PLACES.values()) {
                if (place.level() == 0) {
                    options.put(option(String.valueOf(place.id), place.name));
                }
            }
            return StandInServer.ok(new JSONObject().put("options", options));
        });
        server.actions.put("GET_CITIES", call -> {
            // "1_1_1" (or any unknown key) lists the countries; a country its regions; a region its cities.
            Place parent = byKey(call.string("city_key"));
            JSONArray options = new JSONArray();
            for (Place place : PLACES.values()) {
                if (parent == null ? place.level() == 0 : place.parent == parent) {
                    options.put(option(place.key(), place.name));
                }
            }
            return StandInServer.ok(new JSONObject().put("options", options));
        });
        server.actions.put("GET_METRO", call -> {
            // The stations of the place and of the places within it.
            Place within = byKey(call.string("city_key"));
            JSONArray options = new JSONArray();
            for (Place place : PLACES.values()) {
                if (within != null && place.within(within)) {
                    for (String station : place.metro) {
                        options.put(option(place.id + "_" + place.metro.indexOf(station),
                                within == place ? station : station + " (" + place.name + ")"));
                    }
                }
            }
            return StandInServer.ok(new JSONObject().put("options", options));
        });
    }

    static JSONObject option(String key, String value) throws JSONException {
        return new JSONObject().put("k", key).put("v", value);
    }
}
