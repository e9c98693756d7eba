package com.ralvera;

import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * Called as upgrade(codeVersion, storedVersion). Afterwards it stores the code's version, so the
 * next start sees the two as equal.
 */
final class UpgradeTask implements Callable<Void> {

    final OrmLiteSchemeManager owner;
    final int targetVersion;

    UpgradeTask(OrmLiteSchemeManager owner, int targetVersion) {
        this.owner = owner;
        this.targetVersion = targetVersion;
    }

    @Override
    public Void call() throws SQLException {
        owner.upgrade(owner.dbVersion, targetVersion);
        owner.storeVersion(owner.dbVersion);
        return null;
    }

}
