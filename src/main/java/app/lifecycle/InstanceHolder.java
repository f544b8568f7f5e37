/*
 * Lazily creates one shared instance that receives start, stop, pause and resume calls, each given
 * a class name.
 */
package app.lifecycle;

class InstanceHolder {

    private static InstanceHolder instance;

    private InstanceHolder() {}

    /**
     * Synchronized so that concurrent first calls cannot each see null and build separate
     * instances.
     */
    public static synchronized InstanceHolder getInstance() {
        if (instance == null) instance = new InstanceHolder();
        return instance;
    }

    void onStart(String className) {}

    void onStop(String className) {}

    void onPause(String className) {}

    void onResume(String className) {}
}
