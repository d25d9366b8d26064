/*
 * Checks that ItInventoryDatabase keeps workflows across closing and reopening, lists them ordered
 * by title, and stores each workflow's flags, values, ask-for switches and custom fields. It also
 * checks that a workflow read back survives a Parcel round trip. It checks that a database file
 * whose Workflow table has the older, shorter column set can be read and then written by the
 * current class. Each test changes data through one ItInventoryDatabase, closes it, and reads the
 * result through a freshly opened one, so only what reached the file counts.
 */
package systems.talmerio.itinventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import systems.talmerio.itinventory.Entity.Workflow;
import systems.talmerio.itinventory.Entity.WorkflowCustomField;

@RunWith(RobolectricTestRunner.class)
public class ItInventoryDatabaseTest {
    Context ctx = ApplicationProvider.getApplicationContext();

    /**
     * Sets all eight value strings to empty, so a test only has to set the one or two values it
     * checks before saving the workflow.
     */
    static void fill(Workflow wf) {
        wf.valueCategory = wf.valuePurpose = wf.valueCmdbStatus = wf.valueDescription = "";
        wf.valueAccount = wf.valueLocation = wf.valueContact = wf.valueWorkplace = "";
    }

    @Test
    public void workflowsPersistSortedByTitle() {
        ItInventoryDatabase db = new ItInventoryDatabase(ctx);
        db.insertNewWorkflow("Store");
        db.insertNewWorkflow("Deploy");
        db.insertNewWorkflow("Audit");
        // The three titles come back as Audit, Deploy, Store, so index 1 is Deploy; the later
        // checks on the reopened list rely on the same title order.
        Workflow deploy = db.getWorkflows().get(1);
        fill(deploy);
        deploy.setPurpose = true;
        deploy.valuePurpose = "1";
        deploy.mAskForWorkplace = true;
        deploy.mAdditionalFields.add(new WorkflowCustomField("C__CATG__CUSTOM_FIELDS_INVENTORY", "inventory_user", "anna", false));
        db.insertReplaceWorkflow(deploy);
        // Index 0 is Audit, so removing it leaves Deploy and Store, which the size check of 2
        // below confirms after reopening.
        db.removeWorkflow(db.getWorkflows().get(0).id);
        db.close();

        // A new instance makes the assertions read what was written to the file rather than
        // objects still held in memory.
        db = new ItInventoryDatabase(ctx);
        ArrayList<Workflow> wfs = db.getWorkflows();
        db.close();
        assertEquals(2, wfs.size());
        Workflow w = wfs.get(0);
        assertEquals("Deploy", w.title);
        assertEquals("Store", wfs.get(1).title);
        assertTrue(w.setPurpose && w.mAskForWorkplace && !w.setLocation);
        assertEquals("1", w.valuePurpose);
        assertEquals("inventory_user", w.mAdditionalFields.get(0).mField);
        assertEquals("anna", w.mAdditionalFields.get(0).mValue);
        // Store was never given a custom field, so its empty list shows that fields belong to the
        // workflow they were saved with.
        assertTrue(wfs.get(1).mAdditionalFields.isEmpty());

        // handed on in a parcel, the workflow keeps its custom field
        Parcel p = Parcel.obtain();
        w.writeToParcel(p, 0);
        // Rewinds the parcel to its start; without this, createFromParcel would begin reading
        // after the data just written.
        p.setDataPosition(0);
        Workflow copy = Workflow.CREATOR.createFromParcel(p);
        p.recycle();
        assertEquals("Deploy", copy.title);
        assertTrue(copy.mAskForWorkplace);
        assertEquals("inventory_user|anna", copy.mAdditionalFields.get(0).mField + "|" + copy.mAdditionalFields.get(0).mValue);
    }

    @Test
    public void olderSchemaIsUpgradedInPlace() {
        // Writes the older table layout to itinventory.sqlite in the app storage directory, the
        // file the ItInventoryDatabase below is expected to open; this layout has no category,
        // workplace or ask-for columns.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(
                StorageManager.getFileInDir(StorageManager.getStorage(ctx), "itinventory.sqlite"), null);
        v1.execSQL("CREATE TABLE Workflow (id INTEGER PRIMARY KEY AUTOINCREMENT, title VARCHAR, setPurpose INTEGER, setCmdbStatus INTEGER, setDescription INTEGER, setAccount INTEGER, setLocation INTEGER, setContact INTEGER, valuePurpose VARCHAR, valueCmdbStatus VARCHAR, valueDescription VARCHAR, valueAccount VARCHAR, valueLocation VARCHAR, valueContact VARCHAR)");
        // Only title, setLocation and valueLocation are given, so every other column of this row
        // is NULL.
        v1.execSQL("INSERT INTO Workflow (title, setLocation, valueLocation) VALUES ('Move', 1, '3')");
        v1.close();

        ItInventoryDatabase db = new ItInventoryDatabase(ctx);
        Workflow w = db.getWorkflows().get(0);
        assertEquals("Move", w.title);
        assertTrue(w.setLocation);
        assertEquals("3", w.valueLocation);
        // The columns missing from the older table must read back as false and as an empty string
        // instead of failing.
        assertFalse(w.setWorkplace || w.mAskForLocation || w.mAskForWorkplace);
        assertEquals("", w.valueWorkplace);
        fill(w);
        w.setWorkplace = w.mAskForLocation = true;
        w.valueWorkplace = "5";
        // Saving must succeed against the upgraded table, and the reopened read below proves the
        // workplace and ask-for values were stored.
        db.insertReplaceWorkflow(w);
        db.close();
        db = new ItInventoryDatabase(ctx);
        w = db.getWorkflows().get(0);
        db.close();
        assertTrue(w.setWorkplace && w.mAskForLocation);
        assertEquals("5", w.valueWorkplace);
    }
}
