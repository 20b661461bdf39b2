/*
 * Performs mutual authentication with a card and then protects commands and responses under secure
 * messaging. Each setup sends GET CHALLENGE, answers with MUTUAL AUTHENTICATE and checks the
 * card's reply. It either computes the cryptogram locally through CipurseCrypto from a raw key, or
 * hands the steps to the secure-messaging object of an ICipurseSMKey. The outcome decides the
 * shared state: samSmKey is set after an SM-key success and cleared after a raw-key success, and
 * wrapCommand and unWrapCommand route through whichever is active. It also offers key verification
 * values and AES encryption and decryption through the injected IAes.
 */
package org.dalmelio.cipurse.commands;

import org.dalmelio.cipurse.CipurseException;
import org.dalmelio.cipurse.CryptoParameters;
import org.dalmelio.cipurse.IAes;
import org.dalmelio.cipurse.ICommsChannel;
import org.dalmelio.cipurse.ICryptoEngine;
import org.dalmelio.cipurse.ILogger;
import org.dalmelio.cipurse.PaddingAlgo;
import org.dalmelio.cipurse.ProcessingAlgo;
import org.dalmelio.cipurse.crypto.CipurseCrypto;
import org.dalmelio.cipurse.securemessaging.ICipurseSMKey;

class CipurseSecureMessage  {
	/**
	 * Session crypto created with the instance; setupSecureChannelWithSM replaces it only after
	 * the card's reply verifies, and it does the wrapping whenever samSmKey is null.
	 */
	private CipurseCrypto cipurseCrypto = null;
	private ICommsChannel	commsChannel = null;
	private ILogger		logger = null;
	private IAes		Aes = null;
	
	
	
	/**
	 * CLA, INS, P1 and P2 of MUTUAL AUTHENTICATE; every setup writes its key number into P2 (index
	 * 3), so the array keeps the last key number used.
	 */
	private byte[] mutualAuthHeader = {0,CipurseCommandsConstants.INS_MUTUAL_AUTH,0,0};
	/**
	 * GET CHALLENGE with Le 0x16 = 22: a 16-byte RP followed by a 6-byte rP, which is why the
	 * response must be 0x18 = 24 bytes once the two status bytes are added.
	 */
	private final byte[] getChallengeCommand = {0,CipurseCommandsConstants.INS_GET_RANDOM,0,0,(byte)0x16};
	
	/**
	 * Raw keys; the setup methods read entry keyNum - 1, while the keyNum overloads of encryptText
	 * and decryptText read entry keyNum.
	 */
	private byte [][] keySet = null;
	/**
	 * Non-null only after an SM-key authentication succeeded; while set, wrapping and unwrapping
	 * go through its secure-messaging object instead of cipurseCrypto.
	 */
	private ICipurseSMKey samSmKey = null;
	
	/**
	 * Keeps the caller's array reference as given.
	 */
	public void setKeyValues(byte [][] keySet) {
		this.keySet = keySet;
	}
	
	public CipurseSecureMessage( ICommsChannel commsChannel,IAes Aes,ILogger logger )
									throws CipurseException{
		try {
			// Only the channel is checked; logger and Aes are stored as given and used later
			// without checks.
			if( commsChannel == null ){
				throw new CipurseException( "Card Loader Script facade instance cannot be null" );
			}
			this.commsChannel = commsChannel;
			this.logger = logger;
			this.Aes = Aes;
			
			cipurseCrypto = new CipurseCrypto( Aes,logger );
		}
		catch( CipurseException cipurseEx ){
			throw cipurseEx;
		}
		catch( Exception ex ){
			throw new CipurseException( ex );
		}
	}
	
	/**
	 * Shared 16-byte block used as the plaintext by getKVV.
	 */
	private static byte[] nullVector = new byte[16]; 
	
