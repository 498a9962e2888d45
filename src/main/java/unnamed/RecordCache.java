/*
 * Keeps named StoredBlob entries in memory and mirrors them to one RMS record store. load reads
 * every record into the cache. save writes every cached entry back, either overwriting the record
 * at the entry's id or adding a new record and taking the id the store returns. put and load keep
 * an existing entry unless the incoming one qualifies, so the table holds one blob per name.
 * getOrCreate fetches an entry by its trimmed name and creates it if it is missing.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordCache
{

    /**
     * Maps each blob name to its StoredBlob.
     */
    private Hashtable entries;
    private String storeName;

    public RecordCache(String storeName)
    {
        this.storeName = storeName;
        entries = new Hashtable(1);
    }

    public StoredBlob get(String key)
    {
        StoredBlob blob = null;
        // A null or unknown key gives null.
        if(key != null && entries.containsKey(key))
        {
            blob = (StoredBlob)entries.get(key);
            return blob;
        } else
        {
            return blob;
        }
    }

    public void put(String key, StoredBlob value)
    {
        if(value == null)
            return;
        // An existing entry is replaced only by a value of equal or greater kind: kind 2 over kind
        // 1 wins, kind 1 over kind 2 is dropped. Null values are never stored.
        if(entries.containsKey(key))
        {
            int valueKind = ((StoredBlob)entries.get(key)).getKind();
            if(value.getKind() >= valueKind)
                entries.put(key, value);
            value = null;
        } else
        {
            entries.put(key, value);
        }
    }

    public void save()
    {
        RecordStore p_RecStore = null;
        try
        {
            byte prefData[] = null;
label0:
            {
                p_RecStore = RecordStore.openRecordStore(storeName, true);
                // With no entries the store is still opened, and created if needed, but nothing is
                // written.
                if(entries.size() <= 0)
                    break label0;
                int recordId = 0;
                // Picks the lowest id for renumbering: the store's next id when the store is
                // empty, otherwise 1 when record 0 can't be read, else 0.
                if(p_RecStore.getNumRecords() == 0)
                {
                    recordId = p_RecStore.getNextRecordID();
                } else
                {
                    try
                    {
                        prefData = p_RecStore.getRecord(0);
                    }
                    catch(RecordStoreException rse) { }
                    if(prefData == null)
                        recordId = 1;
                }
                // Ids must be distinct before writing, or two entries would overwrite the same
                // record.
                reassignIds(recordId);
                for(Enumeration enu = entries.elements(); enu.hasMoreElements();)
                {
                    StoredBlob vie = (StoredBlob)enu.nextElement();
                    recordId = vie.getId();
                    byte data[] = null;
                    try
                    {
                        data = p_RecStore.getRecord(recordId);
                    }
                    catch(Exception ex)
                    {
                        data = null;
                    }
                    // No record at this id, so one is added; the id returned by addRecord replaces
                    // the guess from getNextRecordID.
                    if(data == null)
                    {
                        vie.setId(p_RecStore.getNextRecordID());
                        byte vdata[] = vie.serialize();
                        if(vdata != null)
                            vie.setId(p_RecStore.addRecord(vdata, 0, vdata.length));
                    } else
                    {
                        // An existing record is overwritten in place. An entry that serializes to
                        // null is skipped in either branch.
                        data = null;
                        byte vdata[] = vie.serialize();
                        if(vdata != null)
                            p_RecStore.setRecord(recordId, vdata, 0, vdata.length);
                    }
                }

            }
        }
        catch(Exception e)
        {
            // Any failure stops the remaining writes; entries already written stay in the store.
            System.gc();
        }
        finally
        {
            if(p_RecStore != null)
                IoUtil.close(p_RecStore);
            p_RecStore = null;
        }
    }

    public void load()
    {
        RecordStore p_RecStore = null;
        try
        {
            p_RecStore = RecordStore.openRecordStore(storeName, true);
            if(p_RecStore.getNumRecords() > 0)
            {
                RecordEnumeration enu = p_RecStore.enumerateRecords(null, null, true);
                do
                {
                    if(!enu.hasNextElement())
                        break;
                    // Each record becomes a fresh blob carrying its record id; blobs with no data
                    // after deserialize are dropped.
                    int recordID = enu.nextRecordId();
                    byte data[] = p_RecStore.getRecord(recordID);
                    StoredBlob vie = new StoredBlob();
                    vie.setId(recordID);
                    vie.deserialize(data);
                    data = null;
                    data = vie.getData();
                    if(data != null)
                    {
                        String key = vie.getName();
                        // A cached entry of the same name takes the stored id and data only when
                        // both kind and flags match; otherwise the cached entry stays unchanged.
                        if(entries.containsKey(key))
                        {
                            StoredBlob oldVie = (StoredBlob)entries.get(key);
                            int oldKind = oldVie.getKind();
                            int oldFlags = oldVie.getFlags();
                            int newKind = vie.getKind();
                            int newFlags = vie.getFlags();
                            if(oldKind == newKind && oldFlags == newFlags)
                            {
                                oldVie.setId(recordID);
                                oldVie.setData(data);
                                oldVie = null;
                            }
                        } else
                        {
                            // A new name goes through put, which stores it because the key is
                            // absent.
                            put(key, vie);
                        }
                    }
                    data = null;
                } while(true);
            }
        }
        catch(Exception e)
        {
            p_RecStore = null;
            System.gc();
        }
        finally
        {
            if(p_RecStore != null)
                IoUtil.close(p_RecStore);
            p_RecStore = null;
        }
    }

    /**
     * Returns null for a null or blank name; otherwise returns the blob for the trimmed name,
     * creating and caching an empty one if needed.
     */
    public StoredBlob getOrCreate(String uri)
    {
        StoredBlob storedBlob = null;
        if(uri != null)
        {
            String key = uri.trim();
            if(key.length() > 0)
            {
                storedBlob = get(key);
                if(storedBlob == null)
                {
                    storedBlob = new StoredBlob();
                    storedBlob.setName(key);
                    put(key, storedBlob);
                }
            }
        }
        return storedBlob;
    }

    public int size()
    {
        return entries.size();
    }

    /**
     * Gives each entry a distinct id no lower than startId, walking upward past ids already taken.
     * With startId 1 and entries with ids 0, 0 and 3 met in that order, they get 1, 2 and 3.
     * Enumeration order decides which entry moves.
     */
    private void reassignIds(int startId)
    {
        Hashtable tmp = new Hashtable(1);
        for(Enumeration enu = entries.elements(); enu.hasMoreElements();)
        {
            StoredBlob vie = (StoredBlob)enu.nextElement();
            int recId = vie.getId();
            if(recId < startId)
                recId = startId;
            Integer key;
            for(key = new Integer(recId); tmp.containsKey(key); key = new Integer(++recId))
            {
            }

            vie.setId(recId);
            tmp.put(key, key);
            key = null;
            vie = null;
        }

        tmp.clear();
        tmp = null;
    }
}
