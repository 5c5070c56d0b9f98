/*
 * Part of the stand-in server (see StandInServer).
 */
package standin;

class Profiles {
    Profiles(StandInServer server) {
    }
}