	public boolean setupSecureChannel( byte keyNum, Object keyValue ) throws CipurseException {
		try {
			if( keyValue == null ){
				// Key numbers count from 1, so keyNum 3 needs at least 3 entries; keyNum 0 passes
				// this check, but indexing -1 then throws, and the catch below wraps that.
				if( keySet == null || keySet.length < keyNum){
					throw new CipurseException( "Key value is not initialized" );
				}
				keyValue = new ByteArray(keySet[keyNum-1]);
			}			
			mutualAuthHeader[3] = keyNum;
			logger.log( 8,"Get Challenge" );
			
			// Plain transmit: in this method the handshake is sent without wrapping.
			byte[] response = transmit( getChallengeCommand );
			
			if( response.length != 0x18 ){
				throw new CipurseException( "Get Challenge response is != 16H" );
			}
			
			byte[] mutualAuthCmd = null;
			
			// SM-key path: the key's secure-messaging object turns the challenge into the
			// authentication data.
			if (keyValue instanceof ICipurseSMKey) {
				ICipurseSMKey key = (ICipurseSMKey)keyValue;
				byte[] mutualAuth = key.getCipurseSM().processGetChallenge( keyNum,response, key );
				// The command is header, Lc, data and a trailing Le of 0x10 for the 16-byte card
				// cryptogram; with 38 data bytes the command is 44 bytes long and Lc is 0x26.
				mutualAuthCmd = new byte[mutualAuthHeader.length + mutualAuth.length + 2];
				
				System.arraycopy( mutualAuthHeader,0,mutualAuthCmd,0,mutualAuthHeader.length );
				System.arraycopy( mutualAuth,0,mutualAuthCmd,5,mutualAuth.length );
				mutualAuthCmd[4] = (byte)(mutualAuth.length & 0xff);
				mutualAuthCmd[mutualAuthCmd.length-1] = 0x10;
			}
			else if (keyValue instanceof ByteArray) {
				// Split the challenge: bytes 0 to 15 are RP and bytes 16 to 21 are rP.
				byte[] RP = new byte[0x10];
				byte[] rP = new byte[0x06];
				System.arraycopy( response,0,RP,0,RP.length );
				System.arraycopy( response,RP.length,rP,0,rP.length );

				// Terminal randoms of matching sizes, 16 and 6 bytes.
				byte[] RT = cipurseCrypto.getRandom( RP.length );
				byte[] rT = cipurseCrypto.getRandom( rP.length );
				
				// verifyPICCResponse below runs on this same cipurseCrypto instance and is given
				// only cT.
				byte[] Cp = cipurseCrypto.generateK0AndGetCp( ((ByteArray)keyValue).getBytes(),RP,rP,RT,rT );
				// The data field is Cp, then RT, then rT; a 16-byte Cp gives 38 bytes.
				byte[] mutualAuth = new byte[ Cp.length + RT.length + rT.length];
				System.arraycopy( Cp,0,mutualAuth,0,Cp.length );
				System.arraycopy( RT,0,mutualAuth,Cp.length,RT.length );
			
				System.arraycopy( rT,0,mutualAuth,(Cp.length+RT.length),rT.length );
		
				mutualAuthCmd = new byte[mutualAuthHeader.length + mutualAuth.length + 2];
				System.arraycopy( mutualAuthHeader,0,mutualAuthCmd,0,mutualAuthHeader.length );
				System.arraycopy( mutualAuth,0,mutualAuthCmd,5,mutualAuth.length );
				mutualAuthCmd[4] = (byte)(mutualAuth.length & 0xff);
				mutualAuthCmd[mutualAuthCmd.length-1] = 0x10;
			}
			
			logger.log( 8,"Mutual Authenticate" );
			response = transmit( mutualAuthCmd );
			// 0x12 = 18 bytes: the 16-byte cT plus the status word.
			if( response.length != 0x12 ){
				// A reply of the wrong length drops any earlier SM key, so later wrapping falls
				// back to cipurseCrypto.
				samSmKey = null;
				throw new CipurseException( "Mutual Authentication response length != 10H" );
			}

			if (keyValue instanceof ICipurseSMKey) {
				boolean success = ((ICipurseSMKey)keyValue).getCipurseSM().processMutualAuthenticate(response);
				if(success){
					// Kept so that wrapCommand and unWrapCommand use this key's secure messaging
					// from now on.
					samSmKey = (ICipurseSMKey)keyValue; 
				}
				return success;
			}
			else if (keyValue instanceof ByteArray) {
				byte[] cT = new byte[ 16 ];
				System.arraycopy( response,0,cT,0,cT.length );
				boolean success = cipurseCrypto.verifyPICCResponse( cT );
				if( success ){
					logger.log( "Cipurse Secure Channel Setup" );
					// A verified raw-key session replaces any SM key.
					samSmKey = null;
				}
				else {
					logger.log( "PICC response verification failed" );
				}
				return success;
			}
			

		}
		catch( CipurseException cipurseException ){
			throw cipurseException;
		}
		catch( Exception ex ){
			throw new CipurseException( ex );
		}
		return false;
	}
	
