/**
 * Class that provides packet holding data and has ability to convert itself to bytes
 * 
 */
public final class IcqPacket
{
    /**
     * Selects the encoder in toByteArray (1 to 6) while subType is -1. It also selects the branch
     * in getContentType and the three getters, where only types 2 and 5 get a content number.
     */
    public int packetType;
    /**
     * The constructor leaves this at -1. Any other value makes toByteArray dispatch on it instead
     * of packetType, where only 7 and 8 produce bytes. It also makes getContentType return -1, so
     * the getters then give their empty results.
     */
    public int subType;
    /**
     * Every encoder writes this as the 2-byte field at offset 2. It stays at the constructor's -1
     * until setSequence is called.
     */
    public int sequence;
    
    // Login packet data    
    public final byte[] versionCode = { 0x01, 0x0A };
    /**
     * versionCode above, this array and the four below are copied whole into login TLVs 22, 23,
     * 24, 25, 26 and 20. Each TLV is sized from its array's own length, so changing a length
     * changes the login packet size without other edits.
     */
    public final byte[] serviceFamily = { 0x00, 0x05 };
    public final byte[] protocolRevision ={ 0, 47 };
    public final byte[] minorVersion = { 0x00, 0x01 };
    public final byte[] buildNumber = { 0x0E, (byte)0xD8 };
    public final byte[] clientIdentifier = { 0x00, 0x00, 0x00, 0x55 };
    /**
     * Raw bytes for the type 6 TLV in login and session packets. Whether it is null is one of the
     * inputs getContentType uses for packet type 2.
     */
    public byte[] payload;
    
    // Login packet data    
    public String uin;
    /**
     * The uin above drives classification: non-null makes a type 5 packet content 1 and a type 2
     * packet content 3, whatever else is set.
     */
    public String password;
    public String language;
    public String country;
    // Message packet data    
    public int snacFamily;
    public int snacSubtype;
    public int flags;
    public long requestId;
    /**
     * The meta and SNAC encoders read extra.length, so extra must be non-null before they run. An
     * empty array means no extra block and a zero flags word.
     */
    public byte[] extra;
    public byte[] body;
    /**
     * Set through setIcqSequence. The meta encoders write this value in the message block and
     * write icqSequence - 1 in the header.
     */
    public int icqSequence;
    /**
     * Written as the word that follows the uin in the meta message block.
     */
    public int metaType;
    // Session packet data    
    public String server;
    /**
     * The -1 default matters: a type 5 packet with uin null is content 2 only when resultCode is 0
     * or more. The session encoder then writes it as the 2-byte value of TLV 8.
     */
    public int resultCode;
    /**
     * Session content 2 writes this as TLV 4, so it must be non-null for that content.
     */
    public String errorUrl;

    /**
     * Constructor.
     * 
     * @param pType packet type
     */
    public IcqPacket(int pType)
    {
    	// Every later field starts at -1 or null as an unset marker. getContentType and
    	// toByteArray compare against exactly these values, so a packet is classified only by the
    	// fields a caller fills in afterwards.
    	packetType = pType;
		subType = -1;
        sequence = -1;
        payload = null;

        uin = null;
        password = null;
        language = null;
        country = null;

        snacFamily = -1;
        snacSubtype = -1;
        flags = -1;
        requestId = -1;
        extra = null;
        body = null;

        icqSequence = -1;
        metaType = -1;
        server = null;

        resultCode = -1;
        errorUrl = null;
    }

    public final void setIcqSequence(int i)
    {
    	new StringBuffer().append("##setIcqSequence [").append(i).append("] @@").toString();
        icqSequence = i;
    }

    public final void setSequence(int i)
    {
        sequence = i;
        new StringBuffer().append("##setSequence **[").append(sequence).append("]**").toString();
    }
    
    public final byte[] getBody()
    {
    	// Returns a fresh copy, so callers can't change the stored body through it. body must
    	// already be set, because a null body fails on body.length.
    	byte[] result = new byte[body.length];        
        System.arraycopy(body, 0, result, 0, result.length);
        return result;
    }

