/*
 * Lists the kinds of communication message, most as Request/Response pairs, along with None. Each
 * constant maps to a fixed string. getTypeAsString turns a constant into its string, and
 * getTypeFromString turns a string back into a constant.
 */
package org.gallalio.anymallog.enums;

/**
 * Each constant carries its own string, which often differs from the constant name. For example,
 * ListGallalioPicturesRequest maps to "listanymalspistures_request". Only that string is matched
 * when parsing.
 */
public enum CommunicationType
{
        /**
         * None is both a real constant, matched by the string "None", and the result for any
         * unmatched string, so callers can't tell the two apart.
         */
        None ("None"),
        UploadRequest ("upload_request"),
        SpecieslistRequest ("specieslist_request"),
        SpeciesconfigurationRequest ("speciesconfiguration_request"),
        StatusResponse ("status_response"),
        SpecieslistResponse ("specieslist_response"),
        SpeciesconfigurationResponse ("speciesconfiguration_response"),
        OfflineContentRequest("offlinecontent_request"),
        OfflineContentResponse("offlinecontent_response"),
        PrepareOfflineContentRequest("prepareofflinecontent_request"),
        SearchSpeciesRequest("searchspecies_request"),
        SearchSpeciesResponse("searchspecies_response"),
        LatestSightingsRequest("latestsightings_request"),
        LatestSightingsResponse("latestsightings_response"),
        IsDeviceRegisteredRequest("isdeviceregistered_request"),
        IsDeviceRegisteredResponse("isdeviceregistered_response"),
        ListGallalioPicturesRequest("listanymalspistures_request"),
        ListGallalioPicturesResponse("listanymalspistures_response"),
        SightingsRequest ("sightings_request"),
        SightingsResponse ("sightings_response"),
        ListLogFormsRequest("listlogforms_request"),
        ListLogFormsResponse("listlogforms_response"),
        LoadLogFormRequest("loadlogform_request"),
        LoadLogFormResponse("loadlogform_response"),
        LoadSpeciesNuidsRequest("loadspeciesnuids_request"),
        LoadSpeciesNuidsResponse("loadspeciesnuids_response");
        

        /**
         * Set once by the constructor and never changed; every constant's string in the list is
         * distinct, so the reverse lookup is unambiguous.
         */
        private String valueAsString = null;


        private CommunicationType(String valueAsString)
        { 
        	this.valueAsString  = valueAsString;
        }


        /**
         * Case-sensitive exact match: "upload_request" gives UploadRequest, while "Upload_Request"
         * or null gives None. Unlike StatusCode.fromValue, it never throws.
         */
        public static CommunicationType getTypeFromString(String typeAsString)
        {
            CommunicationType type = None;
            for(CommunicationType current : CommunicationType.values()) 
            {
                if(current.valueAsString.equals(typeAsString))
                {
                    type = current;
                    break;
                }
            }
            return type;
        }
        
        
        public String getTypeAsString()
        {
            return valueAsString;
        }
}
