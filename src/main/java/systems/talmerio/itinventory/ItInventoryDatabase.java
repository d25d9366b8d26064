/*
 * Keeps workflow definitions in a single SQLite table stored in the app's storage directory and
 * converts rows to and from Workflow objects. The constructor opens the file, creates the original
 * table if it is absent and then adds any later columns, so every query below can assume the full
 * current schema. getWorkflows reads all rows sorted by title, insertReplaceWorkflow writes a
 * whole Workflow by id, insertNewWorkflow adds a row with only a title, and removeWorkflow deletes
 * by id. The object holds the open database until close is called.
 */
package systems.talmerio.itinventory;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import systems.talmerio.itinventory.Entity.Workflow;
import systems.talmerio.itinventory.Entity.WorkflowCustomField;

class ItInventoryDatabase {
    Context context;
    private SQLiteDatabase db;

    ItInventoryDatabase(Context ctx) {
        context = ctx;
        // Mode 0 and a null cursor factory open the file at the storage path with default
        // settings.
        db = context.openOrCreateDatabase(getStorage().getPath(), 0, null);
        // Creates only the first-version columns and leaves an existing table untouched;
        // upgradeDatabase must follow to add the newer columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS Workflow (id INTEGER PRIMARY KEY AUTOINCREMENT, title VARCHAR, setPurpose INTEGER, setCmdbStatus INTEGER, setDescription INTEGER, setAccount INTEGER, setLocation INTEGER, setContact INTEGER, valuePurpose VARCHAR, valueCmdbStatus VARCHAR, valueDescription VARCHAR, valueAccount VARCHAR, valueLocation VARCHAR, valueContact VARCHAR)");
        upgradeDatabase();
        StorageManager.scanFile(getStorage(), ctx);
    }
    private boolean isColumnExists(String tableName, String columnToFind) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        if (null != c) {
            int columnIndex = c.getColumnIndex("name");
            while (c.moveToNext()) {
                String name = c.getString(columnIndex);
                if (columnToFind.equalsIgnoreCase(name)){
                    c.close();
                    return true;
                }
            }
            c.close();
        }
        return false;
    }
    /**
     * Steps run in order from v2 to v6. Each step tests for a column it adds and runs only when
     * that column is missing, so repeated calls change nothing once the latest layout exists.
     */
    private void upgradeDatabase() {
        if (!isColumnExists("Workflow", "setCategory")) {
            Log.i("DBSchemaUpgrade", "Now upgrading DB to v2...");
            db.execSQL("ALTER TABLE Workflow ADD COLUMN setCategory INTEGER;");
            db.execSQL("ALTER TABLE Workflow ADD COLUMN valueCategory VARCHAR;");
        }
        if (!isColumnExists("Workflow", "setInventoryDone")) {
            Log.i("DBSchemaUpgrade", "Now upgrading DB to v3...");
            db.execSQL("ALTER TABLE Workflow ADD COLUMN setInventoryDone INTEGER;");
        }
        if (!isColumnExists("Workflow", "valueCustomCategory")) {
            Log.i("DBSchemaUpgrade", "Now upgrading DB to v4...");
            db.execSQL("ALTER TABLE Workflow ADD COLUMN valueCustomCategory VARCHAR;");
            db.execSQL("ALTER TABLE Workflow ADD COLUMN valueCustomField VARCHAR;");
            db.execSQL("ALTER TABLE Workflow ADD COLUMN valueCustomFieldIsCountingField INTEGER;");
            db.execSQL("ALTER TABLE Workflow ADD COLUMN valueCustomValue VARCHAR;");
        }
        if (!isColumnExists("Workflow", "askForLocation")) {
            Log.i("DBSchemaUpgrade", "Now upgrading DB to v5...");
            db.execSQL("ALTER TABLE Workflow ADD COLUMN askForLocation INTEGER;");
        }
        // The v6 step is keyed on askForWorkplace, the last of its three columns.
        if (!isColumnExists("Workflow", "askForWorkplace")) {
            Log.i("DBSchemaUpgrade", "Now upgrading DB to v6...");
            // These columns carry defaults, so rows that existed before this step read 0 and an
            // empty string instead of NULL.
            db.execSQL("ALTER TABLE Workflow ADD COLUMN setWorkplace INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE Workflow ADD COLUMN valueWorkplace VARCHAR DEFAULT '';");
            db.execSQL("ALTER TABLE Workflow ADD COLUMN askForWorkplace INTEGER DEFAULT 0;");
        }
    }

    /**
     * Every method here uses the same handle, so later calls on this object fail once it is
     * closed.
     */
    void close() {
        db.close();
    }
    
    /**
     * The database file name is fixed; its directory comes from StorageManager.
     */
    private File getStorage() {
        File dir = StorageManager.getStorage(context);
        return StorageManager.getFileInDir(dir, "itinventory.sqlite");
    }

    /**
     * Returns the workflows ordered by title, an empty list when the table has no rows, or null if
     * SQLite raises an error while reading; the finally block closes the cursor in every case.
     */
    ArrayList<Workflow> getWorkflows() {
        Cursor cursor = db.rawQuery("SELECT * FROM Workflow ORDER BY title", null);
        ArrayList<Workflow> array = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<WorkflowCustomField> customFields = new ArrayList<>();
                    // At most one custom field is stored per row. It is attached only when both
                    // its category and its field name are non-null and not blank after trimming;
                    // otherwise the list stays empty. For example, a category "Hardware" with a
                    // field of "   " yields no custom field.
                    if ((cursor.getString(cursor.getColumnIndex("valueCustomCategory")) != null
                            && !cursor.getString(cursor.getColumnIndex("valueCustomCategory")).trim().isEmpty())
                            && (cursor.getString(cursor.getColumnIndex("valueCustomField")) != null
                            && !cursor.getString(cursor.getColumnIndex("valueCustomField")).trim().isEmpty())) {
                                customFields.add(new WorkflowCustomField(cursor.getString(cursor.getColumnIndex("valueCustomCategory")),
                                        cursor.getString(cursor.getColumnIndex("valueCustomField")),
                                        cursor.getString(cursor.getColumnIndex("valueCustomValue")),
                                        cursor.getInt(cursor.getColumnIndex("valueCustomFieldIsCountingField")) != 0));
                    }
                    // Integer flag columns become booleans by comparison with zero, so any
                    // non-zero value reads as true.
                    array.add(new Workflow(
                            cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getString(cursor.getColumnIndex("title")),
                            cursor.getInt(cursor.getColumnIndex("setInventoryDone")) != 0,
                            cursor.getInt(cursor.getColumnIndex("setCategory")) != 0,
                            cursor.getInt(cursor.getColumnIndex("setPurpose")) != 0,
                            cursor.getInt(cursor.getColumnIndex("setCmdbStatus")) != 0,
                            cursor.getInt(cursor.getColumnIndex("setDescription")) != 0,
                            cursor.getInt(cursor.getColumnIndex("setAccount")) != 0,
                            cursor.getInt(cursor.getColumnIndex("setLocation")) != 0,
                            cursor.getInt(cursor.getColumnIndex("setContact")) != 0,
                            cursor.getInt(cursor.getColumnIndex("setWorkplace")) != 0,
                            cursor.getString(cursor.getColumnIndex("valueCategory")),
                            cursor.getString(cursor.getColumnIndex("valuePurpose")),
                            cursor.getString(cursor.getColumnIndex("valueCmdbStatus")),
                            cursor.getString(cursor.getColumnIndex("valueDescription")),
                            cursor.getString(cursor.getColumnIndex("valueAccount")),
                            cursor.getString(cursor.getColumnIndex("valueLocation")),
                            cursor.getString(cursor.getColumnIndex("valueContact")),
                            cursor.getString(cursor.getColumnIndex("valueWorkplace")),
                            customFields,
                            cursor.getInt(cursor.getColumnIndex("askForLocation")) != 0,
                            cursor.getInt(cursor.getColumnIndex("askForWorkplace")) != 0
                    ));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            Log.e("SQLite Error", e.getMessage());
            return null;
        } finally {
            cursor.close();
        }
        return array;
    }

    /**
     * REPLACE without an id lets AUTOINCREMENT assign a new one, and no other column is unique, so
     * this always adds a row; every other column gets its default, which is NULL for the older
     * columns and 0 or an empty string for the v6 columns.
     */
    void insertNewWorkflow(String title) {
        SQLiteStatement statement = db.compileStatement("REPLACE INTO Workflow (title) VALUES (?);");
        statement.bindString(1, title);
        statement.execute();
        statement.close();
    }

    /**
     * REPLACE keyed on id deletes any row with that id and inserts this one, so all 25 columns are
     * written from wf. Because bindString rejects null, the title and every value string must be
     * non-null.
     */
    void insertReplaceWorkflow(Workflow wf) {
        SQLiteStatement statement = db.compileStatement("REPLACE INTO Workflow (id, title, setInventoryDone, setCategory, setPurpose, setCmdbStatus, setDescription, setAccount, setLocation, setContact, setWorkplace, valueCategory, valuePurpose,"+
                                                        " valueCmdbStatus, valueDescription, valueAccount, valueLocation, valueContact, valueWorkplace, valueCustomCategory, valueCustomField, valueCustomFieldIsCountingField, valueCustomValue, askForLocation, askForWorkplace)"+
                                                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
        statement.bindLong(1, wf.id);
        statement.bindString(2, wf.title);
        statement.bindLong(3, wf.setInventoryDone?1:0);
        statement.bindLong(4, wf.setCategory?1:0);
        statement.bindLong(5, wf.setPurpose?1:0);
        statement.bindLong(6, wf.setCmdbStatus?1:0);
        statement.bindLong(7, wf.setDescription?1:0);
        statement.bindLong(8, wf.setAccount?1:0);
        statement.bindLong(9, wf.setLocation?1:0);
        statement.bindLong(10, wf.setContact?1:0);
        statement.bindLong(11, wf.setWorkplace?1:0);
        statement.bindString(12, wf.valueCategory);
        statement.bindString(13, wf.valuePurpose);
        statement.bindString(14, wf.valueCmdbStatus);
        statement.bindString(15, wf.valueDescription);
        statement.bindString(16, wf.valueAccount);
        statement.bindString(17, wf.valueLocation);
        statement.bindString(18, wf.valueContact);
        statement.bindString(19, wf.valueWorkplace);
        // Only the first additional field fits the single set of custom columns, and later entries
        // are not written. An empty list stores NULLs, so getWorkflows reads back no custom field.
        if (wf.mAdditionalFields.size() > 0) {
            statement.bindString(20, wf.mAdditionalFields.get(0).mCategory);
            statement.bindString(21, wf.mAdditionalFields.get(0).mField);
            statement.bindLong(22, wf.mAdditionalFields.get(0).mIsCountingField?1:0);
            statement.bindString(23, wf.mAdditionalFields.get(0).mValue);
        } else {
            statement.bindNull(20);
            statement.bindNull(21);
            statement.bindNull(22);
            statement.bindNull(23);
        }
        statement.bindLong(24, wf.mAskForLocation?1:0);
        statement.bindLong(25, wf.mAskForWorkplace?1:0);
        statement.execute();
        statement.close();
    }

    /**
     * Deleting an id that does not exist changes nothing.
     */
    void removeWorkflow(int id) {
        SQLiteStatement statement = db.compileStatement("DELETE FROM Workflow WHERE id = ?;");
        statement.bindLong(1, id);
        statement.execute();
        statement.close();
    }
}
