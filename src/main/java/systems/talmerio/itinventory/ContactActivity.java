package systems.talmerio.itinventory;

/**
 * Shows a person's details like ViewActivity, through the session MainActivity logged in with
 * (extras "id", "sessionid", "apiurl", "apikey"), without logging in again.
 */
public class ContactActivity extends ViewActivity {

    @Override
    void open() {
        api = new idoitJsonApi(this,
                getIntent().getStringExtra("apiurl"),
                getIntent().getStringExtra("apikey"),
                getIntent().getStringExtra("sessionid"),
                StorageManager.getTrustedCertStorage(this)
        );
        loadObject(getIntent().getIntExtra("id", 0));
    }
}
