/*
 * Lazily created singleton factory that hands out serializer adapters and registers itself with
 * FactoryManager on first use.
 */
package com.selnoto.touchscreen;

import com.selnoto.db.FactoryManager;
import com.selnoto.db.Serializable;
import com.selnoto.db.Serializer;
import com.selnoto.db.SerializerAdapter;

public class Factory implements com.selnoto.db.Factory {
    /**
     * Singleton instance
     */
    private static Factory factory;    
    
    /**
     * Synchronized so that concurrent first calls create and register a single instance.
     */
    public static synchronized Factory getInstance() {
        if(factory == null) {
            factory = new Factory();
            FactoryManager.register(factory, factory);
        }
        return factory;
    } 
    
    public Serializer getSerializer(Serializable serializable) {
        return new SerializerAdapter(serializable);
    }

    /**
     * The adapter wraps readInstance, not writeInstance.
     */
    public Serializer getSerializer(Serializable writeInstance, Serializable readInstance) {
        return new SerializerAdapter(readInstance);
    }   
}
