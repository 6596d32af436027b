/*
 * Choices of which names a species search covers, each with a fixed numeric id (0, 1 or 2) for
 * converting to and from an int.
 */
package org.gallalio.anymallog.enums;

public enum SearchSpeciesNameConstraint
{
    All (0),
    LocalizedNames (1),
    ScientificNames (2);
    
    private int id = 0;
    
    private SearchSpeciesNameConstraint(int id)
    {
        this.id = id;
    }


    public int getId()
    {
        return id;
    }


    /**
     * Scans the constants by id; an unknown id such as 7 or -1 yields All instead of failing.
     */
    public static SearchSpeciesNameConstraint GetById(int id)
    {
        SearchSpeciesNameConstraint foundConstraint = SearchSpeciesNameConstraint.All;
        
        for(SearchSpeciesNameConstraint constraint : SearchSpeciesNameConstraint.values())
        {
            if(constraint.id == id)
            {
                foundConstraint = constraint;
                break;
            }
        }
        
        return foundConstraint;
    }
}
