/*
 * transactional step OrmLiteSchemeManager runs when the stored schema version is below dbVersion:
 * it runs the upgrade hook, then records dbVersion, so a failure rolls back both
 */
package com.ralvera;

import java.sql.SQLException;
import java.util.concurrent.Callable;

final class UpgradeTask implements Callable<Void> {

    final OrmLiteSchemeManager owner;
    final int storedVersion;

    UpgradeTask(OrmLiteSchemeManager owner, int storedVersion) {
        this.owner = owner;
        this.storedVersion = storedVersion;
    }

    @Override
    public Void call() throws SQLException {
        owner.upgrade(owner.dbVersion, storedVersion);
        owner.storeVersion(owner.dbVersion);
        return null;
    }

}
