/*
 * Six result codes; two share the MediaStore_ prefix.
 */
package org.gallalio.anymallog.enums;

public enum ResultCode
{
    Unkown,
    Ok,
    NotAuthorized,
    MediaStore_Duplicate,
    MediaStore_FileError,
    Error
}
