/*
 * Pairs a CommunicationType with an access level and a nonRestrictive flag. The one-argument
 * constructor leaves access as AccessType.Private and nonRestrictive false. With no setters, the
 * values are fixed once constructed.
 */
package org.gallalio.anymallog.data;

import org.gallalio.anymallog.enums.CommunicationType;

public class Type 
{
    private AccessType access = AccessType.Private;
    private boolean nonRestrictive = false;         
	private CommunicationType description = null;

	public Type(CommunicationType description)
	{
		this.description = description;
	}

	public Type(CommunicationType description, AccessType access, boolean nonRestrictive)
	{
		this(description);
        this.access = access;
        this.nonRestrictive = nonRestrictive;
	}

    public AccessType getAccess()
    {
        return access;
    }
    
    
    public boolean isNonRestrictive()
    {
        return nonRestrictive;
    }
	

    public CommunicationType getDescription()
    {
        return description;
    }    
}
