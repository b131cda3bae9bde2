/*
 * Reads and writes a bind PDU. write() emits the header, fragment sizes, one presentation context
 * with the NDR transfer syntax, and an auth trailer only when a non-NullAuth verifier is present.
 * readBody() parses the same layout from a stream: it keeps the first context, skips any others,
 * and parses an auth trailer when the header reports a nonzero auth length. Dispatch.flowFlag
 * turns off both the skipping loop and the auth parsing. Subclasses change the packet type and
 * trailer by overriding writeHeader, getOperation and writeAuth.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RpcBindPdu implements RpcPduPart
{
  /**
   * Set from the header when reading and by writeAuth when writing, so it is only meaningful after
   * one of those has run.
   */
  int authLength = 0;
  private int contextId;
  private Uuid interfaceUuid;
  private int interfaceVersion;
  private long authContextId;
  private long assocGroupId;
  private long callId;
  private AuthBase authVerifier;
  /**
   * Holds the auth trailer's flag word after readBody, with the hasVersion bit already cleared.
   */
  long flags;
  Uuid assocUuid;
  
  private static final Uuid NDR_TRANSFER_SYNTAX = new Uuid( "8a885d04-1ceb-11c9-9fe8-08002b104860" );
  private static final int NDR_SYNTAX_VERSION = 2;

  static final int AUTH_TYPE = 10;
  /**
   * 0x16d0 is 5840; write() always sends these constants rather than the maxXmitFrag/maxRecvFrag
   * values parsed by readBody.
   */
  private static final int MAX_XMIT_FRAG = 0x16d0;
  private static final int MAX_RECV_FRAG = 0x16d0;
  int maxXmitFrag;
  int maxRecvFrag;
  
  Uuid getAssocUuid()
  {
    return this.assocUuid;
  }

  long getFlags()
  {
    return this.flags;
  }

  long getAssocGroupId()
  {
    return this.assocGroupId;
  }

  int getMaxXmitFrag()
  {
    return this.maxXmitFrag;
  }

  int getMaxRecvFrag()
  {
    return this.maxRecvFrag;
  }

  Uuid getInterfaceUuid()
  {
    return this.interfaceUuid;
  }

  int getInterfaceVersion()
  {
    return this.interfaceVersion;
  }

  long getAuthContextId()
  {
    return this.authContextId;
  }

  long getCallId()
  {
    return this.callId;
  }

  RpcFragmentHeader readHeader(NdrInputReader is)
    throws IOException
  {
    RpcFragmentHeader out = new RpcFragmentHeader(is);

    // Any packet type other than getValue(3) is logged and rejected with a RuntimeException before
    // the body is read.
    if (out.getPacketType() != ((IRpcCommonHeader)InternalInstanciator.getObj(this)).getValue(3))
    {
      Log.info(ErrorMessages.translate(ErrorMessages.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString( out.getPacketType() )));

      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_BIND_BUT_GOT, Integer.toString( out.getPacketType() )));
    }

    return out;
  }

  void readBody(NdrInputReader is, RpcFragmentHeader header)
    throws IOException
  {
    // Read once at entry, so a change to the flag during parsing has no effect on this call.
    boolean plainResult = Dispatch.flowFlag;

    this.callId = header.getCallId();
    this.authLength = header.getAuthLength();

    this.maxXmitFrag = is.readUnsignedShort(decodeString(""), decodeString(""));
    this.maxRecvFrag = is.readUnsignedShort(decodeString(""), decodeString(""));
    this.assocGroupId = is.readUnsignedInt(decodeString(""), decodeString(""));

    is.setLabel( decodeString("") );
    // Only the first presentation context is stored; contextCount drives how many more the loop
    // below consumes.
    int contextCount = is.readUnsignedByte(decodeString(""), decodeString(""));
    is.readUnsignedByte( decodeString(""), decodeString("") );
    is.readUnsignedShort( decodeString(""), decodeString("") );

    is.setLabel( decodeString("") );

    this.contextId = is.readUnsignedShort(decodeString(""), decodeString(""));

    int transferSyntaxCount = is.readUnsignedByte(decodeString(""), decodeString(""));

    // Exactly one transfer syntax per context is accepted; any other count, including zero, aborts
    // the parse.
    if (transferSyntaxCount != 1)
    {
      Log.info(ErrorMessages.RPC_BIND_PROTOCOL_ERROR);
       throw new RuntimeException(ErrorMessages.RPC_BIND_ERROR);
    }

    is.readUnsignedByte(decodeString(""), decodeString(""));

    is.setLabel( decodeString("") );
    this.assocUuid = is.readUuid(decodeString(""), decodeString(""));
    is.readUnsignedInt(decodeString(""), decodeString(""));

    is.setLabel( decodeString("") );
    this.interfaceUuid = is.readUuid(decodeString(""), decodeString(""));

    this.interfaceVersion = (int)is.readUnsignedInt(decodeString(""), decodeString(""));
    is.end();

    // These end() calls close the labels opened above, so their count must match the setLabel
    // calls made for the first context.
    is.end();
    is.end();
    is.end();

    // Remaining presentation contexts are read and skipped
    for (int cx = 1; cx < contextCount; cx++)
    {
      // With the flag set, the loop consumes nothing, so the bytes of any extra contexts remain in
      // the stream.
      if (plainResult)
        continue;

      is.setLabel( decodeString("") );
      is.readUnsignedShort(decodeString(""), decodeString(""));

      transferSyntaxCount = is.readUnsignedByte(decodeString(""), decodeString(""));
	  if (transferSyntaxCount != 1)
	  {
	    Log.info(ErrorMessages.RPC_BIND_PROTOCOL_ERROR);
        throw new RuntimeException(ErrorMessages.RPC_BIND_ERROR);
	  }
	  
      is.readUnsignedByte(decodeString(""), decodeString(""));

      is.setLabel( decodeString("") );
      is.readUuid(decodeString(""), decodeString(""));
      is.readUnsignedInt(decodeString(""), decodeString(""));

      is.setLabel( decodeString("") );
      is.readUuid(decodeString(""), decodeString(""));
      is.readUnsignedInt(decodeString(""), decodeString(""));

      is.end();

      is.end();
      is.end();
      is.end();
    }

    // Authentication is parsed only when the flag is off and the header's auth length is nonzero.
    if ((plainResult) || (this.authLength == 0))
      return;

    is.setLabel( decodeString("") );

    is.readUnsignedByte(decodeString(""), decodeString(""));
    is.readUnsignedByte(decodeString(""), decodeString(""));
    is.readUnsignedByte(decodeString(""), decodeString(""));
    is.readUnsignedByte(decodeString(""), decodeString(""));

    // The four bytes read before this are discarded; only the context id is kept from the
    // trailer's fixed part.
    this.authContextId = is.readUnsignedInt(decodeString(""), decodeString(""));

    is.readFixedString(7, decodeString(""));

    // Realigns to a four-byte boundary after the seven-character read, before the next 32-bit
    // fields.
    is.align(4);

    is.readUnsignedInt(decodeString(""), decodeString(""));
    // The value read just before the flags is discarded.
    this.flags = is.readUnsignedInt(decodeString(""), decodeString(""));

  boolean hasVersion = false;

    // Example: flags 0x02003000 set hasVersion, become 0x3000 after clearing, and then set both
    // hasDomain and hasWorkstation.
    if ((this.flags & 33554432L) != 0L)
    {
      hasVersion = true;
      this.flags &= -33554433L;
    }

    int domainLength = 0;

    boolean hasDomain = 
      (this.flags & 4096L) != 0L;
    if (hasDomain)
    {
      // Each present field is described by a length, a second short and a 32-bit value; only the
      // length is kept, and it sizes the string read later.
      domainLength = is.readUnsignedShort(decodeString(""), decodeString(""));
      is.readUnsignedShort(decodeString(""), decodeString(""));
      is.readUnsignedInt(decodeString(""), decodeString(""));
    }
    int workstationLength = 0;

    boolean hasWorkstation = 
      (this.flags & 8192L) != 0L;
    if (hasWorkstation)
    {
      workstationLength = is.readUnsignedShort(decodeString(""), decodeString(""));
      is.readUnsignedShort(decodeString(""), decodeString(""));
      is.readUnsignedInt(decodeString(""), decodeString(""));
    }

    if (hasVersion)
      is.readFixedString(8, decodeString(""));

    // The lengths stay 0 when their flag is clear, so these reads then request zero characters;
    // the workstation is read before the domain.
    is.readFixedString(workstationLength, decodeString(""));

    is.readFixedString(domainLength, decodeString(""));

    is.end();
  }

  /**
   * Leaves every field at its default; used by the alter-context reading constructor, which then
   * calls readBody itself.
   */
  RpcBindPdu()
  {
  }

  RpcBindPdu(NdrInputReader is)
    throws IOException
  {
    is.setLabel( getOperation() );
    RpcFragmentHeader header = readHeader(is);

    // readHeader has already applied this same check, so a wrong type is rejected there before
    // this point.
    if (header.getPacketType() != ((IRpcCommonHeader)InternalInstanciator.getObj(this)).getValue(3))
    {
      Log.info(ErrorMessages.translate(ErrorMessages.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString( header.getPacketType() )));

      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_BIND_BUT_GOT, Integer.toString( header.getPacketType() )));
    }
	
    readBody(is, header);

    is.end();
  }

  /**
   * The call id, auth context id, context id and association group all come from the connection at
   * construction, so later changes on the handler are not reflected.
   */
  RpcBindPdu(Uuid uuid, int interfaceVersion, RpcClientConnection handler, AuthBase authVerifier)
  {
    this.interfaceUuid = uuid;
    this.interfaceVersion = interfaceVersion;
    this.callId = handler.getCallId();
    this.authContextId = handler.getAuthContextId();
    this.contextId = handler.getContextId(uuid);
    this.assocGroupId = handler.getAssocGroupId();
    this.authVerifier = authVerifier;
  }

  final int getAuthLength()
  {
    return this.authLength;
  }

  void writeHeader(NdrOutputStream os, long fragmentLength)
    throws IOException
  {
    // Subclasses override this method to send a different packet type with the same body.
    new RpcFragmentHeader(((IRpcCommonHeader)InternalInstanciator.getObj(this)).getValue(3), 0, fragmentLength).write(os);
  }

  String getOperation()
  {
    return decodeString( "" );
  }

  final void write(NdrOutputStream os)
    throws IOException
  {
    os.setLabel( getOperation() );

    // callId is passed as the header's third argument.
    writeHeader( os, this.callId );

    os.writeShortAligned( MAX_XMIT_FRAG, decodeString(""), decodeString("") );
    os.writeShortAligned( MAX_RECV_FRAG, decodeString(""), decodeString("") );

    os.writeLongField( this.assocGroupId, decodeString(""), decodeString("") );

    os.setLabel( decodeString("") );

    // Declares one context and writes zero into the two reserved fields that follow.
    os.writeByteAligned( 1, decodeString(""), decodeString("") );
    os.writeByteAligned( 0, decodeString(""), decodeString("") );
    os.writeShortAligned( 0, decodeString(""), decodeString("") );

    os.setLabel( decodeString("") );
    
    os.writeShortAligned( this.contextId, decodeString(""), decodeString("") );

    os.writeByteAligned( 1, decodeString(""), decodeString("") );
    os.writeByteAligned( 0, decodeString(""), decodeString("") );

    os.setLabel( decodeString("") );
    
    os.writeUuid( this.interfaceUuid, decodeString("") );

    os.writeLongField( this.interfaceVersion, decodeString(""), decodeString("") );

    os.setLabel( decodeString("") );

    os.writeUuid( NDR_TRANSFER_SYNTAX, decodeString("") );

    os.writeLongField( NDR_SYNTAX_VERSION, decodeString(""), decodeString("") );

    os.end();

    os.end();
    os.end();
    os.end();

    // A null verifier or a NullAuth verifier writes no trailer, and authLength then keeps its
    // current value.
    if (( this.authVerifier != null) && (!(this.authVerifier instanceof NullAuth)))
    {
      os.setLabel( decodeString("") );
      os.writeByteAligned( AUTH_TYPE, decodeString(""), decodeString("") );
      // Connect-level auth is always requested, whatever level the verifier carries.
      os.writeByteAligned( AuthBase.LEVEL_CONNECT, decodeString(""), decodeString("") );
      os.writeByteAligned( 0, decodeString(""), decodeString("") );
      os.writeByteAligned( 0, decodeString(""), decodeString("") );
      os.writeLongField( this.authContextId, decodeString(""), decodeString("") );

      writeAuth(os);

      os.end();
    }
  }

  void writeAuth(NdrOutputStream os)
    throws IOException
  {
    int currPos = os.position();
    this.authVerifier.writeNegotiateMessage(os);
    // authLength is the number of bytes the verifier's negotiate message took, measured from the
    // stream position.
    this.authLength = (os.position() - currPos);
  }

   // Decodes an XOR-obfuscated string literal
   private static String decodeString(String original)
   {
     char[] orig = original.toCharArray();

     int length = orig.length;
     for(int i=0;i<length;i++)
     {
       // Index 6 gives 6%5=1 and is XORed with 119; the keys differ from those in the
       // alter-context class.
       switch (i%5)
       {
         case 0: 
           orig[i] ^= (char)120;
           break;
         case 1: 
           orig[i] ^= (char)119;
           break;
         case 2: 
           orig[i] ^= (char)110;
           break;
         case 3: 
           orig[i] ^= (char)127;
           break;
         default:
           orig[i] ^= (char)10;
           break;
       }
     }
         
     return new String( orig );
   }
}
