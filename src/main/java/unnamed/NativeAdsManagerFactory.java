/*
 * Maps integer adapter types to native ads manager adapter classes and builds adapters from them
 * by reflection, with the same lookup and registration flow as the single-ad factory. init loads
 * six classes by name under keys 0, 3, 5, 6, 7 and 8. createAdapter passes an ad count to a
 * (Context, WeightedPicker, int) constructor. Until init or registerAdapter fills a key,
 * createAdapter returns null for that type.
 */
package unnamed;

import android.content.Context;
import android.util.SparseArray;

import com.ralredex.ads.adapter.NativeAdsManagerAdapter;

import java.lang.reflect.Constructor;

public class NativeAdsManagerFactory {

    /**
     * Created lazily by getInstance, so every caller shares this instance and its map.
     */
    private static NativeAdsManagerFactory instance;

    /**
     * Holds one class per key, because put replaces an earlier class stored under the same key.
     */
    private SparseArray<Class<? extends NativeAdsManagerAdapter>> adapterClasses = new SparseArray<>();

    private NativeAdsManagerFactory() {}

    public static NativeAdsManagerFactory getInstance() {
        if (instance == null) {
            instance = new NativeAdsManagerFactory();
        }
        return instance;
    }

    /**
     * Each lookup has its own try block, so a missing class logs an error without stopping the
     * others. No class is registered under key 9 here, so createAdapter(9, ...) returns null from
     * this factory.
     */
    private void registerDefaultAdapters() {
        Logger.debug("NativeAdsManagerFactory", "load default adapters: facebook, adMob ....");

        Class<NativeAdsManagerAdapter> clazz;
        try {
            clazz = (Class<NativeAdsManagerAdapter>) Class.forName("com.ralredex.ads.adapter.nativead.FacebookNativeAdsManagerAdapter");
            NativeAdsManagerFactory.getInstance().registerAdapter(0, clazz);
            Logger.debug("NativeAdsManagerFactory", "FacebookNativeAdsManagerAdapter loaded!");
        } catch (Exception e) {
            Logger.error("NativeAdsManagerFactory", "Failed to load FacebookNativeAdsManagerAdapter");
        }

        try {
            clazz = (Class<NativeAdsManagerAdapter>) Class.forName("com.ralredex.ads.adapter.nativead.DuNativeAdsManagerAdAdapter");
            NativeAdsManagerFactory.getInstance().registerAdapter(3, clazz);
            Logger.debug("NativeAdsManagerFactory", "DuNativeAdsManagerAdAdapter loaded!");
        } catch (Exception e) {
            Logger.error("NativeAdsManagerFactory", "Failed to load DuNativeAdsManagerAdAdapter");
        }

        try {
            clazz = (Class<NativeAdsManagerAdapter>) Class.forName("com.ralredex.ads.adapter.nativead.BatNativeAdsManagerAdapter");
            NativeAdsManagerFactory.getInstance().registerAdapter(5, clazz);
            Logger.debug("NativeAdsManagerFactory", "BatNativeAdsManagerAdapter loaded!");
        } catch (Exception e) {
            Logger.error("NativeAdsManagerFactory", "Failed to load BatNativeAdsManagerAdapter");
        }

        try {
            clazz = (Class<NativeAdsManagerAdapter>) Class.forName("com.ralredex.ads.adapter.nativead.AltaNativeAdsManagerAdapter");
            NativeAdsManagerFactory.getInstance().registerAdapter(6, clazz);
            Logger.debug("NativeAdsManagerFactory", "AltaNativeAdsManagerAdapter loaded!");
        } catch (Exception e) {
            Logger.error("NativeAdsManagerFactory", "Failed to load AltaNativeAdsManagerAdapter");
        }

        try {
            clazz = (Class<NativeAdsManagerAdapter>) Class.forName("com.ralredex.ads.adapter.nativead.MobVNativeAdsManagerAdapter");
            NativeAdsManagerFactory.getInstance().registerAdapter(7, clazz);
            Logger.debug("NativeAdsManagerFactory", "MobVNativeAdsManagerAdapter loaded!");
        } catch (Exception e) {
            Logger.error("NativeAdsManagerFactory", "Failed to load MobVNativeAdsManagerAdapter");
        }

        try {
            clazz = (Class<NativeAdsManagerAdapter>) Class.forName("com.ralredex.ads.adapter.nativead.KoaNativeAdsManagerAdapter");
            NativeAdsManagerFactory.getInstance().registerAdapter(8, clazz);
            Logger.debug("NativeAdsManagerFactory", "KoaNativeAdsManagerAdapter loaded!");
        } catch (Exception e) {
            Logger.error("NativeAdsManagerFactory", "Failed to load KoaNativeAdsManagerAdapter");
        }
    }

    /**
     * The constructor is found by exact parameter types, and int.class is the primitive int, so an
     * adapter that declares an Integer parameter instead is not matched. That raises
     * NoSuchMethodException, which is logged, and the method returns null. adCount is boxed for
     * newInstance and unboxed again by reflection. Callers must also handle null when the type is
     * unregistered or the constructor throws.
     */
    public NativeAdsManagerAdapter createAdapter(Integer adapterType, Context context, WeightedPicker weightedPicker, int adCount) {
        NativeAdsManagerAdapter adapter = null;

        Class<? extends NativeAdsManagerAdapter> clazz = NativeAdsManagerFactory.getInstance().getAdapterClass(adapterType);
        if (clazz != null) {
            try {
                Constructor<? extends NativeAdsManagerAdapter> con = clazz.getConstructor(new Class[]{Context.class, WeightedPicker.class, int.class});
                adapter = con.newInstance(context, weightedPicker, adCount);
            } catch (Exception e) {
                Logger.error("NativeAdsManagerFactory", "failed to load ad ad adapter with type:" + adapterType + ", err:" + e.getMessage());
            }
        }
        return adapter;
    }

    /**
     * Unboxes the Integer, so a null type throws NullPointerException; an unregistered type
     * returns null.
     */
    public Class<? extends NativeAdsManagerAdapter> getAdapterClass(Integer adapterType) {
        return this.adapterClasses.get(adapterType.intValue());
    }

    public void registerAdapter(Integer adapterType, Class<? extends NativeAdsManagerAdapter> clazz) {
        this.adapterClasses.put(adapterType, clazz);
    }

    /**
     * Safe to repeat only in the sense that entries are overwritten in place, not added twice.
     */
    public void init() {
        registerDefaultAdapters();
    }
}
