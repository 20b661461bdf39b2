/*
 * Keeps one shared registry that maps provider names, compared case-insensitively, to CommandAPI
 * classes, and creates an instance of the chosen class by reflection on request.
 */
package org.dalmelio.cipurse.commands;

import java.util.HashMap;
import java.util.Map;

import org.dalmelio.cipurse.CipurseException;

public class CommandAPIFactory {

	private static CommandAPIFactory commandApiFactory = 
		new CommandAPIFactory();
	
	private Map<String, Class<? extends CommandAPI>> map = null;
	
	private CommandAPIFactory(){
		map = new HashMap<String, Class<? extends CommandAPI>>();
	}
	
	public static CommandAPIFactory getInstance(){
		return commandApiFactory;
	}
	
	public CommandAPI buildCommandAPI(){
		return new CommandAPI();
	}

	/**
	 * An unknown name returns null rather than throwing; "cipurse" finds the "CIPURSE"
	 * registration because both sides are lowercased. A class that cannot be instantiated, for
	 * example one without a public no-argument constructor, gives a CipurseException.
	 */
	public CommandAPI buildCommandAPI(String provider) 
	throws CipurseException {
		CommandAPI api = null;
		Class<? extends CommandAPI> commandAPIClass = 
			map.get(provider.toLowerCase());
		if( commandAPIClass != null ){
			try {
				api = commandAPIClass.newInstance();
			} catch (Exception e) {
				throw new CipurseException("Provider not registered for " +
						"this type");
			}	 
		}
		return api;
	}

	/**
	 * Registering a name again replaces the earlier class.
	 */
	public void registerProvider(String providerName, 
			Class<? extends CommandAPI> providerClass){
		map.put(providerName.toLowerCase(), providerClass);
	}
	
	public void unregisterProvider(String providerName){
		map.remove(providerName.toLowerCase());
	}
}
