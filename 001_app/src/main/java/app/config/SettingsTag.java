/*
 * Declares an empty interface, visible only within app.config, with no methods or constants.
 */
package app.config;

interface SettingsTag {
}
