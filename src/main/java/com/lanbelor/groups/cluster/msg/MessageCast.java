package com.lanbelor.groups.cluster.msg;

/**
 * MessageCast - Class which contains informations to configure an external call.
 * <br>
 * A MessageCast contains the minimum information for each cast, defining the receivers by
 * the cast mode as well as the cast timeout milliseconds for SYNC and RSP casts.
 * 
 */
public class MessageCast {
    /** type of cast containing the mode which can be used (defined members)
     *  in GroupRequest 
     */
    private int mode = -1;
    
    /** time out value in milliseconds which will be used for SYNC and RSP casting */
    private int timout = 100;
    
    /** enables/disables anyCast */
    private boolean useAnyCast = false;
    
    /**
     * Default constructor to add mode and timout value directly.
     * 
     * @param mode cast mode
     * @param timout timeout in milliseconds
     */
    public MessageCast (int mode, int timout) {
	this.mode = mode;
	this.timout = timout;
    }
    
    /**
     * Variant of the default constructor to add mode, timout and anyCast value directly.
     * 
     * @param mode cast mode
     * @param timout timeout in milliseconds
     * @param useAnyCast enables anyCast
     */
    public MessageCast (int mode, int timout, boolean useAnyCast) {
	this.mode = mode;
	this.timout = timout;
	this.useAnyCast = useAnyCast;
    }
    
    /**
     * @return the mode
     */
    public int getMode () {
        return mode;
    }

    /**
     * @return the timout
     */
    public int getTimout () {
        return timout;
    }

    /**
     * @return the useAnyCast
     */
    public boolean isUseAnyCast () {
        return useAnyCast;
    }
}
