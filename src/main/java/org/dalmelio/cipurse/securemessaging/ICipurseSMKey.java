package org.dalmelio.cipurse.securemessaging;

/**
 * A key held outside the library, such as in a SAM, with the SM object that works with it.
 */
public interface ICipurseSMKey {
	public ICipurseSM getCipurseSM();
}
