package com.peldadex.developer.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which ad networks are switched on, by network name; a network with no entry counts as on.
 */
public final class EnabledNetworks{

    /**
     * Any thread may read and write this map without a lock. A null from get means the network is
     * on. Null keys and values throw.
     */
    final Map<String, Boolean> networkStates = new ConcurrentHashMap<>();

    private EnabledNetworks(){}

    static EnabledNetworks getInstance(){
        return InstanceHolder.INSTANCE;
    }

    // Lazily created on first access to InstanceHolder.INSTANCE
    static final class InstanceHolder{
        /**
         * Class initialization creates this once, and the JVM makes that thread-safe.
         */
        public static final EnabledNetworks INSTANCE=new EnabledNetworks();
    }
}
