/*
 * Padding choice in CryptoParameters: none, or ISO 9797 method 2.
 */
package org.dalmelio.cipurse;

public enum PaddingAlgo {
	NONE, ISO9797_M2
}
