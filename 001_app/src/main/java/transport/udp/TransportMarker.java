/*
 * Declares an empty package-private interface in the UDP transport package, without members.
 */
package transport.udp;

interface TransportMarker {
}
