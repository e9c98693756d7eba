/*
 * Extends the core DatabaseHelper with two app-specific migrations that run inside its schema
 * hooks. When the schema is first created, media items from a legacy SQLite database are copied
 * into this connection source and the old file is deleted. On upgrade, wiped-chat opponent IDs
 * kept in SharedPreferences are inserted as WipedChat rows when the version range includes 3. Both
 * migrations take the Context from the WiperApplication singleton, which must therefore exist
 * before schema work runs.
 */
package com.ralvera.android.app.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Supplier;
import com.google.common.collect.Sets;
import com.ralvera.android.app.BuildInfo;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.android.MediaStorageDBSQLiteHelper;
import com.ralvera.client.chat.WipedChat;
import com.ralvera.client.media.storage.MediaItemMigrator;
import com.ralvera.core.db.DatabaseHelper;
import com.ralvera.AccountId;
import com.ralvera.utils.CodeStyle;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WiperDatabaseHelper extends DatabaseHelper {

    private final static Logger log = LoggerFactory.getLogger(WiperDatabaseHelper.class);


    protected WiperDatabaseHelper(Supplier<ConnectionSource> connectionSupplier) {
        super(connectionSupplier);
    }


    @Override
    protected void upgradeSchema(long currentVersion, long oldVersion) throws SQLException {
        super.upgradeSchema(currentVersion, oldVersion);

        // Both ends are inclusive. For an upgrade from 2 to 4, the loop visits 2, 3 and 4, and the
        // copy runs once. An upgrade starting at 3 also runs it.
        for (long version = oldVersion; version <= currentVersion; version++) {
            if (version == 3) {
                // Migrating WipedChats from SharedPreferences to database
                Migrations.copyWipedChats(
                        WiperApplication.getInstance().getBaseContext(),
                        getWipedChatsDAOSupplier().get()
                );
            }
        }
    }

    @Override
    protected void createSchema() throws SQLException {
        super.createSchema();
        // Runs after the base tables are created, so the migrator writes into an existing schema.
        Migrations.migrateLegacyMediaStorageDB(WiperApplication.getInstance().getBaseContext(), this);
    }


    public static DatabaseHelper of(Supplier<ConnectionSource> connectionSupplier) {
        return new WiperDatabaseHelper(connectionSupplier);
    }


    protected static class Migrations {
        /**
         * Preference key holding the set of opponent IDs in the old storage.
         */
        private final static String OPPONENTS_WIPED = "opponents_wiped";

        private Migrations() {
            CodeStyle.noop();
        }


        private static void migrateLegacyMediaStorageDB(Context context, DatabaseHelper databaseHelper) throws SQLException {
            log.debug("Migrating old media database...");
            if (MediaStorageDBSQLiteHelper.isDatabaseExists(context)) {
                ConnectionSource srcConnOldDatabase =
                        new AndroidConnectionSource(new MediaStorageDBSQLiteHelper(context));

                // The old source is closed in finally even when migration throws. The exception
                // then propagates, the delete below is skipped, and the legacy file remains.
                try {
                    MediaItemMigrator.migrate(srcConnOldDatabase, databaseHelper.getConnectionSource());
                } finally {
                    srcConnOldDatabase.closeQuietly();
                }

                context.deleteDatabase("tracks.db");
                log.debug("Old database migrated well!");
            } else {
                log.debug("No legacy database found, nothing to migrate!");
            }
        }


        private static void copyWipedChats(Context context, Dao<WipedChat, AccountId> dao) {
            BuildInfo buildInfo = WiperApplication.getInstance().getBuildInfo();
            // Preferences file named after the package name plus ".wipe".
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences(buildInfo.getPackageName() + ".wipe", Context.MODE_PRIVATE);

            copyWipedChatsToDB(sharedPreferences, dao);
        }

        protected static void copyWipedChatsToDB(SharedPreferences sharedPreferences, Dao<WipedChat, AccountId> dao) {
            // A missing key yields an empty set. Then the count is 0, which equals the size, so
            // the key is removed with no effect.
            Set<String> opponentIDs = sharedPreferences.getStringSet(OPPONENTS_WIPED, Sets.<String>newHashSet());

            try {
                int migratedItemsCount = dao.callBatchTasks(WipedChatsBatchInsertTask.of(dao, opponentIDs));

                // The key is cleared only if every ID produced a row. For example, 5 IDs with 4
                // rows created leaves the preference in place. Any exception is logged and the
                // preferences are left untouched.
                if (migratedItemsCount == opponentIDs.size()) {
                    sharedPreferences.edit().remove(OPPONENTS_WIPED).apply();
                }
            } catch (Exception ex) {
                log.error("failed to migrate opponents_wiped, {}", ex);
            }

        }


        /**
         * Inserts one WipedChat per stored ID, always with opponentWiped set to true. It returns
         * the sum of the row counts reported by dao.create.
         */
        private static class WipedChatsBatchInsertTask implements Callable<Integer> {

            private final Dao dao;
            private final Set<String> opponentIDs;


            @Override
            public Integer call() throws SQLException {
                int migratedItemsCount = 0;

                for (String accountID : opponentIDs) {
                    migratedItemsCount += dao.create(new WipedChat(
                            AccountId.fromString(accountID), true));
                }

                return migratedItemsCount;
            }


            private WipedChatsBatchInsertTask(Dao dao, Set<String> opponentIDs) {
                this.dao = dao;
                this.opponentIDs = opponentIDs;
            }

            public static WipedChatsBatchInsertTask of(Dao dao, Set<String> opponentIDs) {
                return new WipedChatsBatchInsertTask(dao, opponentIDs);
            }
        }
    }
}
