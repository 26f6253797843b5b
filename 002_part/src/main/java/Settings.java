/*
 * Keeps ten setting bytes that are read from the store once, on the first getInstance, and written
 * back by save. Store errors are ignored, so a failed load leaves every value 0.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Values kept in record 1 of the record store "settings". Slot 9 is the menu mode 0..3.
 */
final class Settings
{

    static Settings instance;
    byte[] values;

    private Settings()
    {
        values = new byte[10];
        try
        {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if(store.getNumRecords() > 0)
                store.getRecord(1, values, 0);
            store.closeRecordStore();
        }
        catch(RecordStoreException e) { }
    }

    static Settings getInstance()
    {
        if(instance == null)
            instance = new Settings();
        return instance;
    }

    void save()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // A new store's first addRecord gets id 1, which later saves overwrite with setRecord.
            if(store.getNumRecords() > 0)
                store.setRecord(1, values, 0, values.length);
            else
                store.addRecord(values, 0, values.length);
            store.closeRecordStore();
        }
        catch(RecordStoreException e) { }
    }
}