    public final byte[] getPayload() throws Exception
    {
        byte[] result = null;
                
        // Only two pairings hand out the payload: type 5 content 1 and type 2 content 2. For
        // example, a type 2 packet with payload set and uin null is content 2 and gets a copy. Any
        // other content leaves result null.
        switch (packetType)
        {
	        case 0x05:
	        {
	            if (getContentType() == 1)
	            {
	                result = new byte[payload.length];
	                System.arraycopy(payload, 0, result, 0, payload.length);
	            }
	            break;
	        }
	        
	        case 0x02:
	        {
	            if (getContentType() == 2)
	            {
	                result = new byte[payload.length];
	                System.arraycopy(payload, 0, result, 0, payload.length);
	            }
	            break;
	        }	        
	        default:
	        {
	            // Other packet types go to IcqClient.checkError with code 0x42. Unless that call
	            // throws, the method returns null.
	            if (IcqClient.checkError(0x42, ""))
	                break;
	        }
        }
        
        return result;
    }

    public final String getServerAddress() throws Exception
    {
        String result = null;
        
        switch (packetType)
        {
	        case 0x05:
	        {
	            if (getContentType() == 1)
	                result = new String(server);
	            break;
	        }
	        
	        default:
	        {
	            // As in getPayload, other types pass code 0x43 to checkError and fall through to
	            // null.
	            if (IcqClient.checkError(0x43, ""))
	                break;
	        }
        }
        
        return result;
    }

    public final int getResultCode() throws Exception
    {
        int result = -1;
        
        switch (packetType)
        {
	        case 0x05:
	        {
	            // A type 5 packet reaches content 2 only with uin null and resultCode 0 or more.
	            // Otherwise -1 is returned.
	            if (getContentType() == 2)
	                result = resultCode;
	            break;
	        }
	        
	        default:
	        {
	            // Other types pass code 0x44 to checkError and fall through to -1.
	            if (IcqClient.checkError(0x44, ""))
	                break;
	        }
        }
        
        return result;
    }

    /**
     * Classifies the packet by which fields are set, and every encoder and getter branches on the
     * result. It returns -1 whenever subType is set and for packet types other than 2 and 5. It
     * reads fields only, so repeated calls in one encode agree as long as the fields don't change
     * meanwhile.
     */
    public final int getContentType()
    {
    	if (subType == -1)
    	{
	    	switch (packetType)
	        {
		        case 0x05:
		        {
		            // uin is tested first, so a type 5 packet with both uin and a resultCode of 0
		            // is content 1. With uin null, a resultCode of 0 gives 2 and the default -1
		            // gives 3.
		            if (uin != null)
		                return 1;
		
		            if (resultCode >= 0)
		                return 2;
		
		            return 3;
		        }
		        
		        case 0x02:
		        {
		            // For type 2: nothing set gives 1 (the bare header), payload alone gives 2,
		            // and uin set gives 3 whether or not payload is set.
		            if (payload == null && uin == null)
		                return 1;
		            
		            if (uin != null)
		                return 3;
		            
		            return 2;
		        }
	        }
    	}            
        return -1;
    }
       
