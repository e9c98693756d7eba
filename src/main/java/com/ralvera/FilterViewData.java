/*
 * Holds what the movie feed's filter header shows: a result count, an exactness flag and the set
 * of filter groups in use, compared, hashed and printed field by field.
 */
package com.ralvera;

import com.ralvera.android.ui.movie.filter.FilterGroup;

import java.util.TreeSet;

public final class FilterViewData {
    public final int count;
    public final boolean exact;
    public final TreeSet<FilterGroup> filteredBy;

    public FilterViewData(int count, boolean exact, TreeSet<FilterGroup> filteredBy) {
        this.count = count;
        this.exact = exact;
        this.filteredBy = filteredBy;
    }

    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof FilterViewData)) return false;
        FilterViewData other = (FilterViewData) o;
        // Asks the other object whether it accepts this one, so equality stays symmetric if a type
        // overrides canEqual; since this class is final, any FilterViewData passes.
        if (!other.canEqual(this)) return false;
        if (this.count != other.count) return false;
        if (this.exact != other.exact) return false;
        Object this$filteredBy = this.filteredBy;
        Object other$filteredBy = other.filteredBy;
        return this$filteredBy == null
                ? other$filteredBy == null
                : this$filteredBy.equals(other$filteredBy);
    }

    protected boolean canEqual(Object other) {
        return other instanceof FilterViewData;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        result = PRIME * result + this.count;
        // True and false add different constants; a null set adds 43, so two instances with null
        // sets hash alike, just as equals treats them as equal.
        result = PRIME * result + (this.exact ? 79 : 97);
        Object $filteredBy = this.filteredBy;
        return result * PRIME + ($filteredBy == null ? 43 : $filteredBy.hashCode());
    }

    public String toString() {
        return "FilterViewData(count=" + this.count + ", exact=" + this.exact + ", filteredBy=" + this.filteredBy + ")";
    }
}
