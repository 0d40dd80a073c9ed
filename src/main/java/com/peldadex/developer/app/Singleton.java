package com.peldadex.developer.app;

public final class Singleton{

    private Singleton(){}

    // Lazily created on first access to InstanceHolder.INSTANCE
    static final class InstanceHolder{
        /**
         * Class initialization creates this once, and the JVM makes that thread-safe.
         */
        public static final Singleton INSTANCE=new Singleton();
    }
}
