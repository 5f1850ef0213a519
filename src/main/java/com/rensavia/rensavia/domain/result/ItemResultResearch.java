/*
 * Adds an id string to the member request fields.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultResearch extends ItemResultMember {


    /**
     * id : 1
     */

    public String id;
}
