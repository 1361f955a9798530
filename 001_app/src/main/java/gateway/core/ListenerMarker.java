/*
 * Declares an empty package-private interface, visible only inside gateway.core, with no members.
 */
package gateway.core;

interface ListenerMarker {
}
