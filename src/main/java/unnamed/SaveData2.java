/*
 * Keeps the values the host GameCanvas returns after host.purchase, in a record store named from a
 * term ID. load reads record 1 and deserialises it; unless it finds a stored record with a nonzero
 * index, it calls host.purchase and copies the host's answers over the fields. save writes
 * serialize()'s bytes back. serialize and deserialize must keep the same field order, and advance
 * cycles the index.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import main.GameCanvas;

public final class SaveData2
{
    private GameCanvas host;
    private boolean flag0;
    private String termID;
    private String storeName;
    private boolean flag1;
    private String orderNo;
    private String imsi;
    private String productName;
    private String productCode;
    private String currency;
    private int flag3;
    private int flag4;
    private int flag5;
    private int phoneModel;

    public SaveData2(GameCanvas game)
    {
        host = game;
        flag0 = false;
        flag1 = false;        
        termID = "99";
        // Used only if save runs before load, which builds a different name.
        storeName = (new StringBuffer("smsdata_d")).append(termID).toString();
        orderNo = null;
        imsi = null;
        productName = null;
        productCode = null;
        currency = null;
        flag3 = 2;
        flag4 = 1;
        flag5 = 3;
        phoneModel = 0;
    }

    public final void load(String termID,String productId)
    {
        this.termID = termID;        
        storeName = (new StringBuffer("soldier_n7370_d_smsdata")).append(this.termID).toString();
        
        RecordStoreUtil.open(storeName);
        byte[] data = RecordStoreUtil.load(1);
        RecordStoreUtil.close();
        if(data == null)
            flag0 = false;
        else
        {
            flag0 = true;
            deserialize(data);
        }
        // A stored record with a nonzero index is kept as read, and no purchase call is made.
        // Otherwise the fields are overwritten and the index is reset to 0.
        if(phoneModel != 0 && flag0)
            return;
        host.purchase(productId);
        orderNo = host.getOrderId();
        imsi = host.getPriceText();
        if(orderNo == null)
            flag1 = false;
        else
            flag1 = true;
        productName = host.getProductName();
        productCode = host.getProductCode();
        currency = host.getCurrency();
        flag3 = host.getPriceValue();
        flag4 = host.getStatus();
        // With an order id the count is one more than the base: base 2 gives 3, so advance cycles
        // the index 0, 1, 2, 0.
        if(flag1)
            flag5 = flag3 + 1;
        else
            flag5 = flag3;
        phoneModel = 0;
    }

    public final void save()
    {
        // openAndInit resets record 1 to 64 zero bytes unless this store is already open; save
        // then replaces it with the serialized fields.
        RecordStoreUtil.openAndInit(storeName, 1);
        RecordStoreUtil.save(serialize(), 1);
        RecordStoreUtil.close();
    }

    private byte[] serialize()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            dos.writeBoolean(flag1);
            // The two strings are written only when flag1 is set, and deserialize reads them under
            // the same flag. writeUTF throws on a null string, and the bytes written so far become
            // the result.
            if(flag1)
            {
                dos.writeUTF(orderNo);
                dos.writeUTF(imsi);
            }
            dos.writeUTF(productName);
            dos.writeUTF(productCode);
            dos.writeUTF(currency);
            dos.writeInt(flag3);
            dos.writeInt(flag4);
            dos.writeInt(flag5);
            dos.writeInt(phoneModel);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    private void deserialize(byte[] data)
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try
        {
            flag1 = dis.readBoolean();
            // When flag1 is false, orderNo and imsi are not read and keep their current values. A
            // short record stops reading at the failing field and leaves the later fields
            // unchanged.
            if(flag1)
            {
                orderNo = dis.readUTF();
                imsi = dis.readUTF();
            }
            productName = dis.readUTF();
            productCode = dis.readUTF();
            currency = dis.readUTF();
            flag3 = dis.readInt();
            flag4 = dis.readInt();
            flag5 = dis.readInt();
            phoneModel = dis.readInt();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void advance()
    {
        // Wraps to 0 at flag5; with flag5 at 0 or 1 it stays 0.
        phoneModel++;
        if(phoneModel >= flag5)
            phoneModel = 0;
    }

    public final boolean hasContinue()
    {
        return flag1;
    }

    public final String getSlotA()
    {
        return orderNo;
    }

    public final String getSlotB()
    {
        return imsi;
    }

    public final String getSlotC()
    {
        return productName;
    }

    public final String getSlotD()
    {
        return productCode;
    }

    public final String getSlotE()
    {
        return currency;
    }

    public final int getBaseCount()
    {
        return flag3;
    }

    public final int getLevel()
    {
        return flag4;
    }

    public final int getCount()
    {
        return flag5;
    }

    public final int getIndex()
    {
        return phoneModel;
    }
}
