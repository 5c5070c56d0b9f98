/*
 * Part of the stand-in server (see StandInServer).
 */
package standin;

class Search {
    Search(StandInServer server) {
    }
}