	/**
	 * Repeats the handshake inside an existing secure channel: both commands go through transmit
	 * with SMI, so the current session wraps them. A new CipurseCrypto computes the handshake and
	 * becomes the session only if the card verifies; on failure the old session stays in place.
	 */
	public boolean setupSecureChannelWithSM( byte keyNum, Object keyValue, byte SMI ) throws CipurseException {
		try {
			if( keyValue == null ){
				if( keySet == null || keySet.length < keyNum){
					throw new CipurseException( "Key value is not initialized" );
				}
				// Unlike setupSecureChannel, this takes the entry as a raw byte array, which is
				// what the cast to byte[] below expects.
				keyValue = keySet[keyNum-1];
			}
			
			// SM keys are handled by the separate overload.
			if (keyValue instanceof ICipurseSMKey) {
				return setupSecureChannelWithSM( keyNum, (ICipurseSMKey)keyValue, SMI );
			}
			else if (keyValue instanceof ByteArray) {
				keyValue = ((ByteArray)keyValue).getBytes();
			}
			
			CipurseCrypto newCipurseCrypto = new CipurseCrypto( Aes,logger );

			mutualAuthHeader[3] = keyNum;
			logger.log( 8,"Get Challenge" );
			
			byte[] response = transmit( getChallengeCommand, SMI );
			
			if( response.length != 0x18 ){
				throw new CipurseException( "Get Challenge response is != 16H" );
			}
			
			byte[] RP = new byte[0x10];
			byte[] rP = new byte[0x06];
			System.arraycopy( response,0,RP,0,RP.length );
			System.arraycopy( response,RP.length,rP,0,rP.length );

			// The randoms come from the current instance, but Cp and the later check use the new
			// one.
			byte[] RT = cipurseCrypto.getRandom( RP.length );
			byte[] rT = cipurseCrypto.getRandom( rP.length );
			
			// Any keyValue that is not a byte[] by now fails this cast, and the catch wraps the
			// error.
			byte[] Cp = newCipurseCrypto.generateK0AndGetCp( (byte[])keyValue,RP,rP,RT,rT );
			byte[] mutualAuth = new byte[ Cp.length + RT.length + rT.length];
			System.arraycopy( Cp,0,mutualAuth,0,Cp.length );
			System.arraycopy( RT,0,mutualAuth,Cp.length,RT.length );
		
			System.arraycopy( rT,0,mutualAuth,(Cp.length+RT.length),rT.length );
	
			byte[] mutualAuthCmd = new byte[mutualAuthHeader.length + mutualAuth.length + 2];
			System.arraycopy( mutualAuthHeader,0,mutualAuthCmd,0,mutualAuthHeader.length );
			System.arraycopy( mutualAuth,0,mutualAuthCmd,5,mutualAuth.length );
			mutualAuthCmd[4] = (byte)(mutualAuth.length & 0xff);
			mutualAuthCmd[mutualAuthCmd.length-1] = 0x10;
			
			logger.log( 8,"Mutual Authenticate" );
			response = transmit( mutualAuthCmd, SMI );
			if( response.length != 0x12 ){
				throw new CipurseException( "Mutual Authentication response length != 10H" );
			}
			byte[] cT = new byte[ 16 ];
			System.arraycopy( response,0,cT,0,cT.length );
			
			boolean verified = newCipurseCrypto.verifyPICCResponse( cT );
			if( verified ){
				// Only a verified handshake replaces the session, and clearing samSmKey makes
				// wrapping use it.
				cipurseCrypto = newCipurseCrypto;
				samSmKey = null;
				logger.log( "Cipurse Secure Channel Setup" );
			}
			else {
				logger.log( "PICC response verification failed" );
			}
			return verified;

		}
		catch( CipurseException cipurseException ){
			throw cipurseException;
		}
		catch( Exception ex ){
			throw new CipurseException( ex );
		}
	}

