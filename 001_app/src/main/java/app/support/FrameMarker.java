/*
 * Declares an empty interface, visible only within app.support, with no members.
 */
package app.support;

interface FrameMarker {
}
