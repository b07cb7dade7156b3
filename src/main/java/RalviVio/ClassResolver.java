/*
 * Resolves function class names to Class objects through a lazily created singleton. resolveClass
 * looks first in a private table of two fixed entries filled on the first call, then in the class
 * registry kept by another class, and finally asks BuiltinClasses.find; each lookup uses the exact
 * name string.
 */
package RalviVio;

import java.util.Hashtable;

 class ClassResolver implements ClassProvider {
    private static ClassProvider instance = null;
    private static Hashtable<String, Class> cache = null;
     
    public static ClassProvider getInstance() {
        if (instance == null) {
            instance = new ClassResolver();
        }
        return instance;
    }
    
    @Override
    public Class resolveClass(String className) throws FunctionException {
        // Holding the singleton's lock makes the cache fill and the lookups run one caller at a
        // time.
        synchronized (instance) {
            if (cache == null) {
                cache = new Hashtable<String, Class>();

                cache.put("RSSBUS.COREOPS.EXECOPERATION", ExecOperationFunction.class);
                cache.put("RSSBUS.COREOPS.INSTALLLICENSE", InstallLicenseFunction.class);
            }

            if (cache.containsKey(className)) {
                return cache.get(className);
            }

            // search in the registered classes
            if (SalesforceCapabilities.classRegistry.containsKey(className)) {
                return SalesforceCapabilities.classRegistry.get(className);
            }
            
            return BuiltinClasses.find(className);
        }
    }
     
    @Override
    public Object createObject(String className) throws FunctionException {
        return null;
    }
}
