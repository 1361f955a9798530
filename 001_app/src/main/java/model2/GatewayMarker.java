package model2;

/**
 * 
 * Purpose : Allow to discriminate gateway objects
 * 
 *
 */
 interface GatewayMarker {}
