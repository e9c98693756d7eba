/*
 * An ORMLite preview row that extends TAttachment with an optional foreign link to its parent
 * PersistentAttachment. create copies a TAttachment into a new preview and sets the parent;
 * toAttachment copies the inherited fields back into a TFullAttachment. Equality and hashing use
 * only the inherited fields, so the parent link never affects them.
 */
package com.ralvera.client.cache.store;

import com.google.common.base.Function;
import com.ralvera.core.struct.TAttachment;
import com.ralvera.core.struct.TFullAttachment;
import com.ralvera.utils.Function2;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "preview")
public class PersistentPreview extends TAttachment {

    /**
     * canBeNull lets a preview row exist without a parent, and foreignAutoRefresh loads the parent
     * attachment when the preview is read.
     */
    @DatabaseField(columnName = "attachment_fk", canBeNull = true, foreign = true, foreignAutoRefresh = true)
    private PersistentAttachment attachment;

    public TAttachment toAttachment() {
        // The copy goes into a new TFullAttachment, which is returned through its TAttachment
        // type.
        return copy(this, new TFullAttachment());
    }

    public static PersistentPreview create( PersistentAttachment parent, TAttachment source ) {
        PersistentPreview result = copy(source, new PersistentPreview());
        // The parent is set after the inherited fields are copied from source.
        result.attachment = parent;

        return result;
    }

    @Override
    public boolean canEqual( final Object other ) {
        return other instanceof PersistentPreview;
    }

    @Override
    public boolean equals( final Object o ) {
        if (o == this) return true;
        if (!(o instanceof PersistentPreview)) return false;
        final PersistentPreview other = (PersistentPreview) o;
        if (!other.canEqual((Object) this)) return false;
        // Only the inherited fields decide equality; the parent attachment is ignored.
        if (!super.equals(o)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the inherited state, offset by 31.
        int result = super.hashCode() + 31;
        return result;
    }

    // =================================================================================================================
    // C L A S S E S
    // =================================================================================================================

    public static class ToAttachment implements Function<PersistentPreview, TAttachment> {

        @Override
        public TAttachment apply( PersistentPreview input ) {
            return input.toAttachment();
        }
    }

    public static class ToPersistentPreview implements Function2<PersistentAttachment, TAttachment, PersistentPreview> {

        @Override
        public PersistentPreview apply( PersistentAttachment left, TAttachment right ) {
            // Takes the parent first, so MoreFunctions.bind can fix the parent and map a
            // collection of TAttachment sources.
            return PersistentPreview.create(left, right);
        }
    }

    // =================================================================================================================
    // F I E L D S
    // =================================================================================================================

    public static final ToAttachment toAttachment = new ToAttachment();

    /**
     * Used by PersistentAttachment.create with the new attachment bound as the first argument.
     */
    public static final ToPersistentPreview create = new ToPersistentPreview();
}