    /**
     * Layout: 0x2a, channel byte 2, sequence, and a length that excludes these 6 header bytes.
     * Then come IDs, the flags word and time up to offset 16, an optional length-prefixed extra block,
     * and the message block. The 30 is those 16 bytes plus 14 block bytes before the body. A
     * 10-byte body with a 4-byte extra block gives 46 bytes and a length of 40. extra must be
     * non-null, with an empty array meaning none. uin must parse as a number.
     */
    private byte[] encodeMetaRequest()
    {
        int i = 30 + body.length;
        
        if (extra.length > 0)
            i = i + (2 + extra.length);
        
        byte[] result = new byte[i];
        
        ByteUtils.putByte(result, 0, 0x2a);
        ByteUtils.putByte(result, 1, 2);
        ByteUtils.putShort(result, 2, sequence);
        // The length word is always the array size minus 6. With a 10-byte body and no extra
        // block, i is 40 and this writes 34.
        ByteUtils.putShort(result, 4, 24 + body.length + (extra.length > 0 ? 2 + extra.length : 0));
        ByteUtils.putShort(result, 6, snacFamily);
        ByteUtils.putShort(result, 8, snacSubtype);
        // The flags word is 0x8000 exactly when an extra block follows the header.
        ByteUtils.putShort(result, 10, extra.length > 0 ? 0x8000 : 0);
        ByteUtils.putInt(result, 12, requestId);
        ByteUtils.putShort(result, 12, icqSequence - 1);
        
        // cursor is the next free byte. It starts after the 16 fixed header bytes, and each step
        // advances it by the width just written.
        int cursor = 16;
        
        if (extra.length > 0)
        {
            // The extra block is its 2-byte length followed by its bytes, which matches the 2 +
            // extra.length added when sizing.
            ByteUtils.putShort(result, cursor, extra.length);            
            System.arraycopy(extra, 0, result, cursor + 2, extra.length);
            
            cursor += 2 + extra.length;
            ByteUtils.putShort(result, cursor, 1); // message channel 1
            cursor += 2;
            // 10 + body.length counts everything after this word: the inner length word, the
            // 4-byte uin, the meta type, the sequence and the body. The next word, 8 +
            // body.length, leaves itself out. A 10-byte body gives 20 and then 18.
            ByteUtils.putShort(result, cursor, 10 + body.length);
            cursor += 2;
            ByteUtils.putWord(result, cursor, 8 + body.length, false);
            cursor += 2;
            // Long.parseLong throws NumberFormatException for a null or non-numeric uin, and that
            // exception ends the whole encode.
            ByteUtils.putDword(result, cursor, Long.parseLong(uin), false);
            cursor += 4;
            ByteUtils.putWord(result, cursor, metaType, false);
            cursor += 2;
            ByteUtils.putWord(result, cursor, icqSequence, false);
            cursor += 2;            
            // The body ends exactly at the end of the array: 16 + (2 + extra.length) + 14 +
            // body.length equals the allocated size.
            System.arraycopy(body, 0, result, cursor, body.length);
        }
        else
        {
            // With no extra block, the same message block starts at offset 16, so the body ends at
            // 30 + body.length.
            ByteUtils.putShort(result, cursor, 1);
            cursor += 2;
            ByteUtils.putShort(result, cursor, 10 + body.length);
            cursor += 2;
            ByteUtils.putWord(result, cursor, 8 + body.length, false);
            cursor += 2;
            ByteUtils.putDword(result, cursor, Long.parseLong(uin), false);
            cursor += 4;
            ByteUtils.putWord(result, cursor, metaType, false);
            cursor += 2;
            ByteUtils.putWord(result, cursor, icqSequence, false);
            cursor += 2;
            System.arraycopy(body, 0, result, cursor, body.length);
        }
        
        return(result);
    }

    /**
     * Produces exactly the same bytes as encodeMetaRequest, so keep the two in step when the layout
     * changes.
     */
    private byte[] encodeMetaReply()
    {
        int i = 30 + body.length;
        if (extra.length > 0)
            i = i + (2 + extra.length);
        
        byte[] result = new byte[i];

        ByteUtils.putByte(result, 0, 0x2a);
        ByteUtils.putByte(result, 1, 2);
        ByteUtils.putShort(result, 2, sequence);
        ByteUtils.putShort(result, 4, 24 + body.length + (extra.length > 0 ? 2 + extra.length : 0));
        ByteUtils.putShort(result, 6, snacFamily);
        ByteUtils.putShort(result, 8, snacSubtype);
        ByteUtils.putShort(result, 10, extra.length > 0 ? 0x8000 : 0);
        ByteUtils.putInt(result, 12, requestId);
        ByteUtils.putShort(result, 12, icqSequence - 1);
        
        int cursor = 16;
        
        if (extra.length > 0)
        {
        	// nth position: extra block length
        	// next position: extra block data
            ByteUtils.putShort(result, cursor, extra.length);            
            System.arraycopy(extra, 0, result, cursor + 2, extra.length);
            
            cursor += 2 + extra.length;
            ByteUtils.putShort(result, cursor, 1); // message channel 1
            
            // message length
            cursor += 2;
            ByteUtils.putShort(result, cursor, 10 + body.length);
            
            // body length
            cursor += 2;
            ByteUtils.putWord(result, cursor, 8 + body.length, false);
            
            // source UIN
            cursor += 2;
            ByteUtils.putDword(result, cursor, Long.parseLong(uin), false);
            
            // meta type
            cursor += 4;
            ByteUtils.putWord(result, cursor, metaType, false);
            
            // message sequence number
            cursor += 2;            
            ByteUtils.putWord(result, cursor, icqSequence, false);
            
            // message itself
            cursor += 2;            
            System.arraycopy(body, 0, result, cursor, body.length);
        }
        else
        {
            ByteUtils.putShort(result, cursor, 1);
            cursor += 2;
            ByteUtils.putShort(result, cursor, 10 + body.length);
            cursor += 2;
            ByteUtils.putWord(result, cursor, 8 + body.length, false);
            cursor += 2;
            ByteUtils.putDword(result, cursor, Long.parseLong(uin), false);
            cursor += 4;
            ByteUtils.putWord(result, cursor, metaType, false);
            cursor += 2;
            ByteUtils.putWord(result, cursor, icqSequence, false);
            cursor += 2;
            System.arraycopy(body, 0, result, cursor, body.length);            
        }

        return result;        
    }

