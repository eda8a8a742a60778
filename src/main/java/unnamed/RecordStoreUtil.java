package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Keeps one open record store in a static field. Reads and writes always use record 1, whatever
 * recordID is passed.
 */
public final class RecordStoreUtil
{
    private static RecordStore store = null;

    /**
     * Opening the name that is already open does nothing. Another name closes the open store, then
     * opens, or creates, that store and replaces the reference.
     */
    public static void open(String storeName)
    {
        try
        {
            if(store == null)
            {
                store = RecordStore.openRecordStore(storeName, true);
            } else
            {
                if(store.getName().equals(storeName))
                    return;
                store.closeRecordStore();
                store = RecordStore.openRecordStore(storeName, true);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * If this name is already open it returns early and nothing is reset. Otherwise another open
     * store is closed, and record 1 is written as 64 zero bytes, added if the store is empty.
     */
    public static void openAndInit(String storeName, int initValue)
    {
        try
        {
            if(store == null)
            {
                store = RecordStore.openRecordStore(storeName, true);
            } else
            {
                if(store.getName().equals(storeName))
                    return;
                store.closeRecordStore();
                store = RecordStore.openRecordStore(storeName, true);
            }
            byte init[] = new byte[64];
            if(store.getNumRecords() == 0)
            {
                for(int i = 0; i <= 0; i++)
                    store.addRecord(init, 0, init.length);
            } else
            {
                for(int i = 0; i <= 0; i++)
                    store.setRecord(1, init, 0, init.length);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears the reference so the next open really reopens the store.
     */
    public static void close()
    {
        try
        {
            if(store != null)
            {
                store.closeRecordStore();
                store = null;
                System.gc();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no store is open. Record 1 is overwritten, or created as the first record.
     */
    public static void save(byte data[], int recordID)
    {
        try
        {
            if(store == null)
                return;
            if(store.getNumRecords() > 0)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no store is open, the store is empty, or reading fails.
     */
    public static byte[] load(int recordID)
    {
        try
        {
            if(store == null)
                return null;
            if(store.getNumRecords() > 0)
            {
                byte data[] = store.getRecord(1);
                return data;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
