/*
 * Collects the one-byte instruction codes this package puts in command APDUs, together with the
 * offsets of the header fields inside such a command. As interface fields, they are all implicitly
 * static and final.
 */
package org.dalmelio.cipurse.commands;

public interface CipurseCommandsConstants {
	public static final byte INS_SELECT  				= (byte)0xA4;	
	public static final byte INS_READ_BINARY  			= (byte)0xB0;
	public static final byte INS_UPDATE_BINARY			= (byte)0xD6;
	public static final byte INS_GET_RANDOM    			= (byte)0x84;
	public static final byte INS_MUTUAL_AUTH  			= (byte)0x82;
	public static final byte INS_READ_RECORD  			= (byte)0xB2;
	public static final byte INS_UPDATE_RECORD 			= (byte)0xDC;
	public static final byte INS_READ_VALUE    			= (byte)0x34;
	public static final byte INS_INCREASE_VALUE 		= (byte)0x32;
	public static final byte INS_DECREASE_VALUE 		= (byte)0x30;
	public static final byte INS_APPEND_RECORD    		= (byte)0xE2;
	public static final byte INS_READ_FILE_ATTRIB   	= (byte)0xCE;
	public static final byte INS_UPDATE_FILE_ATTRIB   	= (byte)0xDE;
	public static final byte INS_FORMAT_ALL     		= (byte)0xFC;
	public static final byte INS_UPDATE_KEY     		= (byte)0x52;
	public static final byte INS_UPDATE_KEY_ATTRIB 		= (byte)0x4E;
	public static final byte INS_CREATE_FILE     		= (byte)0xE0;
	public static final byte INS_DELETE_FILE 			= (byte)0xE4;
	public static final byte INS_ACTIVATE_FILE     		= (byte)0x44;
	public static final byte INS_DEACTIVATE_FILE       	= (byte)0x04;  
	public static final byte INS_PERFORM_TRANSACTION   	= (byte)0x7E;
	public static final byte INS_CANCEL_TRANSACTION     = (byte)0x7C;
	
	/**
	 * Positions within a command are: class byte at 0, instruction at 1, P1 and P2 at 2 and 3, the
	 * length byte at 4, and data from 5. In the SELECT built by CommandAPI, for example, 0x2F sits
	 * at offset 5.
	 */
	public static final byte APDU_OFFSET_CLA            = 0;
    public static final byte APDU_OFFSET_INS            = 1;
    public static final byte APDU_OFFSET_P1             = 2;
    public static final byte APDU_OFFSET_P2             = 3;
    public static final byte APDU_OFFSET_P3             = 4;
    public static final byte APDU_OFFSET_CDATA          = 5;
    
    /**
     * Two further instruction codes, declared after the offsets yet of the same kind as the INS
     * codes above.
     */
    public static final byte INS_LIMITED_INCREASE   	= (byte)0x3C;
    public static final byte INS_LIMITED_DENCREASE  	= (byte)0x3E;

}
