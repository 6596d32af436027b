/*
 * Enumerates access scopes, each holding a display string; fromValue maps text back to a constant
 * case-insensitively.
 */
package org.gallalio.anymallog.data;

/**
 * The access type
 */
public enum AccessType {
	Public ("Public"),
	Private ("Private"),
	All ("All");
	
	private final String value;
	
	private AccessType(String value) {
		this.value = value;
	}
	
	public String value() {
		return this.value;
	}
	
	public static AccessType fromValue(String value){
		// Unmatched or null input yields Private rather than null, e.g. "ALL" gives All, "x" gives
		// Private.
		AccessType returnValue = AccessType.Private;
		for (AccessType accessType : AccessType.values()) {
			if (accessType.value.equalsIgnoreCase(value)){
				returnValue = accessType;
				break;
			}
		}
		return returnValue;
	}
}
