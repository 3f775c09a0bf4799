/*
 * Shared constants: four distinct dialog action codes and the package names of the two POS app
 * builds that the utilities search for.
 */
package com.elvania.syncserver.common.util;

public interface AppConstants {

	int DIALOG_ACTION_Deactivate = 1;
	int DIALOG_ACTION_ForceDeactivate = 2;
	int DIALOG_ACTION_GoBackToOM = 3;
	int DIALOG_ACTION_Deregister = 4;

	String PACKAGE_NAME_POSBeta = "com.elvania.imenu4u.iserve4uposbeta";
	String PACKAGE_NAME_POSMain = "com.elvania.imenu4u.iserve4upos";
 
}
