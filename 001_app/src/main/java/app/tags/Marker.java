/*
 * Declares an empty package-private interface with no members or behavior.
 */
package app.tags;

interface Marker {

}