	/**
	 * Runs the handshake through an SM key. GET CHALLENGE is wrapped by the active session, and
	 * its raw response goes straight to processGetChallenge. The bytes that call returns are sent
	 * as the complete MUTUAL AUTHENTICATE, without wrapping or length checks here.
	 */
	public boolean setupSecureChannelWithSM( byte keyNum, ICipurseSMKey keyValue, byte SMI ) throws CipurseException {
		try {
			mutualAuthHeader[3] = keyNum;
			byte[] response = null;
			
			logger.log( 4,getChallengeCommand );
			
			byte[] wrapedCommand = wrapCommand( getChallengeCommand,SMI );
			logger.log( 6,wrapedCommand );

			logger.log( 8,"Get Challenge" );
			response = commsChannel.transmit( wrapedCommand );
			logger.log( 7,response );

			byte[]mutualAuth = keyValue.getCipurseSM().processGetChallenge( keyNum,response,SMI,SMI,keyValue );
			
			logger.log( 6,mutualAuth );
			logger.log( 8,"Mutual Authenticate" );

			response = commsChannel.transmit( mutualAuth );
			logger.log( 7,response );
			
			boolean result = keyValue.getCipurseSM().processMutualAuthenticate( response );
			if(result){
				samSmKey = keyValue; 
			}
			return result;
		}
		catch( Exception ex ){
			throw new CipurseException( ex );
		}
	}

	
	/**
	 * Unprotected send; logs the command at level 4 and the response at level 5.
	 */
	public byte[] transmit( byte[] command ) throws CipurseException{
		try {
			logger.log( 4,command );

			byte[] response = commsChannel.transmit( command );
			
			logger.log( 5,response );
			return response;
		}
		catch( Exception ex ){
			throw new CipurseException( ex );
		}
		
	}
	
	/**
	 * Logs the plain command at level 4, the wrapped one at 6, the raw response at 7 and the
	 * unwrapped response at 5, so levels 4 and 5 show the plain exchange in both transmit
	 * overloads.
	 */
	public byte[] transmit( byte[] command, byte SMI ) throws CipurseException{
		try {
			logger.log( 4,command );
			byte[] wrapedCommand = wrapCommand( command,SMI );
			logger.log( 6,wrapedCommand );

			byte[] response = commsChannel.transmit( wrapedCommand );
			
			logger.log( 7,response );

			// A response is unwrapped when it is longer than 2 bytes, or longer than 1 byte when
			// SMI has bits 0x0c clear. For example, a 2-byte status word is returned as is for SMI
			// 0x88 (0x88 & 0x0c = 0x08) but is unwrapped for SMI 0x80.
			if( ((SMI & 0x0c) == 0 && response.length > 1) || response.length > 2 ){
				response = unWrapCommand( response,SMI );
				logger.log( 5,response );
			}
			return response;
		}
		catch( Exception ex ){
			throw new CipurseException( ex );
		}
		
	}
	
	public byte[] wrapCommand( byte[] plainCommand,byte SMI ) throws CipurseException {
		if( samSmKey != null ){
			return samSmKey.getCipurseSM().wrapCommand( plainCommand,SMI );
		}
		return cipurseCrypto.wrapCommand( plainCommand,SMI );
	}
	public byte[] unWrapCommand( byte[] smCommand,byte SMI ) throws CipurseException {
		if( samSmKey != null ){
			return samSmKey.getCipurseSM().unWrapCommand( smCommand,SMI );
		}
		return cipurseCrypto.unwrapCommand( smCommand,SMI );
	}
	
	
	/**
	 * Key verification value: the first three bytes of a zero block encrypted with the key.
	 */
	public byte[] getKVV( byte[] forKey ) throws CipurseException {
		// The key length must be a multiple of 16; a 24-byte key, for instance, is rejected
		// because 24 % 16 = 8.
		if( forKey.length % 16 > 0 ){
			throw new CipurseException( "Not a valid key length" );
		}
		
		byte[] cipherText =  Aes.aesEncrypt( forKey,nullVector );
		byte[] kvv = new byte[3];
		// Keeps only the first three bytes of the ciphertext.
		System.arraycopy( cipherText,0,kvv,0,3 );
		return kvv;
	}
	
