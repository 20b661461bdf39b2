/*
 * Reads a card's version from its identification file and picks the administration and operational
 * command implementations for it. Loading the class registers it with CommandAPIFactory under
 * "CIPURSE". cipVer must be set, by getVersion or setVersion, before either getter is called: both
 * switch on it, and switching on a null enum throws NullPointerException.
 */
package org.dalmelio.cipurse.commands;

import org.dalmelio.cipurse.CipurseException;
import org.dalmelio.cipurse.commands.internal.CipurseAdministrationV1;
import org.dalmelio.cipurse.commands.internal.CipurseAdministrationV2;
import org.dalmelio.cipurse.commands.internal.CipurseAdministrationV3;
import org.dalmelio.cipurse.commands.internal.CipurseOperationalV1;
import org.dalmelio.cipurse.commands.internal.CipurseOperationalV2V3;

public class CommandAPI {	
	public enum Version { V1,V2,V3 };
	
	static {
		// Runs once when the class is initialized, so the factory knows this provider only after
		// CommandAPI has been loaded.
		CommandAPIFactory.getInstance().
		registerProvider( "CIPURSE" , CommandAPI.class );
	}
	
	/**
	 * Public and null until set; the getters read it without checks.
	 */
	public Version cipVer=null;
	
	public CommandAPI() {
		super();		
	}

	/**
	 * Selects EF 2FF7 and reads its first two bytes as a big-endian version. Under secure
	 * messaging, SELECT is sent with SMI 0x88 and READ BINARY with 0x89, and the caller's
	 * indicator is put back afterwards, also when a step fails.
	 */
	public Version getVersion(CipurseCardHandler cardHandler) throws CipurseException {
		// Holds the caller's indicator so that the finally block can restore it.
		short smi = 0;
		try {
			
			byte[] selectEF_IDINFO   = { 0x00, CipurseCommandsConstants.INS_SELECT, 0, 0, 2, 0x2F, (byte)0xF7};
			byte[] readBinary   = {0, CipurseCommandsConstants.INS_READ_BINARY, 0x0, 0x0, 0x0};
		  	byte[] successSW 	= { (byte)0x90,(byte) 0x00};
			
		  	int cipver = 0;
		  	if(cardHandler.secureMessagingFlag){
		  		smi = cardHandler.secureMessagingIndicator;
		  		cardHandler.secureMessagingIndicator = (byte)0x88;
		  	}
		  	 
			// Succeeds only if the whole response equals 90 00.
			if(!cardHandler.transmit(new ByteArray(selectEF_IDINFO)).equals(new ByteArray(successSW))) {
		  		throw new CipurseException("Select IDINFO failed");
		  	}
			if(cardHandler.secureMessagingFlag){
		  		cardHandler.secureMessagingIndicator = (byte) 0x89;
		  	}
			ByteArray ver = cardHandler.transmit(new ByteArray(readBinary));
			// Needs more than two bytes, the version plus the status word; for example, 02 01 90
			// 00 gives 0x0201 and so V2.
			if(ver.size()>2) {
				// The mask keeps the byte's sign extension out of the result.
				cipver = ver.getByte(0)<<8 & 0xFF00;
				cipver = cipver | ( ver.getByte(1) & 0x000000FF);
			} else {
				throw new CipurseException("Read Binary failed");
			}
			 switch (cipver) {
			 case 0x200:
				cipVer =	Version.V1;
		        break;
		        case 0x201 :
		        cipVer =	Version.V2;
			     break;
			     case 0x202 :
			     cipVer =	Version.V3;
			     break;
			     // Any other value is treated as V3.
			     default :
			    	 cipVer = 	Version.V3;
			    	 break;
			    	 }  	
		}
		catch (Exception ex) {
			// Also wraps the CipurseExceptions thrown above, so callers receive them nested.
			throw new CipurseException(ex);
		}
		finally {
			// Runs after success and failure alike, restoring the caller's indicator.
			if(cardHandler.secureMessagingFlag){
		  		cardHandler.secureMessagingIndicator = smi;
		  	}
		}
		
		return cipVer;
	}
	
	public void setVersion(Version cipver) {
		cipVer = cipver;
	}
	

	public ICipurseAdministration getCipurseAdministration(CipurseCardHandler cardHandler) throws CipurseException {
		ICipurseAdministration commonAdministration = null; 
	    switch (cipVer) {
		case V1: 
	    	commonAdministration = new CipurseAdministrationV1(cardHandler);    
	        break;
	        case V2 :
	        	commonAdministration = new CipurseAdministrationV2(cardHandler);
	        break;
	        case V3 :
	        	commonAdministration = new CipurseAdministrationV3(cardHandler);
	        break;
	        default :
	        	commonAdministration = new CipurseAdministrationV3(cardHandler);
        }
	    
        return commonAdministration;
		
	}
	
	public ICipurseOperational getCipurseOperational(CipurseCardHandler cardHandler) throws CipurseException {
		ICipurseOperational commonOperational = null; 
        switch (cipVer) {
		case V1: 
			commonOperational = new CipurseOperationalV1(cardHandler);
	        break;
		case V2 : 
		case V3 : 
			// V2 and V3 share one operational implementation.
			commonOperational = new CipurseOperationalV2V3(cardHandler);
	        break;
		default:
			commonOperational = new CipurseOperationalV2V3(cardHandler);
		}
		
        return commonOperational;
		
	}
	
}
