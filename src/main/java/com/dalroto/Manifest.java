/*
 * Holds the app's custom permission name strings as constants, nested like Android's own
 * Manifest.permission class.
 */
package com.dalroto;

public final class Manifest {
	 
	public static final class permission {
			
			// Custom permission for C2D_MESSAGE
	        public static final String C2D_MESSAGE = "com.dalroto.permission.C2D_MESSAGE";
	        
	        public static final String UA_DATA = "com.dalroto.permission.UA_DATA";
	        
	        public static final String RECEIVE_ADM_MESSAGE = "com.dalroto.permission.RECEIVE_ADM_MESSAGE";	        
	}
	
}
