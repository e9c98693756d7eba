/*
 * transactional step OrmLiteSchemeManager runs when the stored schema version exceeds dbVersion:
 * it runs the downgrade hook, then records dbVersion, so a failure rolls back both
 */
package com.ralvera;

import java.sql.SQLException;
import java.util.concurrent.Callable;

final class DowngradeTask implements Callable<Void> {

    final OrmLiteSchemeManager owner;
    final int storedVersion;

    DowngradeTask(OrmLiteSchemeManager owner, int storedVersion) {
        this.owner = owner;
        this.storedVersion = storedVersion;
    }

    @Override
    public Void call() throws SQLException {
        owner.downgrade(owner.dbVersion, storedVersion);
        owner.storeVersion(owner.dbVersion);
        return null;
    }

}
