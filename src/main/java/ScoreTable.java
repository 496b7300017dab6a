import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The ten places of the ranking, highest score first, kept as one record in the "rank" store.
 */
public final class ScoreTable
{
    public String[] names = new String[10];
    public int[] scores = new int[10];
    private RecordStore recordStore;

    public ScoreTable()
    {
        for(int i = 0; i < 10; i++)
        {
            // An empty store gives the name field's default name with score 0.
            names[i] = "AAAA";
        }
        try
        {
            recordStore = RecordStore.openRecordStore("rank", true);
            if(recordStore.getNumRecords() > 0)
            {
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                for(int i = 0; i < 10; i++)
                {
                    names[i] = datainputstream.readUTF();
                    scores[i] = datainputstream.readInt();
                }
                datainputstream.close();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Puts the entry before the first lower score and drops the last place. A score not above
     * the tenth leaves the table as it is.
     */
    public void addScore(String name, int score)
    {
        for(int i = 0; i < 10; i++)
        {
            if(score > scores[i])
            {
                for(int j = 9; j > i; j--)
                {
                    names[j] = names[j - 1];
                    scores[j] = scores[j - 1];
                }
                names[i] = name;
                scores[i] = score;
                return;
            }
        }
    }

    public void save()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            for(int i = 0; i < 10; i++)
            {
                dataoutputstream.writeUTF(names[i]);
                dataoutputstream.writeInt(scores[i]);
            }
            byte data[] = bytearrayoutputstream.toByteArray();
            // Record 1 holds the table. It is added on the first save and overwritten afterwards.
            if(recordStore.getNumRecords() == 0)
            {
                recordStore.addRecord(data, 0, data.length);
            }
            else
            {
                recordStore.setRecord(1, data, 0, data.length);
            }
            dataoutputstream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void close()
    {
        try
        {
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        recordStore = null;
    }
}
