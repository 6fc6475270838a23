package com.elverel.domain;

import java.util.Objects;

/**
* A DTO used to store information about the last entity returned to the user that we currently support.
* The 'field' and 'value' are required to construct a clause that will return the result after that value
*   Ex
*     ID > 10
*     'title' > 'A very popular beer'
*     'datasourceName' < 'zyxfile.xlsx'
* Asc indicates direction to return results
* asc = true
*   'title' > 'A very popular beer'
* asc = false
*   'title' < 'A very popular beer'
*/
public class LastEntityCursor {

    /**
     * The fields are public and mutable. The no-arg constructor leaves field and value null and
     * asc false.
     */
    public String field;
    public String value;
    public boolean asc;

    public LastEntityCursor() {

    }

    public LastEntityCursor(String field, String value, boolean asc) {
        this.field = field;
        this.value = value;
        this.asc = asc;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (! (obj instanceof LastEntityCursor)) {
            return false;
        }
        LastEntityCursor other = (LastEntityCursor) obj;
        // Objects.equals on the boolean boxes both values first, which gives the same result as
        // ==.
        return Objects.equals(field, other.field) && Objects.equals(value, other.value) && Objects.equals(asc, other.asc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(field, value, asc);
    }
}
