package org.gallalio.anymallog.data;

import de.soltevo.util.StringUtil;

import java.util.Comparator;

/**
 * Orders species by picture presence first, then by displayed name, then by alternative name.
 */
public class SpeciesInformationComparator implements Comparator<SpeciesInformation>
{
    public SpeciesInformationComparator()
    {
        // Nothing to do
    }


    public int compare(SpeciesInformation left, SpeciesInformation right)
    {
        // Sorts by picture, name and scientific name.
        int returnValue = 0;

        // If either side is null the result is 0, so a null compares as equal to anything.
        if((left != null) && (right != null))
        {
            // Sort by picture first 
            returnValue = orderByPicture(left.getPathToPicture(), right.getPathToPicture());
            if(returnValue == 0)
            {
                // Sort by name then
                returnValue = StringUtil.compareStrings(left.getDisplayedName(), right.getDisplayedName());
                if(returnValue == 0)
                {
                    // Last but not least sort by the scientific name
                    returnValue = StringUtil.compareStrings(left.getSpeciesAlternativeName(), right.getSpeciesAlternativeName());
                }
            }
        }

        return returnValue;
    }


    /**
     * A non-null path ranks before null, and a non-empty path before an empty one. So "" vs null
     * gives -1, and two non-empty paths give 0, which leaves the decision to the names.
     */
    private int orderByPicture(String left, String right)
    {
        // If 0 is returned the order is left open.
        // If a value less than 0 is returned left comes first,
        // else right comes first.
        int returnValue = 0;
        
        if(left != null && right == null)
            returnValue = -1;
        else if(left == null && right != null)
            returnValue = 1;
        else if(left != null && right != null)
        {
            // The non-empty path comes first.
            // If both are empty it doesn't matter.
            if(left.length() > 0 && right.length() == 0)
                returnValue = -1;
            else if(left.length() == 0 && right.length() > 0)
                returnValue = 1;
        }
        return returnValue;
    }
}