    /**
     * Always returns null, and toByteArray passes that null straight back for packet type 1, so
     * callers must handle a null result.
     */
    private static byte[] encodeTypeOne()
    {
        // not supported
        return null;
    }

    /**
     * Channel byte 1, with ten header bytes: the usual six plus a 4-byte value of 1 at offset 6.
     * Content 1 is the header alone, 10 bytes with length 4. Content 2 adds one TLV of type 6
     * holding the payload, so 8 payload bytes give 22 bytes with length 16. Content 3 adds TLVs
     * for uin, password, the client string, the version fields, language and country. It needs all
     * four strings non-null.
     */
    private byte[] encodeLoginPacket()
    {
    	// 10 is the 6-byte header plus the 4-byte value at offset 6. Each TLV then adds 4 bytes
    	// for its type and length words plus its value.
    	int i = 10;
        
        if (getContentType() == 2)
        {
        	i += 4 + payload.length;
        }
        else if(getContentType() == 3)
        {      
            // Text TLVs are sized by String.length(), so the array fits only when
            // ByteUtils.encodeString yields one byte per character.
            i += 4 + uin.length();
            i += 4 + password.length();
            i += 4 + "ICQ Inc. - Product of ICQ (TM).2003a.5.47.1.3800.85".length();
            // The six fixed byte-array TLVs add 38 bytes in all: five 2-byte values and one 4-byte
            // value, each with 4 header bytes.
            i += 4 + versionCode.length;
            i += 4 + serviceFamily.length;
            i += 4 + protocolRevision.length;
            i += 4 + minorVersion.length;
            i += 4 + buildNumber.length;
            i += 4 + clientIdentifier.length;
            i += 4 + language.length();
            i += 4 + country.length();
        }
        
        byte[] result = new byte[i];

        ByteUtils.putByte(result, 0, 0x2a);
        ByteUtils.putByte(result, 1, 1);
        ByteUtils.putShort(result, 2, sequence);
        // Writing i - 6 keeps the length word equal to everything after the 6-byte header. For
        // content 1, 10 bytes give 4.
        ByteUtils.putShort(result, 4, i - 6);
        ByteUtils.putInt(result, 6, 1);
        
        int cursor = 10;
        
        if (getContentType() == 2)
        {
            // Content 2 writes a single TLV: type 6 at offset 10 and its length at 12. An 8-byte
            // payload then fills offsets 14 to 21.
            ByteUtils.putShort(result, cursor, 6);
            cursor += 2;
            ByteUtils.putShort(result, cursor, payload.length);
            cursor += 2;            
            System.arraycopy(payload, 0, result, cursor, payload.length);            
        }
        else if (getContentType() == 3)
        {
            ByteUtils.putShort(result, cursor, 1);
            cursor += 2;
            ByteUtils.putShort(result, cursor, uin.length());
            cursor += 2;            
            byte[] b = ByteUtils.encodeString(uin);
            System.arraycopy(b, 0, result, cursor, b.length);
            cursor += b.length;
            
            ByteUtils.putShort(result, cursor, 2);
            cursor += 2;
            ByteUtils.putShort(result, cursor, password.length());
            cursor += 2;
            // The password value passes through ByteUtils.roastPassword before copying, but the
            // length word above uses the plain password's length, so the two lengths must match.
            b = ByteUtils.roastPassword(ByteUtils.encodeString(password));
            System.arraycopy(b, 0, result, cursor, b.length);
            cursor += b.length;
            
            ByteUtils.putShort(result, cursor, 3);
            cursor += 2;
            // The client string literal is repeated here and in the sizing step, so both copies
            // must change together or the array size and the bytes written will differ.
            ByteUtils.putShort(result, cursor, "ICQ Inc. - Product of ICQ (TM).2003a.5.47.1.3800.85".length());
            cursor += 2;
            b = ByteUtils.encodeString("ICQ Inc. - Product of ICQ (TM).2003a.5.47.1.3800.85");
            System.arraycopy(b, 0, result, cursor, b.length);
            cursor += b.length;
            
            ByteUtils.putShort(result, cursor, 22);
            cursor += 2;
            ByteUtils.putShort(result, cursor, versionCode.length);
            cursor += 2;
            System.arraycopy(versionCode, 0, result, cursor, versionCode.length);
            cursor += versionCode.length;
            
            ByteUtils.putShort(result, cursor, 23);
            cursor += 2;
            ByteUtils.putShort(result, cursor, serviceFamily.length);
            cursor += 2;            
            System.arraycopy(serviceFamily, 0, result, cursor, serviceFamily.length);
            cursor += serviceFamily.length;
            
            ByteUtils.putShort(result, cursor, 24);
            cursor += 2;
            ByteUtils.putShort(result, cursor, protocolRevision.length);
            cursor += 2;            
            System.arraycopy(protocolRevision, 0, result, cursor, protocolRevision.length);
            cursor += protocolRevision.length;
            
            ByteUtils.putShort(result, cursor, 25);
            cursor += 2;
            ByteUtils.putShort(result, cursor, minorVersion.length);
            cursor += 2;
            System.arraycopy(minorVersion, 0, result, cursor, minorVersion.length);
            cursor += minorVersion.length;
            
            ByteUtils.putShort(result, cursor, 26);
            cursor += 2;
            ByteUtils.putShort(result, cursor, buildNumber.length);
            cursor += 2;
            System.arraycopy(buildNumber, 0, result, cursor, buildNumber.length);
            cursor += buildNumber.length;
            
            // The TLV order written is 1, 2, 3, 22, 23, 24, 25, 26, 20, 15, 14. TLV 20 carries the
            // 4-byte clientIdentifier.
            ByteUtils.putShort(result, cursor, 20);
            cursor += 2;            
            ByteUtils.putShort(result, cursor, clientIdentifier.length);
            cursor += 2;
            System.arraycopy(clientIdentifier, 0, result, cursor, clientIdentifier.length);
            cursor += clientIdentifier.length;
            
            ByteUtils.putShort(result, cursor, 15);
            cursor += 2;
            ByteUtils.putShort(result, cursor, language.length());
            cursor += 2;
            b = ByteUtils.encodeString(language);
            System.arraycopy(b, 0, result, cursor, b.length);
            cursor += b.length;
            
            ByteUtils.putShort(result, cursor, 14);
            cursor += 2;
            ByteUtils.putShort(result, cursor, country.length());
            cursor += 2;
            b = ByteUtils.encodeString(country);
            System.arraycopy(b, 0, result, cursor, b.length);
            cursor += b.length;
        }
        
        new StringBuffer().append("IcqPacket content[").append(ByteUtils.toHex(result)).append("]").toString();
        return result;        
    }

