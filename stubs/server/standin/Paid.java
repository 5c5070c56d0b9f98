/*
 * Part of the stand-in server (see StandInServer).
 */
package standin;

class Paid {
    Paid(StandInServer server) {
    }
}
