/*
 * Adds four ORMLite tables (chats, downloaded attachments, local contacts, rooms) to the base app
 * database helper and moves older data into them. On first creation it builds all four, then
 * copies a legacy tracks database, when one exists, and deletes it. On upgrade it walks each
 * version step from old to new, creating the table introduced at that step and importing legacy
 * data: wiped opponents from shared preferences and archived contacts from a JSON file in the
 * cache directory. Each table's DAO comes from a DaoSupplier bound to this helper.
 */
package com.ralvera;

import com.google.common.collect.FluentIterable;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralvera.android.app.WiperApplication;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaDatabaseHelper extends AppDatabaseHelper {
	static final Logger log = LoggerFactory.getLogger(MediaDatabaseHelper.class);

	final DaoSupplier<ChatEntity, String> chatDaoHolder = DaoSupplier.create(this, ChatEntity.class);
	final DaoSupplier<DownloadedAttachment, String> attachmentDaoHolder = DaoSupplier.create(this, DownloadedAttachment.class);
	final DaoSupplier<LocalContactInfo, AccountId> contactDaoHolder = DaoSupplier.create(this, LocalContactInfo.class);
	final DaoSupplier<LocalRoomInfo, FlakeId> roomDaoHolder = DaoSupplier.create(this, LocalRoomInfo.class);

	private final CacheDirectories storage;

	/**
	 * Construction goes only through create; a null storage is rejected at once.
	 */
	private MediaDatabaseHelper( Supplier<ConnectionSource> connection, CacheDirectories storage){
		super(connection);
		this.storage = Preconditions.checkNotNull(storage);
	}

	public static MediaDatabaseHelper create( Supplier<ConnectionSource> connection, CacheDirectories storage){
		return new MediaDatabaseHelper(connection, storage);
	}

	@Override
	public void createTables() throws SQLException {
		super.createTables();

		ConnectionSource connection = getConnection();
		createTable(connection, chatDaoHolder);
		createTable(connection, attachmentDaoHolder);
		createTable(connection, contactDaoHolder);
		createTable(connection, roomDaoHolder);
	
		
		Context context = WiperApplication.getInstance().getBaseContext();

		log.debug("Migrating old media database...");

		// Runs only when the legacy tracks database exists; the old source is closed before its
		// file is deleted.
		if(TracksDatabaseHelper.hasDatabase(context)){
			ConnectionSource oldDatabase = new AndroidConnectionSource(new TracksDatabaseHelper(context));
			MediaMigration.migrate(oldDatabase, getConnection());
			oldDatabase.close();

			// Deletion follows migrate, so a migration that throws leaves the old database in
			// place.
			context.deleteDatabase("tracks.db");

			log.debug("Old database migrated well!");
		} else {
			log.debug("No legacy database found, nothing to migrate!");
		}
	}

	@Override
	public void upgrade(int oldVersion, int newVersion) throws SQLException {
		super.upgrade(oldVersion, newVersion);

		log.info("Migrating from {} to {}", oldVersion, newVersion);

		// Each pass handles the step from version to version plus one; upgrading from 5 to 14, for
		// example, runs cases 6 and 13 in that order, and versions without a case do nothing.
		for(int version = oldVersion; version < newVersion; version++){
			switch(version){
				case 2:
					Context context = WiperApplication.getInstance().getBaseContext();
					Dao<WipedChat, AccountId> dao = wipedChatDao.createDao();

					final SharedPreferences prefs = context.getSharedPreferences(
						WiperApplication.getInstance().getConfig().packageName + ".wipe", Context.MODE_PRIVATE
					);

					// A missing preference gives an empty set, which writes no rows, matches the
					// zero count and so removes the key.
					Set<String> wiped = prefs.getStringSet("opponents_wiped", new HashSet<String>());

					try{
						// callBatchTasks runs the importer as one batch and returns its summed
						// count of changed rows.
						int count = dao.callBatchTasks(LegacyContacts.LegacyContactImporter.of(dao, wiped));
						// The preference is removed only when the changed-row count equals the
						// number of stored ids; otherwise it is kept.
						if(count == wiped.size()){
							prefs.edit().remove("opponents_wiped").apply();
						}
					} catch(Exception e){
						// The failure is logged and not rethrown, so the remaining version steps
						// still run.
						log.error("failed to migrate opponents_wiped, {}", e);
					}
					break;
				case 6:
					createTable(getConnection(), chatDaoHolder);
					break;
				case 13:
					createTable(getConnection(), attachmentDaoHolder);
					break;
				case 16:
					createTable(getConnection(), contactDaoHolder);

					ConnectionSource connection = getConnection();
					Dao<LocalContactInfo, AccountId> store = contactDaoHolder.createDao();
					final CacheDirectories cacheDirs = this.storage;

					// The whole import is one transaction, so a failure on any contact rolls back
					// every insert taken from the file.
					TransactionManager.callInTransaction(connection, new Callable<Void>() {
						@Override
						public Void call() throws SQLException {
							File legacyFile = LegacyContacts.contactsFile(cacheDirs);
							log.debug("Legacy contacts info: {}, exists: {}", legacyFile.getAbsolutePath(), legacyFile.isFile());

							JsonFilePersister<String> reader = new JsonFilePersister<String>(
									LegacyContacts.contactsFile(cacheDirs), String.class);

							// Each stored string is parsed into an AccountId and mapped to an
							// archived LocalContactInfo before insertion.
							for(LocalContactInfo entity: FluentIterable.from(reader.readAll()).transform(AccountId.PARSER).transform(archivedToContact)){
								log.debug("Migrating archived contact: {}", entity.getID());
								store.create(entity);
							}

							return GeneralUtils.nullVoid;
						}
					});

					// Runs only after the transaction returns; an exception from the import skips
					// the deletion and leaves upgrade.
					FileUtils.delete(LegacyContacts.contactsFile(cacheDirs));


					break;
				case 24:
					createTable(getConnection(), roomDaoHolder);
					break;
			}
		}
	}

	@Override
	public void dropTables() throws SQLException {
		super.dropTables();

		// Each DAO is created only to obtain its entity class; the true flag makes dropTable
		// ignore errors such as a table that is not there.
		TableUtils.dropTable(getConnection(), chatDaoHolder.createDao().getDataClass(), true);
		TableUtils.dropTable(getConnection(), attachmentDaoHolder.createDao().getDataClass(), true);
		TableUtils.dropTable(getConnection(), contactDaoHolder.createDao().getDataClass(), true);
		TableUtils.dropTable(getConnection(), roomDaoHolder.createDao().getDataClass(), true);
	}

	static final Function<AccountId, LocalContactInfo> archivedToContact = new ArchiveMapper();

	static final class ArchiveMapper implements Function<AccountId, LocalContactInfo> {
		@Override
		public LocalContactInfo apply(AccountId id){
			// Every contact migrated from the legacy file is marked archived.
			return new LocalContactInfo(id).setArchived(true);
		}
	}


	public static final class LegacyContacts {
		static File contactsFile( CacheDirectories cacheDirs){
			return new File(cacheDirs.getCacheDir(), "contacts.dat");
		}

		static final class LegacyContactImporter implements Callable<Integer> {
			private final Dao<WipedChat, AccountId> writer;
			private final Set<String> wipedIds;

			private LegacyContactImporter( Dao<WipedChat, AccountId> writer, Set<String> wipedIds){
				this.writer = writer;
				this.wipedIds = wipedIds;
			}

			public static LegacyContactImporter of( Dao<WipedChat, AccountId> writer, Set<String> wipedIds){
				return new LegacyContactImporter(writer, wipedIds);
			}

			@Override
			public Integer call() throws SQLException {
				int imported = 0;
				for (String key : this.wipedIds) {
					// An id that fails to parse throws, which ends the batch; the caller logs it
					// and keeps the preference.
					WipedChat entity = new WipedChat(AccountId.parse(key), true);
					// createOrUpdate inserts or overwrites the WipedChat for the id, and its
					// changed-line count is summed for the caller's comparison with the set size.
					imported += writer.createOrUpdate(entity).getNumLinesChanged();
				}
				return imported;
			}
		}
	}

}