    /**
     * The same 16-byte header as encodeMetaRequest with no message block. The body follows directly,
     * after the extra block when one is present. A 20-byte body with none gives 36 bytes and a
     * length of 30.
     */
    private byte[] encodeSnacPacket()
    {
        // With a 6-byte extra block and a 20-byte body, i is 16 + 20 + 8 = 44 and the length word
        // is 10 + 20 + 8 = 38.
        int i = 16 + body.length + (extra.length > 0 ? 2 + extra.length : 0);
        
        byte[] result = new byte[i];

        ByteUtils.putByte(result, 0, 0x2a);
        ByteUtils.putByte(result, 1, 2);
        ByteUtils.putShort(result, 2, sequence);
        ByteUtils.putShort(result, 4, 10 + body.length + (extra.length > 0 ? 2 + extra.length : 0));
        ByteUtils.putShort(result, 6, snacFamily);
        ByteUtils.putShort(result, 8, snacSubtype);
        ByteUtils.putShort(result, 10, extra.length > 0 ? 0x8000 : 0);
        ByteUtils.putInt(result, 12, requestId);
        
        if (extra.length > 0)
        {
            // The extra length sits at 16 and its bytes start at 18, so the body begins at 18 +
            // extra.length.
            ByteUtils.putShort(result, 16, extra.length);
            System.arraycopy(extra, 0, result, 18, extra.length);            
            System.arraycopy(body, 0, result, 18 + extra.length, body.length);            
        }
        else
        {
            System.arraycopy(body, 0, result, 16, body.length);
        }
        
        return result;
    }

    private static byte[] encodeTypeFour()
    {
        // not supported
        return null;
    }

