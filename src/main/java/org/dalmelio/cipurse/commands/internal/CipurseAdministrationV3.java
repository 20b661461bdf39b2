/*
 * Third-version cards take the second-layout create commands unchanged.
 */
package org.dalmelio.cipurse.commands.internal;

import org.dalmelio.cipurse.commands.CipurseCardHandler;

public class CipurseAdministrationV3 extends CipurseAdministrationV2 {

	public CipurseAdministrationV3(CipurseCardHandler cipurseCardHandler) {
		super(cipurseCardHandler);

	}

}
