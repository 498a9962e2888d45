/*
 * Copies records from an older record store into a named store from RecordManager, mapping each
 * numeric record id to an entry name. The older store is opened only if it already exists. Each
 * copied record becomes a StoredBlob with id 1, kind 3 and flags 5, and the target store is saved
 * only when it holds entries afterwards. The method then opens and closes the Channels store
 * without reading it, and returns only whether the copy step saved.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordLoader
{
    private RecordLoader()
    {
    }

    public static boolean loadRecords()
    {
        boolean copied = false;
        RecordStore oldStore = null;
        RecordStore channelStore = null;
        try {
            // Opening with createIfNecessary false throws when the store does not exist, which
            // ends the copy step with copied still false.
            oldStore = RecordStore.openRecordStore("Gorilla3.4", false);
            RecordEnumeration recordenumeration = oldStore.enumerateRecords(null, null, true);
            RecordCache recordcache = RecordManager.getInstance().getOrCreateStore("Gorilla");
            while(recordenumeration.hasNextElement()) 
            {
                int recordId = recordenumeration.nextRecordId();
                byte data[] = oldStore.getRecord(recordId);
                String s = null;
                // Ids without a case, such as 7 and 11, leave the name null, so createRecord
                // returns null and the record is skipped.
                switch(recordId)
                {
                case 12:
                    s = "BookmarkCookie";
                    break;

                case 1:
                    s = "Settings";
                    break;

                case 2:
                    s = "Clipboard";
                    break;

                case 3:
                    s = "Bookmark";
                    break;

                case 4:
                    s = "Cookies";
                    break;

                case 5:
                    s = "Download";
                    break;

                case 6:
                    s = "History";
                    break;

                case 9:
                    s = "Update";
                    break;

                case 10:
                    s = "CurrentVersion";
                    break;

                case 8:
                    s = "Playlist";
                    break;

                case 13:
                    s = "OldSearch";
                    break;
                }
                StoredBlob storedblob = createRecord(s, 3, 5, data);
                if(storedblob != null)
                    recordcache.put(storedblob.getName(), storedblob);
            }
            // Counts every entry in the target store, not only those copied in this run.
            if(recordcache.size() > 0)
            {
                recordcache.save();
                copied = true;
            }
        }
        catch(Exception exception) { }
        finally
        {
            // Any failure during the copy is swallowed, and the old store is closed whether or not
            // the copy succeeded.
            if(oldStore != null)
                IoUtil.close(oldStore);
        }
        try
        {
            // A missing Channels store only prints a stack trace and does not change the result.
            channelStore = RecordStore.openRecordStore("Channels", false);
        }
        catch(RecordStoreException recordstoreexception)
        {
            recordstoreexception.printStackTrace();
        }
        finally
        {
            if(channelStore != null)
                IoUtil.close(channelStore);
        }
        return copied;
    }

    private static StoredBlob createRecord(String name, int kind, int flags, byte data[])
    {
        StoredBlob storedblob = null;
        // A null name or null data yields null, which the caller treats as a skip.
        if(name != null && data != null)
        {
            storedblob = new StoredBlob();
            storedblob.setId(1);
            storedblob.setName(name);
            storedblob.setKind(kind);
            storedblob.setFlags(flags);
            storedblob.setData(data);
        }
        return storedblob;
    }
}
