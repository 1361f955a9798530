package fr.cytafen.gateway;

/**
 * 
 * Purpose : Allow to discriminate gateway objects
 * 
 *
 */
interface ControllerMarker {}
