/*
 * Two media file kinds: Image and Sound.
 */
package org.gallalio.anymallog.enums;

public enum FileType
{
    Image, Sound
}
