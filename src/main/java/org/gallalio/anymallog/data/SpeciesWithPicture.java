/*
 * Contract for objects exposing a species uid and a picture path.
 */
package org.gallalio.anymallog.data;

public interface SpeciesWithPicture
{
    public String getSpeciesUid();
    public String getPrefferedPathToPicture();
}
