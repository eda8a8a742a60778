/*
 * Builds a PayOrder for an SMS payment from a text config bundled as the resource /dcn.bin.
 * createOrder validates the ids and the amount, then getSmsInfo reads the config and picks one of
 * two billing channels. When a config value lists several entries, it picks one of them by the
 * clock and fills the template's '|' placeholder with the ids. When the chosen destination starts
 * with X, getFreeCode adds a second destination and text. Config values pass through decode before
 * use, and readConfig, getValue and split do the parsing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class  SmsCodeResolver{
  /**
   * createOrder creates this once and then reuses it, so each call returns the same instance with
   * its fields overwritten. The free-code fields are written only when the chosen destination
   * starts with X.
   */
  public PayOrder order;

  /**
   * Returns {destination, text}. The text is the chosen DJFreeCode entry with '|' replaced by
   * cpId+g_id+act_id+mode_id and "-money" appended. For example, the template "AB|CD" with ids
   * 001, 002, 03, 000 and money 10 gives "AB00100203000CD-10". Any exception, such as a missing
   * key or a template without '|', is swallowed and rethrown as IllegalArgumentException.
   */
  private static String[] getFreeCode(String cpId,String g_id,String act_id,String mode_id,String money) {
        String freeCode="";
        String freeDest="";
        try{
            String config = readConfig();
            freeCode = decode(getValue(config, "DJFreeCode"));
            freeDest = decode(getValue(config, "DJFreeDest"));

            // Because the test is indexOf > 0, a value starting with ';' is not treated as a list.
            if(freeCode.indexOf(';')>0){
                String svr[]= split(freeCode, ";");
                String dst[]= split(freeDest, ";");
                // The same index is used for both lists, so the entries of DJFreeCode and
                // DJFreeDest must line up one to one.
                int s=(int)(System.currentTimeMillis() % svr.length);
                freeCode = svr[s];
                freeDest = dst[s];
            }

             int idx=freeCode.indexOf('|');
            freeCode = freeCode.substring(0, idx)+cpId+g_id+act_id+mode_id+freeCode.substring(idx+1);
            freeCode += "-"+money;
            return new String[]{freeDest,freeCode};
        }catch(Exception e){}

         throw new IllegalArgumentException("未找到免费代码！");
    }

    /**
     * Returns five strings: destination, message text, the message count ("1" or "2", which is
     * also the channel number), description, and "true" when the configured destination began with
     * X. Channel 2 is used when it is configured and the millisecond clock mod 10 is below 7,
     * which happens in about 7 of 10 calls. Channel 1 is used otherwise, and channel 2 is always
     * used when channel 1 is empty.
     */
    private static String[] getSmsInfo(String cpId,String g_id,String act_id,String mode_id){

        try{
            String config = readConfig();
            String svrStr1 = getValue(config, "DJSMSCode1");
            String svrStr2 = getValue(config, "DJSMSCode2");

            if((svrStr1==null || svrStr1.length()==0) &&
                (svrStr2==null || svrStr2.length()==0)){
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }
            // For example, a clock reading ending in 6 selects channel 2 and one ending in 8
            // selects channel 1, provided both channels are configured.
            final boolean svrNo2 = (svrStr2 != null && svrStr2.length()>0) && System.currentTimeMillis() %10L< 7L;
            if(svrNo2 || (svrStr1==null || svrStr1.length()==0)){
                svrStr2 = decode(svrStr2);
                String dstsvr = decode(getValue(config, "DJSMSDest2"));
                String desc = getValue(config, "DJSMSDesc2");
                String shortcode = getValue(config, "DJSMSShortCode2");
                // A shortcode value of "1" switches the text after '|' from plain id insertion to
                // encode().
                boolean chkShortcode="1".equals(shortcode);
                if(svrStr2.indexOf(';')>0){
                    String svr[]= split(svrStr2, ";");
                    String dst[]= split(dstsvr, ";");
                    String desc1[]= split(desc, ";");
                    int s=(int)(System.currentTimeMillis() % svr.length);
                    if(shortcode!=null && shortcode.length()>0){
                        String sc[] = split(shortcode, ";");
                        // For a list, the shortcode flag is read per entry, with the same index
                        // used for the code, destination and description.
                        chkShortcode= "1".equals(sc[s]);
                    }
                    svrStr2 = svr[s];
                    dstsvr = dst[s];
                    desc = desc1[s];
                }

                int idx=svrStr2.indexOf('|');
                // The X test ignores case. For X destinations the text is only the part before
                // '|', the X is stripped from the returned destination, and the fifth element
                // tells createOrder to fetch a free code.
                boolean chkX = dstsvr.toUpperCase().startsWith("X");
                String svr="";
                if(chkX){
                    svr= svrStr2.substring(0,idx);
                }else{
                    // Plain mode inserts all four ids between the two halves. Short mode replaces
                    // everything after '|' with the five-character encode() of cpId, g_id and that
                    // remaining text.
                    svr= chkShortcode?svrStr2.substring(0,idx)+encode(cpId,g_id,svrStr2.substring(idx+1))
                            :svrStr2.substring(0,idx)+cpId+g_id+act_id+mode_id+svrStr2.substring(idx+1);
                }
                // createOrder parses element 2 as the message count, so channel 2 splits the
                // amount over two messages.
                return new String[]{chkX?dstsvr.substring(1):dstsvr,svr,"2",desc,chkX?"true":"false"};
            }else{
                svrStr1 = decode(svrStr1);
                String dstsvr = decode(getValue(config, "DJSMSDest1"));
                String desc = getValue(config, "DJSMSDesc1");
                String shortcode = getValue(config, "DJSMSShortCode1");
                boolean chkShortcode="1".equals(shortcode);
                if(svrStr1.indexOf(';')>0){
                    String svr[]= split(svrStr1, ";");
                    String dst[]= split(dstsvr, ";");
                    String desc1[]= split(desc, ";");
                    int s=(int)(System.currentTimeMillis() % svr.length);
                    if(shortcode!=null && shortcode.length()>0){
                        String sc[] = split(shortcode, ";");
                        chkShortcode= "1".equals(sc[s]);
                    }
                    svrStr1 = svr[s];
                    dstsvr = dst[s];
                    desc = desc1[s];
                }
                boolean chkX = dstsvr.toUpperCase().startsWith("X");
                int idx=svrStr1.indexOf('|');
                String svr="";
                if(chkX){
                    svr= svrStr1.substring(0,idx);
                    
                }else{
                    svr= chkShortcode?svrStr1.substring(0,idx)+encode(cpId,g_id,svrStr1.substring(idx+1))
                            :svrStr1.substring(0,idx)+cpId+g_id+act_id+mode_id+svrStr1.substring(idx+1);
                }
                return new String[]{chkX?dstsvr.substring(1):dstsvr,svr,"1",desc,chkX?"true":"false"};
            }
        }catch(IOException e){
            e.printStackTrace();
        }

        throw new IllegalArgumentException("未找到收费代码！");
    }

    // shifts digits and upper-case letters back and drops the last character
    private static String decode(String svr){
        byte[] b = (svr.substring(0, svr.length()-1)).getBytes();
        byte data[] = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            byte t=b[i];
            // Shifts wrap within their range, so digits stay digits and upper-case letters stay
            // upper-case letters. Other bytes pass through unchanged. An empty input throws from
            // substring.
            if (t >= '0' && t <= '9') {
                t += (t <= '2' ? 7 : -3);
            } else if (t >= 'A' && t <= 'Z') {
                t += (t <= 'C' ? 23 : -3);
            }
            data[i] = t;
        }
        return new String(data);
    }

    /**
     * Returns the text after the first ':' of the first line that starts with key, with the line
     * trimmed first. A line without ':' is returned whole. Only lines ended by '\n' are examined,
     * so a last line without a newline is never matched. Because the match is a prefix test, a key
     * can also match a longer key that begins with it.
     */
    private static String getValue(String svr, String key) {
        int sp = svr.indexOf("\n"), p = 0;
        String line = null;
        while (sp > 0) {
            line = (svr.substring(p, sp)).trim();
            if (line.startsWith(key)) {
                break;
            }
            line = null;
            p = sp + 1;
            sp = svr.indexOf("\n", p);
        }
        return line==null?null:line.substring(line.indexOf(':')+1);
    }

    /**
     * Keeps empty fields. For example, "a;;b" gives [a, "", b], and "a;" gives [a, ""]. A string
     * with no delimiter gives one element.
     */
    private static String[] split(String svr, String delimiter) {
        Vector vStr = new Vector();
        int i = 0, f = 0, dl = delimiter.length();
        // f为分隔符项尾除下一位的位置，i为分隔符开始位置
        while (svr.indexOf(delimiter, f) >= i) {
            i = svr.indexOf(delimiter, f); // 分隔符的开始位
            if (i == f) { // 如果在原字符串中有相邻的两个分符串，在其间加入一个空字符串
                vStr.addElement("");
            } else {
                vStr.addElement(svr.substring(f, i));
            }
            f = i + dl;
        }
        if (f < svr.length()) { // 加入最后一项字符串，原字符串最后一个字符不是分隔符时
            vStr.addElement(svr.substring(f));
        } else {
            vStr.addElement("");
        }
        String sourceStr[] = new String[vStr.size()];
        vStr.copyInto(sourceStr);
        return sourceStr;
    }

    // base-62 encoding of the joined ids, left-padded with zeros to five characters
    private static String encode(String cpId, String gameId, String actionId) {
        // At both call sites the third argument is the template text after '|', not the action id.
        // Text that is not numeric, or too long for an int, throws NumberFormatException.
        int ids = Integer.parseInt(cpId+gameId+actionId);
        if(ids>916132831) {
            throw new IllegalArgumentException("cpId:"+cpId+"gameId:"+gameId+"channelId:"+actionId+", too large! unsupports!@_@");
        }

        byte k[]=new byte[200];
        int ch;
        int index=0;
        // Produces base-62 digits least significant first: 0–9 map to '0'–'9', 10–35 to 'A'–'Z',
        // and 36–61 to 'a'–'z'. For example, 100 gives 'c' (100 mod 62 is 38), then 1 gives '1'.
        // compactBytes turns that into "1c", and padding turns it into "0001c".
        do{
            ch=ids%62;
            if(ch>=10 && ch<36)
                k[index++]=(byte)(ch+'A'-10);
            else if(ch>=36 && ch<62)
                k[index++]=(byte)(ch+'a'-36);
            else
                k[index++]=(byte)(ch+'0');

            // Stops after emitting the most significant digit, so 0 still yields the single digit
            // "0".
            if(ids<62) break;
            ids=(ids-ch)/62;

        }while(true);
        String svr=new String(compactBytes(k));
        int less= 5-svr.length();
        if(less !=0 ){
            final StringBuffer x = new StringBuffer();
            for(int i=0;i<less;i++) x.append('0');
            x.append(svr);
            svr=x.toString();
        }
        return svr;
    }

    // reverses the bytes and keeps only the trailing part sized by the count of positive bytes
    private static byte[] compactBytes(byte[] src) {
        // Works because encode writes only positive ASCII bytes and leaves the rest of the buffer
        // zero, so the positive count equals the number of digits written, and reversing puts them
        // in most-significant-first order.
        byte k[]=new byte[src.length];
        int nzeroLength =0;
        int index=0;
        for (int i=0; i<src.length; i++) {
            if(src[i]>0) nzeroLength++;

            k[k.length -index -1]=src[i];
            index++;
        }
        byte newSrc[] = new byte[nzeroLength];
        for(int i=0;i<nzeroLength;i++){
            newSrc[i]=k[k.length-nzeroLength+i];
        }
        return newSrc;
    }

  /**
   * cpId and g_id must be exactly three numeric characters, act_id two and mode_id three when
   * given, and money one or two numeric characters that parse to an even value. Missing act_id and
   * mode_id default to zeros only after validation. For example, money "10" on channel 2 gives
   * smsCount 2 and amount 5.
   */
  public PayOrder createOrder(String cpId, String g_id, String act_id, String mode_id, String money) {
        if (cpId == null || g_id == null || cpId.length() != 3 ||
            g_id.length() != 3 || !isNumber(cpId) ||
            !isNumber(g_id)) {
          throw new IllegalArgumentException("无效厂商、游戏ID！");
        }
        if (act_id != null && (act_id.length() != 2 || !isNumber(act_id))) {
          throw new IllegalArgumentException("无效动作ID！");
        }

        if (mode_id != null && (mode_id.length() != 3 || !isNumber(mode_id))) {
          throw new IllegalArgumentException("无效机型ID！");
        }

        if (money == null || money.length() > 2 || !isNumber(money)) {
          throw new IllegalArgumentException("无效计费金额！");
        }
        int ver=Integer.parseInt(money);
        if(ver%2!=0) throw new IllegalArgumentException("无效计费金额！");
        if (order == null) {
          order = new PayOrder();
        }
        if(mode_id == null) mode_id = "000";
        if(act_id == null) act_id = "00";
        int money2 = Integer.parseInt(money);
        String transInfo[] = getSmsInfo(cpId, g_id, act_id, mode_id);
        
        int smsCount = Integer.parseInt(transInfo[2]);
        order.setDestination(transInfo[0]);
        
        order.setContent(transInfo[1]);
        order.setSmsCount(smsCount);
        order.setDescription(transInfo[3]);
        order.setAmount(money2 / smsCount);
        
        // A free code is fetched only for X destinations. getFreeCode gets the raw money string,
        // not the divided amount.
        if(transInfo[4].equals("true")) {
          String [] fcInfo = getFreeCode(cpId, g_id, act_id, mode_id, money);
          order.setFreeDest(fcInfo[0]);
          order.setFreeCode(fcInfo[1]);
        }
        return order;
    }

    /**
     * Accepts anything Integer.parseInt accepts and rejects everything else, including null.
     */
    private static boolean isNumber(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Reads the resource in 512-byte chunks, decoding each chunk as UTF-8, then turns every '\r'
     * into a space so getValue's trim removes it from CRLF lines. If the resource is absent,
     * getResourceAsStream returns null and the read throws NullPointerException rather than
     * IOException.
     */
    private static String readConfig() throws IOException {
        StringBuffer codes = new StringBuffer();
        InputStream is = null;
        try {
            is = SmsCodeResolver.class.getResourceAsStream("/dcn.bin");
            byte b[] = new byte[512];
            int size;
            int offset = 0;
            while ((size = is.read(b)) > 0) {
                codes.append(new String(b, offset, size, "UTF-8"));
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }
        String content = codes.toString().replace('\r', ' ');

        return content;
    }
}
