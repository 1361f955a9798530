/*
 * Declares no members, so implementing it adds no methods to provide.
 */
package app.norlatix.ui;

interface ConfigPaneMarker {

	
}
