/*
 * Maps integer adapter types to native ad adapter classes and builds adapters from them by
 * reflection. init loads a fixed set of classes by name into the shared map, registerAdapter adds
 * or replaces entries, and createAdapter looks up a type's class and calls its (Context,
 * WeightedPicker) constructor. The map starts empty, so createAdapter returns null for every type
 * until init or registerAdapter has filled that key.
 */
package unnamed;

import android.content.Context;
import android.util.SparseArray;

import com.ralredex.ads.adapter.NativeAdAdapter;

import java.lang.reflect.Constructor;

public class NativeAdFactory {

    /**
     * Created lazily by getInstance, so every caller shares this one object and its map.
     */
    private static NativeAdFactory instance;

    /**
     * SparseArray.put replaces whatever class is already stored under a key, so each type maps to
     * at most one class.
     */
    private SparseArray<Class<? extends NativeAdAdapter>> adapterClasses = new SparseArray<>();

    private NativeAdFactory() {}

    public static NativeAdFactory getInstance() {
        if (instance == null) {
            instance = new NativeAdFactory();
        }
        return instance;
    }

    /**
     * Each class is looked up in its own try block, so a class missing from the build only logs an
     * error and the remaining types still register. The registered keys are 0, 3, 5, 6, 7, 8 and
     * 9. The generic cast is unchecked under erasure, so nothing here confirms that the loaded
     * class extends NativeAdAdapter.
     */
    private void registerDefaultAdapters() {
        Logger.debug("NativeAdFactory", "load default adapters: facebook, adMob ....");

        Class<NativeAdAdapter> clazz;
        try {
            clazz = (Class<NativeAdAdapter>) Class.forName("com.ralredex.ads.adapter.nativead.FacebookNativeAdAdapter");
            NativeAdFactory.getInstance().registerAdapter(0, clazz);
            Logger.debug("NativeAdFactory", "FacebookNativeAdAdapter loaded!");
        } catch (Exception e) {
            Logger.error("NativeAdFactory", "Failed to load FacebookNativeAdAdapter");
        }

        try {
            clazz = (Class<NativeAdAdapter>) Class.forName("com.ralredex.ads.adapter.nativead.DuNativeAdAdapter");
            NativeAdFactory.getInstance().registerAdapter(3, clazz);
            Logger.debug("NativeAdFactory", "DuNativeAdAdapter loaded!");
        } catch (Exception e) {
            Logger.error("NativeAdFactory", "Failed to load DuNativeAdAdapter");
        }

        try {
            clazz = (Class<NativeAdAdapter>) Class.forName("com.ralredex.ads.adapter.nativead.BatNativeAdAdapter");
            NativeAdFactory.getInstance().registerAdapter(5, clazz);
            Logger.debug("NativeAdFactory", "BatNativeAdAdapter loaded!");
        } catch (Exception e) {
            Logger.error("NativeAdFactory", "Failed to load BatNativeAdAdapter");
        }

        try {
            clazz = (Class<NativeAdAdapter>) Class.forName("com.ralredex.ads.adapter.nativead.AltaNativeAdAdapter");
            NativeAdFactory.getInstance().registerAdapter(6, clazz);
            Logger.debug("NativeAdFactory", "AltaNativeAdAdapter loaded!");
        } catch (Exception e) {
            Logger.error("NativeAdFactory", "Failed to load AltaNativeAdAdapter");
        }

        try {
            clazz = (Class<NativeAdAdapter>) Class.forName("com.ralredex.ads.adapter.nativead.MobVNativeAdAdapter");
            NativeAdFactory.getInstance().registerAdapter(7, clazz);
            Logger.debug("NativeAdFactory", "MobVNativeAdAdapter loaded!");
        } catch (Exception e) {
            Logger.error("NativeAdFactory", "Failed to load MobVNativeAdAdapter");
        }

        try {
            clazz = (Class<NativeAdAdapter>) Class.forName("com.ralredex.ads.adapter.nativead.KoaNativeAdAdapter");
            NativeAdFactory.getInstance().registerAdapter(8, clazz);
            Logger.debug("NativeAdFactory", "KoaNativeAdAdapter loaded!");
        } catch (Exception e) {
            Logger.error("NativeAdFactory", "Failed to load KoaNativeAdAdapter");
        }

        try {
            clazz = (Class<NativeAdAdapter>) Class.forName("com.ralredex.ads.adapter.nativead.BMobNativeAdAdapter");
            NativeAdFactory.getInstance().registerAdapter(9, clazz);
            Logger.debug("NativeAdFactory", "TurNativeAdAdapter loaded!");
        } catch (Exception e) {
            Logger.error("NativeAdFactory", "Failed to load TurNativeAdAdapter");
        }
    }

    /**
     * Returns null when no class is registered for the type or when reflection fails, for example
     * when there is no public (Context, WeightedPicker) constructor or the constructor throws;
     * callers must check for null. With the defaults loaded, type 3 yields a new DuNativeAdAdapter
     * and type 1 yields null, since no default uses key 1. A null adapterType is unboxed outside
     * the try, so it throws instead of returning null.
     */
    public NativeAdAdapter createAdapter(Integer adapterType, Context context, WeightedPicker weightedPicker) {
        NativeAdAdapter adapter = null;

        Class<? extends NativeAdAdapter> clazz = NativeAdFactory.getInstance().getAdapterClass(adapterType);
        if (clazz != null) {
            try {
                Constructor<? extends NativeAdAdapter> con = clazz.getConstructor(new Class[]{Context.class, WeightedPicker.class});
                adapter = con.newInstance(context, weightedPicker);
            } catch (Exception e) {
                Logger.error("NativeAdFactory", "failed to load ad ad adapter with type:" + adapterType + ", err:" + e.getMessage());
            }
        }
        return adapter;
    }

    /**
     * Returns null for any type that has not been registered.
     */
    public Class<? extends NativeAdAdapter> getAdapterClass(Integer adapterType) {
        return this.adapterClasses.get(adapterType.intValue());
    }

    public void registerAdapter(Integer adapterType, Class<? extends NativeAdAdapter> clazz) {
        this.adapterClasses.put(adapterType, clazz);
    }

    /**
     * A second call reloads the same classes under the same keys, which replaces entries rather
     * than duplicating them.
     */
    public void init() {
        registerDefaultAdapters ();
    }

}