	public byte[] encryptText(byte[] keyValue,byte[] textToBeEncrypted) throws CipurseException{
		return Aes.aesEncrypt( keyValue,textToBeEncrypted );
	}
	/**
	 * Indexes keySet by keyNum itself, so keyNum 2 needs at least 3 entries.
	 */
	public byte[] encryptText(byte keyNum,byte[] textToBeEncrypted) throws CipurseException{
		if( keySet != null && keySet.length > keyNum ){
			return Aes.aesEncrypt( keySet[keyNum],textToBeEncrypted );
		}
		throw new CipurseException( "Key value is not initialized" );
	}
	public byte[] decryptText(byte[] keyValue,byte[] textToBeDecrypted) throws CipurseException{
		return Aes.aesDecrypt( keyValue,textToBeDecrypted );
	}
	public byte[] decryptText(byte keyNum,byte[] textToBeDecrypted) throws CipurseException{
		if( keySet != null && keySet.length > keyNum ){
			return Aes.aesDecrypt( keySet[keyNum],textToBeDecrypted );
		}
		throw new CipurseException( "Key value is not initialized" );
	}
	/**
	 * An IAes that is also an ICryptoEngine handles every request. Otherwise only algorithm code
	 * 0x9 with a 16-byte key is served, and only when params are absent or ask for ECB with no
	 * padding and no IV; everything else throws.
	 */
	public byte[] encryptText(byte keyAlgorithm,byte[] keyValue,
            byte[] textToBeEncrypted, CryptoParameters params) throws CipurseException{
		if( Aes instanceof ICryptoEngine ){
			ICryptoEngine engine = (ICryptoEngine)Aes;
			return engine.encrypt( keyAlgorithm,keyValue,textToBeEncrypted,params );
		}
		else if( keyAlgorithm == (byte) 0x9 && keyValue != null && keyValue.length == 16 ){
			if( params == null ){
				return Aes.aesEncrypt( keyValue,textToBeEncrypted );
			}
			else {
				PaddingAlgo padAlgo = params.getPaddingAlgo();
				ProcessingAlgo procAlgo = params.getProcessingAlgo();
				
				if( (padAlgo == null || padAlgo == PaddingAlgo.NONE) &&
						(procAlgo == null || procAlgo == ProcessingAlgo.ECB) &&
						(params.getIV() == null) ){
				
					return Aes.aesEncrypt( keyValue,textToBeEncrypted );
				}
			}
		}
		throw new CipurseException( "Crypto Engine doesn't support this functionality" );
	}
	

	/**
	 * Mirror of the encrypting overload, with the same conditions for falling back to aesDecrypt.
	 */
	public byte[] decryptText(byte keyAlgorithm,byte[] keyValue,
            byte[] textToBeDecrypted, CryptoParameters params) throws CipurseException{
		if( Aes instanceof ICryptoEngine ){
			ICryptoEngine engine = (ICryptoEngine)Aes;
			return engine.decrypt( keyAlgorithm,keyValue,textToBeDecrypted,params );
		}
		else if( keyAlgorithm == (byte) 0x9 && keyValue != null && keyValue.length == 16 ){
			if( params == null ){
				return Aes.aesDecrypt( keyValue,textToBeDecrypted );
			}
			else {
				PaddingAlgo padAlgo = params.getPaddingAlgo();
				ProcessingAlgo procAlgo = params.getProcessingAlgo();
				
				if( (padAlgo == null || padAlgo == PaddingAlgo.NONE) &&
						(procAlgo == null || procAlgo == ProcessingAlgo.ECB) &&
						(params.getIV() == null) ){
				
					return Aes.aesDecrypt( keyValue,textToBeDecrypted );
				}
			}
		}

		throw new CipurseException( "Crypto Engine doesn't support this functionality" );
	}

}
