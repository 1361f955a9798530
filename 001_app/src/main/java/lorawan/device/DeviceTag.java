/*
 * Declares an empty package-private interface that defines no methods or constants.
 */
package lorawan.device;

interface DeviceTag {

}
