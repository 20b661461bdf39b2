/*
 * Second- and third-version cards take the operational commands of the first version unchanged.
 */
package org.dalmelio.cipurse.commands.internal;

import org.dalmelio.cipurse.commands.CipurseCardHandler;

public class CipurseOperationalV2V3 extends CipurseOperationalV1 {

	public CipurseOperationalV2V3(CipurseCardHandler cipurseCardHandler) {
		super(cipurseCardHandler);

	}

}