    /**
     * Channel byte 4. For content 1, the uin, server and payload TLVs are written back to back.
     * Each TLV starts at 6 + k with its value at 10 + k, and k grows by 4 plus the value length. A
     * uin of "123", a server of "hi" and a 5-byte payload give 28 bytes with length 22. Content 2
     * writes the errorUrl TLV (type 4) and the resultCode TLV (type 8) back to back, so "x" and
     * code 1 give 17 bytes with length 11. Content 3 gives a bare 6-byte header.
     */
    private byte[] encodeSessionPacket()
    {
    	// 6 is the bare header, and it is all that content 3, or any other content result, gets.
    	int i = 6;
        if (getContentType() == 1)
        {
            i += 4 + uin.length();
            i += 4 + server.length();
            // Each TLV costs 4 bytes plus its value, so content 1 needs uin, server and payload
            // all non-null.
            i += 4 + payload.length;
        }
        else if (getContentType() == 2)
        {
            if (uin != null)
                i += 4 + uin.length();
            // The errorUrl TLV costs 4 plus its length. The added 6 is the resultCode TLV: type
            // word, length word and a 2-byte value.
            i += 4 + errorUrl.length() + 6;
        }
        
        byte[] result = new byte[i];

        ByteUtils.putByte(result, 0, 0x2a);
        ByteUtils.putByte(result, 1, 4);
        ByteUtils.putShort(result, 2, sequence);
        ByteUtils.putShort(result, 4, i - 6);
        
        int k = 0;
        
        if (getContentType() == 1)
        {
            ByteUtils.putShort(result, 6, 1);
            ByteUtils.putShort(result, 8, uin.length());
            byte[] b = ByteUtils.encodeString(uin);            
            System.arraycopy(b, 0, result, k + 10, b.length);
            
            k = k + 4 + b.length;
            ByteUtils.putShort(result, 6 + k, 5);
            ByteUtils.putShort(result, 8 + k, server.length());
            b = ByteUtils.encodeString(server);
            System.arraycopy(b, 0, result, k + 10, b.length);
            
            k = k + 4 + b.length;
            ByteUtils.putShort(result, 6 + k, 6);
            ByteUtils.putShort(result, 8 + k, payload.length);
            System.arraycopy(payload, 0, result, k + 10, payload.length);
        }
        else if (getContentType() == 2)
        {
            byte[] b;
            if (uin != null)
            {
                ByteUtils.putShort(result, 6 + k, 1);
                ByteUtils.putShort(result, 8 + k, uin.length());
                b = ByteUtils.encodeString(uin);
                System.arraycopy(b, 0, result, 10 + k, b.length);
                k = k + 4 + b.length;
            }
            
            ByteUtils.putShort(result, 6 + k, 4);
            ByteUtils.putShort(result, 8 + k, errorUrl.length());
            b = ByteUtils.encodeString(errorUrl);
            System.arraycopy(b, 0, result, k + 10, b.length);
            
            k = k + 4 + b.length;
            ByteUtils.putShort(result, 6 + k, 8);
            // TLV 8 always declares length 2, and resultCode is written as a 2-byte value right
            // after it.
            ByteUtils.putShort(result, 8 + k, 2);
            ByteUtils.putShort(result, 10 + k, resultCode);
        }
        
        return result;
    }

    private byte[] encodeKeepAlivePacket()
    {
        // A keepalive is just the 6-byte header on channel byte 5 with a zero length word. Only
        // sequence is read from the fields.
        int i = 6;
        byte[] result = new byte[i];

        ByteUtils.putByte(result, 0, 0x2a);
        ByteUtils.putByte(result, 1, 5);
        ByteUtils.putShort(result, 2, sequence);
        ByteUtils.putShort(result, 4, 0);
        return result;
    }

    /**
     * subType takes precedence: when it is set, packetType is ignored, and only 7 and 8 produce
     * bytes. Otherwise types 2, 3, 5 and 6 are encoded, 1 and 4 get null from their stubs, and
     * every other value ends at the null return below.
     */
    public final byte[] toByteArray()
    {
        if (subType != -1)
        {
        	new StringBuffer().append("##toByteArray::pType2=").append(subType).toString();
	        switch (subType)
	        {
		        case(7):
		        {
		            return encodeMetaRequest();
		        }
		        
		        case(8):
		        {
		            return encodeMetaReply();
		        }		        
	        }
        }
        else
        {
        	new StringBuffer().append("##toByteArray::pType=").append(packetType).toString();
	        switch (packetType)
	        {
		        case(1):
		        {
		            return encodeTypeOne();
		        }
		        
		        case(2):
		        {
		            return encodeLoginPacket();
		        }
		        
		        case(3):
		        {
		            return encodeSnacPacket();
		        }
		        
		        case(4):
		        {
		            return encodeTypeFour();
		        }
		        
		        case(5):
		        {
		            return encodeSessionPacket();
		        }
		        
		        case(6):
		        {
		            return encodeKeepAlivePacket();
		        }	        
	      }
        }
        return null;
    }

}
