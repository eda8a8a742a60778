package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import main.GameCanvas;

/**
 * Keeps the order the host creates in a record store named after termID.
 */
public final class SaveData2
{
    private GameCanvas host;
    private boolean recordFound;
    private String termID;
    private String storeName;
    private boolean freeMessage;
    private String freeDest;
    private String freeCode;
    private String destination;
    private String content;
    private String description;
    private int smsCount;
    private int amount;
    private int totalCount;
    private int sentCount;

    public SaveData2(GameCanvas game)
    {
        host = game;
        recordFound = false;
        freeMessage = false;        
        termID = "99";
        // save() uses whichever storeName was set last; before any load() it is this one.
        storeName = (new StringBuffer("smsdata_d")).append(termID).toString();
        freeDest = null;
        freeCode = null;
        destination = null;
        content = null;
        description = null;
        smsCount = 2;
        amount = 1;
        totalCount = 3;
        sentCount = 0;
    }

    public final void load(String termID,String price)
    {
        this.termID = termID;        
        storeName = (new StringBuffer("soldier_n7370_d_smsdata")).append(this.termID).toString();
        
        RecordStoreUtil.open(storeName);
        byte[] data = RecordStoreUtil.load(1);
        RecordStoreUtil.close();
        if(data == null)
            recordFound = false;
        else
        {
            recordFound = true;
            deserialize(data);
        }
        // A saved record with a nonzero sent count is reused as is. Otherwise the host is asked again
        // and the sent count restarts at 0.
        if(sentCount != 0 && recordFound)
            return;
        host.createOrder(price);
        freeDest = host.getOrderFreeDest();
        freeCode = host.getOrderFreeCode();
        // Whether a free destination came back decides if freeDest and freeCode are written to the record.
        if(freeDest == null)
            freeMessage = false;
        else
            freeMessage = true;
        destination = host.getOrderDest();
        content = host.getOrderContent();
        description = host.getOrderDescription();
        smsCount = host.getOrderSmsCount();
        amount = host.getOrderAmount();
        // One extra message when a free one exists. With smsCount = 2 that makes totalCount = 3.
        if(freeMessage)
            totalCount = smsCount + 1;
        else
            totalCount = smsCount;
        sentCount = 0;
    }

    public final void save()
    {
        RecordStoreUtil.openAndInit(storeName, 1);
        RecordStoreUtil.save(serialize(), 1);
        RecordStoreUtil.close();
    }

    /**
     * Layout: a boolean, two UTF strings only when freeMessage is true, three UTF strings, then four
     * ints. deserialize must read in the same order. writeUTF throws on null, and the catch then
     * returns only the bytes written so far.
     */
    private byte[] serialize()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            dos.writeBoolean(freeMessage);
            if(freeMessage)
            {
                dos.writeUTF(freeDest);
                dos.writeUTF(freeCode);
            }
            dos.writeUTF(destination);
            dos.writeUTF(content);
            dos.writeUTF(description);
            dos.writeInt(smsCount);
            dos.writeInt(amount);
            dos.writeInt(totalCount);
            dos.writeInt(sentCount);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    /**
     * Short or truncated data throws EOFException. It is caught, and fields not yet read keep
     * their earlier values.
     */
    private void deserialize(byte[] data)
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try
        {
            freeMessage = dis.readBoolean();
            if(freeMessage)
            {
                freeDest = dis.readUTF();
                freeCode = dis.readUTF();
            }
            destination = dis.readUTF();
            content = dis.readUTF();
            description = dis.readUTF();
            smsCount = dis.readInt();
            amount = dis.readInt();
            totalCount = dis.readInt();
            sentCount = dis.readInt();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Cycles the sent count through 0 to totalCount-1. With totalCount = 3: 0, 1, 2, 0.
     */
    public final void advance()
    {
        sentCount++;
        if(sentCount >= totalCount)
            sentCount = 0;
    }

    public final boolean hasFreeMessage()
    {
        return freeMessage;
    }

    public final String getFreeDest()
    {
        return freeDest;
    }

    public final String getFreeCode()
    {
        return freeCode;
    }

    public final String getDestination()
    {
        return destination;
    }

    public final String getContent()
    {
        return content;
    }

    public final String getDescription()
    {
        return description;
    }

    public final int getSmsCount()
    {
        return smsCount;
    }

    public final int getAmount()
    {
        return amount;
    }

    public final int getTotalCount()
    {
        return totalCount;
    }

    public final int getSentCount()
    {
        return sentCount;
    }
}
