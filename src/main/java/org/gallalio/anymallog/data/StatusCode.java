/*
 * Three status levels; fromValue matches names case-insensitively and throws
 * IllegalArgumentException for anything else, including null.
 */
package org.gallalio.anymallog.data;

public enum StatusCode
{
    Ok, 
    Warning, 
    Error;
    
    
    public static StatusCode fromValue(String value) 
    {
        for (StatusCode statuscode: StatusCode.values()) 
        {
            if (statuscode.toString().equalsIgnoreCase(value))
            {
                return statuscode;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
