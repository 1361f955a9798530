package contracts;

/**
 * 
 * Purpose : Allow to discriminate contract object
 *         
 */
interface ContractMarker {}
